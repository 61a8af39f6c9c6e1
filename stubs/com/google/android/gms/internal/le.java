package com.google.android.gms.internal;

/**
 * Stand-in for the ads SDK's internal frame listener: told of each frame that {@link ll} hands on.
 */
public interface le {
    void a();
}
