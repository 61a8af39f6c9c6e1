package com.google.android.gms.internal;

/**
 * Stand-in for the ads SDK's internal flag: a setting with its default value.
 */
public class ale<T> {
    final T defaultValue;

    ale(T defaultValue) {
        this.defaultValue = defaultValue;
    }
}
