package com.google.android.gms.internal;

/**
 * Stand-in for the ads SDK's internal marker annotation; it carries nothing.
 */
public @interface zzzv {
}
