/*
 * Ties a map screen to a background service: onStart binds it, onStop and onDestroy unbind it, and
 * onServiceConnected stores the remote interface in lifeService before calling a no-argument hook
 * that subclasses override. getService can start a fresh bind, but binding completes
 * asynchronously, so it returns null until the connection arrives. A per-activity photo cache is
 * created in onCreate and can be replaced on demand.
 */
package com.miritec.android.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.google.android.maps.MapActivity;
import com.miritec.android.safetymap.service.Life360Service;
import com.miritec.android.safetymap.service.Life360ServiceInterface;
import com.miritec.android.ui.family.FamilyPhotoCache;
import com.miritec.android.ui.map.FamilyOverlayItem;
import com.miritec.android.utils.Log;
import com.miritec.android.utils.Metrics;

public class BaseMapActivity extends MapActivity implements ServiceConnection {
    private static final String LOG_TAG = "BaseMapActivity";

    private FamilyPhotoCache photoCache;
    protected Life360ServiceInterface lifeService;
    private boolean serviceBound;

    private void bindService() {
        // Skips binding while a live interface is held; a dead binder counts as unbound and
        // triggers a new bind.
        if (lifeService == null || !lifeService.asBinder().isBinderAlive()) {
            Log.v(LOG_TAG, "BIND_SERVICE");
            Intent intent = new Intent();
            intent.setAction(Life360Service.getServiceFullName(this)).setPackage(getPackageName());
            // OR-ing keeps the flag true once any bind has registered, so a later failed bind
            // cannot hide a registration that still needs unbinding.
            serviceBound |= bindService(intent, this, Context.BIND_AUTO_CREATE);
        }
    }

    public void unbindService() {
        // Unbinding happens whenever a binding is registered, and the field is cleared either way
        // so the next bind starts fresh.
        if (serviceBound) {
            Log.v(LOG_TAG, "UNBIND_SERVICE");
            unbindService(this);
            serviceBound = false;
        }
        lifeService = null;
    }

    /**
     * Final so subclasses react through the no-argument hook, which runs only after lifeService is
     * set.
     */
    public final void onServiceConnected(ComponentName className, IBinder service) {
        lifeService = Life360ServiceInterface.Stub.asInterface(service);
        onServiceConnected();
    }

    protected void onServiceConnected() {
        // Do nothing
    }

    public void onServiceDisconnected(ComponentName className) {
        lifeService = null;
    }

    protected boolean isRouteDisplayed() {
        return false;
    }

    /**
     * Subclasses call this overload with their layout id.
     */
    protected void onCreate(Bundle savedInstanceState, int layout) {
        super.onCreate(savedInstanceState);
        photoCache = new FamilyPhotoCache();
        setContentView(layout);
    }

    @Override
    protected void onDestroy() {
        unbindService();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        bindService();

        Metrics.startFlurry(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unbindService();

        Metrics.stopFlurry(this);
    }


    public Life360ServiceInterface getService() {
        // Does not rebind once the activity is finishing, so a closing screen does not start the
        // service again.
        if (lifeService == null && !isFinishing()) {
            bindService();
        }
        return lifeService;
    }

    /**
     * Clear the cache of retrieved photos.
     */
    public void clearFamilyPhotoCache() {
        // Swaps in a new instance; callers still holding the old cache keep its photos.
        photoCache = new FamilyPhotoCache();
    }

    public FamilyPhotoCache getFamilyPhotoCache() {
        return photoCache;
    }

    public void tapItem(FamilyOverlayItem item) {
        // Do nothing
    }
}
