package com.google.android.gms.internal;

/**
 * Stand-in for the ads SDK's internal flag list, holding the flags that this project reads.
 */
public final class alp {
    /** Least interval between frames handed on by {@link ll}, in milliseconds. */
    public static final ale<Long> t = new ale<>(100L);
}
