package com.google.android.gms.plus.b.b;

import com.google.android.gms.common.data.Freezable;

/**
 * Each nested type binds Freezable to itself, so each names its own element type.
 */
public interface a_2 extends Freezable<a_2> {

    public interface g extends Freezable<g> {
    }

    public interface f extends Freezable<f> {
    }

    public interface e extends Freezable<e> {
    }

    public interface d extends Freezable<d> {
    }

    public interface c_2 extends Freezable<c_2> {
    }

    public interface b_2 extends Freezable<b_2> {

        public interface b_3 extends Freezable<b_3> {
        }

        public interface a_3 extends Freezable<a_3> {
        }
    }

    public interface a_3 extends Freezable<a_3> {
    }
}
