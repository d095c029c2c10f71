package com.google.android.gms.plus.b.a;

import com.google.android.gms.common.data.Freezable;

/**
 * Marker type bound to itself through Freezable.
 */
public interface a_2 extends Freezable<a_2> {
}
