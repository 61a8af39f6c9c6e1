package com.google.android.gms.internal;

import android.annotation.TargetApi;
import android.graphics.SurfaceTexture;

import java.util.concurrent.TimeUnit;

@zzzv
@TargetApi(14)
public final class ll {
    private long b;
    private final long a;
    private boolean c;

    ll() {
        TimeUnit unit = TimeUnit.MILLISECONDS;
        ale<Long> flag = alp.t;
        // The flag holds milliseconds and SurfaceTexture timestamps are nanoseconds, so the
        // threshold is converted to nanoseconds for comparison.
        this.a = unit.toNanos(aik.f().a(flag).longValue());
        this.c = true;
    }

    public final void a() {
        this.c = true;
    }

    public final void a(SurfaceTexture surfaceTexture, le frameListener) {
        if (frameListener != null) {
            long timestamp = surfaceTexture.getTimestamp();
            // Forwards a frame only right after a() resets c, or when its timestamp is at least a
            // nanoseconds from the last forwarded one, in either direction.
            if (this.c || Math.abs(timestamp - this.b) >= this.a) {
                this.c = false;
                this.b = timestamp;
                gn.a.post(new lm(this, frameListener));
            }
        }
    }
}
