package com.google.android.gms.internal;

/**
 * Stand-in for the ads SDK's internal Runnable that hands a frame from {@link ll} to its listener.
 */
final class lm implements Runnable {
    private final le listener;

    lm(ll throttle, le listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.a();
    }
}
