package com.google.android.gms.internal;

import android.annotation.TargetApi;
import android.graphics.SurfaceTexture;
import android.os.Build;

import java.util.concurrent.TimeUnit;

@zzzv
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public final class ll {
    private long lastTimestamp;
    private final long minIntervalNanos;
    private boolean forwardNext;

    ll() {
        // The flag holds milliseconds and SurfaceTexture timestamps are nanoseconds, so the
        // threshold is converted to nanoseconds for comparison.
        this.minIntervalNanos = TimeUnit.MILLISECONDS.toNanos(aik.f().a(alp.t).longValue());
        this.forwardNext = true;
    }

    public final void a() {
        this.forwardNext = true;
    }

    public final void a(SurfaceTexture surfaceTexture, le frameListener) {
        if (frameListener != null) {
            long timestamp = surfaceTexture.getTimestamp();
            // Forwards a frame only right after a() sets forwardNext, or when its timestamp is at
            // least minIntervalNanos from the last forwarded one, in either direction.
            if (this.forwardNext || Math.abs(timestamp - this.lastTimestamp) >= this.minIntervalNanos) {
                this.forwardNext = false;
                this.lastTimestamp = timestamp;
                gn.a.post(new lm(this, frameListener));
            }
        }
    }
}
