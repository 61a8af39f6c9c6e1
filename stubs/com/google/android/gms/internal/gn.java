package com.google.android.gms.internal;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the ads SDK's internal main-thread handler.
 */
public final class gn {
    public static final Handler a = new Handler(Looper.getMainLooper());
}
