package com.google.android.gms.common.data;

/**
 * Stand-in for the analytics/plus library's data buffer type, which no registry serves under this
 * name: the gms plus interfaces extend it and nothing calls it.
 */
public interface c_2<T> {
}
