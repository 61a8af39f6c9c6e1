package com.google.android.gms.internal;

/**
 * Stand-in for the ads SDK's internal flag store. No flag is set from outside here, so each flag
 * has its default value.
 */
public final class aik {
    private static final aik store = new aik();

    public static aik f() {
        return store;
    }

    public <T> T a(ale<T> flag) {
        return flag.defaultValue;
    }
}
