package com.google.android.gms.plus.b.a;

import com.google.android.gms.common.data.c_2;

/**
 * Marker type bound to itself through c_2.
 */
public interface b_2 extends c_2<b_2> {
}
