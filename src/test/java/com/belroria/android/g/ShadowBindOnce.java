package com.belroria.android.g;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The phone's part when a screen binds the service again with a connection that is still bound:
 * the phone keeps the one connection and does not call onServiceConnected a second time
 * (Robolectric calls it once per bindService). MainActivity binds twice when opened with a login
 * link: from onCreate (checkExchangeToken's getService) and from onStart.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowBindOnce extends ShadowContextImpl {

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        // A connection Robolectric already counts as bound is answered true here, so the second
        // bind from MainActivity gets no second onServiceConnected.
        if (shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().contains(connection)) {
            return true;
        }
        // A new connection binds as Robolectric does, with one onServiceConnected.
        return super.bindService(intent, connection, flags);
    }
}
