package com.google.android.gms.ads;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the ads SDK's MobileAds: there is no ad service here. Loads are answered with no
 * fill unless a test's own call to {@link #setTestFill} says otherwise, and each call that reaches
 * an ad is written to {@link #CALLS} for tests to read.
 */
public class MobileAds {
    /** Calls that reached the ads, in order, as "Class.method". */
    public static final List<String> CALLS = new ArrayList<>();
    static boolean fill = false;

    /**
     * Does nothing here, unlike the SDK's initialization.
     */
    public static void initialize(Context context, String applicationId) {
    }

    /** For tests only: whether loads are answered with an ad instead of no fill. */
    public static void setTestFill(boolean testFill) {
        fill = testFill;
    }
}
