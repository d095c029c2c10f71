package com.google.android.gms.plus.b.a;

import com.google.android.gms.common.data.Freezable;

/**
 * Marker type bound to itself through Freezable.
 */
public interface b_2 extends Freezable<b_2> {
}
