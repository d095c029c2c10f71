package com.google.android.gms.plus.b.b;

/**
 * Each nested type binds c_2 to itself, so each names its own element type.
 */
public interface a_2 extends com.google.android.gms.common.data.c_2<a_2> {

    public interface g extends com.google.android.gms.common.data.c_2<g> {
    }

    public interface f extends com.google.android.gms.common.data.c_2<f> {
    }

    public interface e extends com.google.android.gms.common.data.c_2<e> {
    }

    public interface d extends com.google.android.gms.common.data.c_2<d> {
    }

    /**
     * This c_2 shadows the common.data c_2 inside a_2, so the supertypes here are written fully
     * qualified.
     */
    public interface c_2 extends com.google.android.gms.common.data.c_2<c_2> {
    }

    public interface b_2 extends com.google.android.gms.common.data.c_2<b_2> {

        public interface b_3 extends com.google.android.gms.common.data.c_2<b_3> {
        }

        public interface a_3 extends com.google.android.gms.common.data.c_2<a_3> {
        }
    }

    public interface a_3 extends com.google.android.gms.common.data.c_2<a_3> {
    }
}
