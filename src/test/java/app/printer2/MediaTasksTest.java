/*
 * Drives two units through their entry points. The first feeds queue updates through a
 * PlaybackController into the PeriodQueueTracker held by an EventCollector, whose fake player
 * answers from this test's mutable timeline and index fields; the asserts only hold after idling
 * the main looper, where the controller's Handler runs. The other two run PrintTask in mode 4 with
 * an EmojiLoadRequest and a one-thread executor, once with no font provider installed and once
 * with a fake system provider registered in the shadow PackageManager, and read the callback
 * result from a CompletableFuture.
 */
package app.printer2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import emoji.EmojiLoadCallback;

import analytics.EventCollector;
import emoji.EmojiLoadRequest;
import fonts.FontProviderLookup;
import player.ActivePlayer;
import player.PlaybackController;
import source.PeriodId;
import tracking.PeriodQueueTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MediaTasksTest {
    /**
     * Read by the fake player on every call, so reassigning these fields changes what the
     * collector sees partway through a test.
     */
    List<?> timeline = List.of("a", "b");
    int index = 1;

    @Test
    public void queueUpdateSetsPeriodsAndTimelines() {
        EventCollector collector = new EventCollector(new ActivePlayer() {
            public List<?> getTimeline() { return timeline; }
            public int getCurrentPeriodIndex() { return index; }
        });
        PlaybackController controller = new PlaybackController(collector, new Handler(Looper.getMainLooper()));
        PeriodQueueTracker tracker = collector.queueTracker;
        PeriodId a = new PeriodId("a"), b = new PeriodId("b"), c = new PeriodId("c");

        // After this update the first queued period is playing, b is both reading and current, and
        // a is stored with the timeline current at that moment.
        controller.notifyQueueUpdate(List.of(a, b), b);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(a, b), tracker.queue);
        assertSame(a, tracker.playingPeriod);
        assertSame(b, tracker.readingPeriod);
        assertSame(b, tracker.currentPeriod);
        assertSame(timeline, tracker.timelines.get(a));

        // An empty queue keeps the periods; the current one is not looked up again.
        index = 0;
        List<?> old = timeline;
        timeline = List.of("b");
        // c is passed as the new current period yet b stays current, while the new one-entry
        // timeline is stored for b and a keeps the earlier one.
        controller.notifyQueueUpdate(List.of(), c);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tracker.queue.isEmpty());
        assertSame(a, tracker.playingPeriod);
        assertSame(b, tracker.readingPeriod);
        assertSame(b, tracker.currentPeriod);
        assertSame(old, tracker.timelines.get(a));
        assertSame(timeline, tracker.timelines.get(b));
    }

    /**
     * Completes the future with the typeface on success or the throwable on failure, so a test can
     * tell the two apart by type.
     */
    static EmojiLoadCallback callback(CompletableFuture<Object> outcome) {
        return new EmojiLoadCallback() {
            public void onLoaded(Typeface typeface) { outcome.complete(typeface); }
            public void onFailed(Throwable throwable) { outcome.complete(throwable); }
        };
    }

    /**
     * Zero core threads, one at most, 15 s keep-alive; JUnit builds a new instance per test
     * method, so each test gets a fresh executor and a shutdown in one cannot affect the other.
     */
    ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 1, 15, TimeUnit.SECONDS, new LinkedBlockingQueue<>());

    @Test
    public void emojiLoaderWithoutProviderFails() throws Exception {
        CompletableFuture<Object> outcome = new CompletableFuture<>();
        // run() is called on the test thread; once the failure is reported, the executor is found
        // shut down.
        new PrintTask(new EmojiLoadRequest(RuntimeEnvironment.getApplication()), callback(outcome), executor, 4).run();
        assertEquals("EmojiCompat font provider not available on this device.",
                ((Throwable) outcome.get(5, TimeUnit.SECONDS)).getMessage());
        assertTrue(executor.isShutdown());
    }

    @Test
    public void emojiLoaderFetchesOnExecutorWithProvider() throws Exception {
        // Registers a fake font provider: an installed system package with one signature, plus a
        // provider whose component answers an intent filter for FontProviderLookup.ACTION.
        ProviderInfo provider = new ProviderInfo();
        provider.authority = "fonts.test";
        provider.packageName = provider.name = "fonts.test";
        provider.applicationInfo = new ApplicationInfo();
        provider.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = "fonts.test";
        pkg.applicationInfo = provider.applicationInfo;
        pkg.signatures = new Signature[] {new Signature("0102")};
        var pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(pkg);
        pm.addOrUpdateProvider(provider);
        pm.addIntentFilterForProvider(new ComponentName("fonts.test", "fonts.test"),
                new IntentFilter(FontProviderLookup.ACTION));

        CompletableFuture<Object> outcome = new CompletableFuture<>();
        Thread caller = Thread.currentThread();
        // Both outcomes record the calling thread, since this test checks where the callback runs,
        // not whether a font loaded.
        new PrintTask(new EmojiLoadRequest(RuntimeEnvironment.getApplication()), new EmojiLoadCallback() {
            public void onLoaded(Typeface typeface) { outcome.complete(Thread.currentThread()); }
            public void onFailed(Throwable throwable) { outcome.complete(Thread.currentThread()); }
        }, executor, 4).run();
        // The callback ran off the test thread, and awaitTermination succeeding shows the executor
        // was shut down and its worker finished.
        assertNotSame(caller, outcome.get(5, TimeUnit.SECONDS));
        assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS));
    }
}
