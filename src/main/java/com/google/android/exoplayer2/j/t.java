package com.google.android.exoplayer2.j;

import android.os.Build;

/**
 * Facts about the running device.
 */
public final class t {
    // API level of the running device
    public static final int a_4 = Build.VERSION.SDK_INT;

    private t() {
    }
}
