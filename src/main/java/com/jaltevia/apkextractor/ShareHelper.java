/*
 * Static helpers that each build one intent and start it from the given Activity at once; they
 * keep no state and read no result.
 */
package com.jaltevia.apkextractor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.jami.tool.apkextractor.R;

/**
 * Store page, app sharing and settings page calls of the options menu and the permission dialog.
 */
public class ShareHelper {
    /**
     * Opens the store page of the given package.
     */
    public static void rateApp(Activity activity, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        // startActivity throws ActivityNotFoundException when no installed app handles market:
        // links, and nothing here catches it.
        activity.startActivity(intent);
    }

    /**
     * Shares this app's label and store link.
     */
    public static void shareApp(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The text is the app label, a space, then the store URL with this app's own package, so
        // it always shares this app, never an exported one.
        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.app_name)
                + " https://play.google.com/store/apps/details?id=" + activity.getPackageName());
        // The chooser is titled with the btn_share string.
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.btn_share)));
    }

    /**
     * Opens the system's details page of the given package.
     */
    public static void openAppSettings(Activity activity, String packageName) {
        // The package: URI picks whose details page opens; the permission dialog passes this app's
        // own package.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName));
        activity.startActivity(intent);
    }
}
