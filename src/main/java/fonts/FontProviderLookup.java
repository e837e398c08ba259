/*
 * Asks the package manager for content providers that answer the emoji-font intent action and
 * keeps only those in system apps. It then builds a FontRequest from the first match's authority,
 * package and signing certificates. The setup it returns wraps a FontMetadataFetcher whose
 * executor is still null until a caller assigns one.
 */
package fonts;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.provider.FontRequest;

import emoji.EmojiFontSetup;
import emoji.FontMetadataFetcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Finds the emoji font provider the system offers.
 */
public final class FontProviderLookup {
    public static final String ACTION = "androidx.content.action.LOAD_EMOJI_FONT";
    /**
     * Query string sent to the provider to name the font being requested.
     */
    public static final String QUERY = "emojicompat-emoji-font";

    // The set-up for the first system app's provider answering the emoji font action; null when
    // the device has none.
    public static EmojiFontSetup find(Context context) throws PackageManager.NameNotFoundException {
        PackageManager packageManager = context.getPackageManager();
        // The first qualifying provider in the package manager's result order wins, and later ones
        // are never examined.
        for (ResolveInfo info : packageManager.queryIntentContentProviders(new Intent(ACTION), 0)) {
            ProviderInfo provider = info.providerInfo;
            // Entries without provider or application info, and providers outside system apps, are
            // skipped.
            if (provider == null || provider.applicationInfo == null
                    || (provider.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                continue;
            }
            // All of the package's signatures go into one inner list, forming a single certificate
            // set for the FontRequest.
            List<byte[]> certificates = new ArrayList<>();
            // If the provider's package cannot be found, NameNotFoundException propagates out of
            // find.
            for (Signature signature : packageManager.getPackageInfo(provider.packageName,
                    PackageManager.GET_SIGNATURES).signatures) {
                certificates.add(signature.toByteArray());
            }
            FontRequest request = new FontRequest(provider.authority, provider.packageName, QUERY,
                    Collections.singletonList(certificates));
            return new EmojiFontSetup(new FontMetadataFetcher(context, request));
        }
        return null;
    }
}
