/*
 * Binder glue for a tile-provider interface: asInterface turns an IBinder into an
 * ITileProviderDelegate. It returns the local object when the binder implements the interface in
 * this process; otherwise it wraps the binder in Proxy, which only hands back the remote binder.
 */
package com.google.android.gms.maps.model.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface ITileProviderDelegate extends IInterface {
    public static abstract class Stub extends Binder implements ITileProviderDelegate {

        private static class Proxy implements ITileProviderDelegate {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }
        }

        public static ITileProviderDelegate asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            // queryLocalInterface returns non-null only for a binder in this process that is
            // registered under this descriptor string.
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.maps.model.internal.ITileProviderDelegate");
            return (queryLocalInterface == null || !(queryLocalInterface instanceof ITileProviderDelegate)) ? new Proxy(iBinder) : (ITileProviderDelegate) queryLocalInterface;
        }
    }
}
