/*
 * Checks PrintCommandSet's axis helpers against a LayoutHost that has been laid out, and checks
 * that unlockWrite releases the write lock held in its store field. Axis 0 reads horizontal edges
 * and axis 1 reads vertical ones; any other axis is rejected.
 */
package escpos.raster;

import static org.junit.Assert.*;

import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import layout.LayoutHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrintCommandSetTest {
    @Test
    public void helpersMeasureTheHostsChildren() {
        LayoutHost host = new LayoutHost(RuntimeEnvironment.getApplication());
        host.setPadding(5, 6, 7, 8);
        View child = new View(host.getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(20, 10);
        params.setMargins(1, 2, 3, 4);
        host.addView(child, params);
        // Measuring and laying out first gives the child real positions for the helpers to read.
        host.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(50, MeasureSpec.EXACTLY));
        host.layout(0, 0, 100, 50);
        // child at 6..26 across and 8..18 down
        PrintCommandSet across = PrintCommandSet.create(host, 0);
        // startOf and endOf widen the child by its margins (6-1, 26+3). The bounds are the padded
        // edges (5 and 100-7), and space is the difference between them, 88.
        assertArrayEquals(new int[]{5, 29, 5, 93, 88},
                new int[]{across.startOf(child), across.endOf(child), across.startBound(), across.endBound(), across.space()});
        PrintCommandSet down = PrintCommandSet.create(host, 1);
        // Down: 8-2 and 18+4, bounds 6 and 50-8, space 36.
        assertArrayEquals(new int[]{6, 22, 6, 42, 36},
                new int[]{down.startOf(child), down.endOf(child), down.startBound(), down.endBound(), down.space()});
        assertThrows(IllegalArgumentException.class, () -> PrintCommandSet.create(host, 2));
    }

    @Test
    public void unlockWriteReleasesTheHeldLock() {
        PrintCommandSet locked = new PrintCommandSet(2) {
        };
        ReentrantReadWriteLock lock = (ReentrantReadWriteLock) locked.store;
        lock.writeLock().lock();
        locked.unlockWrite();
        assertFalse(lock.isWriteLocked());
        // Once the lock is no longer held, a second release throws.
        assertThrows(IllegalMonitorStateException.class, locked::unlockWrite);
    }
}
