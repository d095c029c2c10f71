/*
 * Registers one sync account and keeps its periodic sync at a single fixed period. setupSync adds
 * the account, and only a newly added account is made syncable with automatic and periodic sync;
 * it then calls ensurePeriodicSync and records setup_complete in the default shared preferences, a
 * different file from AppPrefs. requestImmediateSync asks for a manual, expedited run.
 * BundleSyncAdapter calls ensurePeriodicSync on every run.
 */
package com.alralor.library;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.PeriodicSync;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.util.List;

import com.alralor.library.accounts.GenericAccountService;

/**
 * All syncs use one account and the "com.alralor.library" authority; the period is 43200 s
 * (12 hours).
 */
public class SyncScheduler {

    public static void requestImmediateSync() {
        Bundle bundle = new Bundle();
        // MANUAL makes the framework run this sync even when automatic sync is off; EXPEDITED puts
        // it ahead of queued syncs.
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        ContentResolver.requestSync(GenericAccountService.createSyncAccount(),
                "com.alralor.library", bundle);
    }

    public static void setupSync(Context context) {
        boolean setupComplete = PreferenceManager.getDefaultSharedPreferences(
                context).getBoolean("setup_complete", false);

        Account account = GenericAccountService.createSyncAccount();
        boolean newAccount = false;
        AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        // addAccountExplicitly returns false for an account that already exists, so the syncable,
        // automatic and periodic settings are applied only on the first successful add.
        if (accountManager.addAccountExplicitly(account, null, null)) {
            ContentResolver.setIsSyncable(account, "com.alralor.library", 1);
            ContentResolver.setSyncAutomatically(account, "com.alralor.library", true);
            ContentResolver.addPeriodicSync(account, "com.alralor.library", new Bundle(), 43200);
            newAccount = true;
        }

        ensurePeriodicSync();

        // If a new account was created or this is a first run, store that setup is complete
        if (newAccount || !setupComplete) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putBoolean("setup_complete", true).commit();
        }
    }

    public static void ensurePeriodicSync() {
        Account account = GenericAccountService.createSyncAccount();
        if (account == null) {
            return;
        }
        List<PeriodicSync> syncs = ContentResolver.getPeriodicSyncs(account,
                "com.alralor.library");
        // Any entry with another period, e.g. 3600, causes the empty-extras sync to be removed and
        // re-added at 43200. If no periodic sync is registered, nothing is added.
        for (PeriodicSync sync : syncs) {
            if (sync.period != 43200) {
                ContentResolver.removePeriodicSync(account,
                        "com.alralor.library", new Bundle());
                ContentResolver.addPeriodicSync(account,
                        "com.alralor.library", new Bundle(), 43200);
            }
        }
    }
}
