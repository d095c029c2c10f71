/*
 * Runs an Android bound service whose only job is to expose a placeholder account authenticator,
 * so that a fixed app account can exist for syncing. onCreate builds the inner authenticator and
 * onBind hands out its binder, so binding depends on the service having been created first, which
 * the Android service lifecycle guarantees. The authenticator supports no account operations:
 * adding and confirming credentials return null, and each of the other five operations throws
 * UnsupportedOperationException.
 */
package com.alralor.library.accounts;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

/**
 * A dummy account service for use with syncing purposes.
 */
public class GenericAccountService extends Service{
    private static final String TAG = "GenericAccountService";

    /**
     * Set in onCreate and only read in onBind; it stays null until the service has been created.
     */
    private StubAuthenticator authenticator;

    /**
     * Builds a new Account on every call with the same name and type, so results from separate
     * calls compare equal and identify one account.
     */
    public static Account createSyncAccount()
    {
        return new Account("Library Syncing", "com.alralor.library");
    }

    public class StubAuthenticator extends AbstractAccountAuthenticator {
        public StubAuthenticator(Context context) {
            super(context);
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse accountAuthenticatorResponse, String s, String s2, String[] strings, Bundle bundle) {
            // Returns no result bundle instead of throwing, as confirmCredentials below also does.
            return null;
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse accountAuthenticatorResponse, Account account, Bundle bundle) {
            return null;
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse accountAuthenticatorResponse, String s) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse accountAuthenticatorResponse, Account account, String s, Bundle bundle) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getAuthTokenLabel(String s) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse accountAuthenticatorResponse, Account account, String[] strings) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse accountAuthenticatorResponse, Account account, String s, Bundle bundle) {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "Service created");
        authenticator = new StubAuthenticator(this);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Service destroyed");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Hands the system the binder of the authenticator built in onCreate.
        return authenticator.getIBinder();
    }
}
