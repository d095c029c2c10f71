/*
 * Holds one BundleSyncAdapter per process and gives its binder to the system sync framework.
 * onCreate runs before onBind, and it creates the adapter only if none exists, under syncLock, so
 * onBind can return the adapter's binder directly.
 */
package com.alralor.library;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class SyncService extends Service {

  private static final Object syncLock = new Object();
  private static BundleSyncAdapter syncAdapter;

  @Override
  public IBinder onBind(Intent intent) {
      return syncAdapter.getSyncAdapterBinder();
  }

  @Override
  public void onCreate() {
    super.onCreate();
    Log.i("SyncService", "Service created");
    synchronized(SyncService.syncLock) {
      if (SyncService.syncAdapter == null) {
		    SyncService.syncAdapter = new BundleSyncAdapter(getApplicationContext(), true);
      }
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    Log.i("SyncService", "Service destroyed");
  }
}
