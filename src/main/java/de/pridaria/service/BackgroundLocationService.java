package de.pridaria.service;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;

/**
 * Background GPS service.
 *
 *
 */
public class BackgroundLocationService extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    // Message code to register a client
    public static final int MSG_REGISTER_CLIENT = 1;
    // Message code to unregister a client
    public static final int MSG_UNREGISTER_CLIENT = 2;
    // Message code to inform client of new GPS position
    public static final int MSG_LOCATION = 3;

    private static final long ONE_SECOND_INTERVAL = 1 * 1000;
    private static final long FIVE_SECOND_INTERVAL = ONE_SECOND_INTERVAL * 5;

    private static final long TEN_SECONDS_INTERVAL = ONE_SECOND_INTERVAL * 10;
    private static final long ONE_MINUTE_INTERVAL = ONE_SECOND_INTERVAL * 60;

    /**
     * Duration of one period of high-accuracy location requests.
     */
    private static final long FIVE_MINUTES_INTERVAL = ONE_MINUTE_INTERVAL * 5;

    /**
     * The minimum displacement of change in meter
     */
    private static final float LOCATION_SMALLEST_DISPLACEMENT = 10;

    public static final String ACTION_LOCATION_UPDATE = "de.pridaria.service.BackgroundLocationService.ACTION_LOCATION_UPDATE";

    public static final String INTENT_KEY_EXTRA_LOCATION = "de.pridaria.service.BackgroundLocationService.Location";

    private GoogleApiClient mLocationClient;
    // Flag that indicates if a request is underway.
    private boolean mInProgress = false;

    /**
     * Static, so the request and its renewal state outlive a single service instance within the
     * process.
     */
    private static LocationRequest mLocationRequest;

    private Boolean servicesAvailable = false;

    // Keeps track of all current registered clients.
    static ArrayList<Messenger> mClients = new ArrayList<Messenger>();
    // Target we publish for clients to send messages to IncomingHandler.
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    // Last known location
    private static Location mLocation;

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    /**
     * Handles register and unregister messages from clients.
     */
    static class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REGISTER_CLIENT:
                    // Registering the same Messenger twice adds it twice, so it receives each fix
                    // twice. One unregister removes only one entry.
                    mClients.add(msg.replyTo);
                    try {
                        // A new client gets the last known fix at once instead of waiting for the
                        // next update. mLocation is static, so this fix may come from an earlier
                        // service instance.
                        if (mLocation != null) {
                            msg.replyTo.send(Message.obtain(null, MSG_LOCATION, mLocation));

                        }
                    } catch (RemoteException e) {
                        // The client is dead. Remove it from the list.
                        mClients.remove(msg.replyTo);
                        Log.e("Pridaria", "Location client is gone", e);
                    }
                    break;
                case MSG_UNREGISTER_CLIENT:
                    mClients.remove(msg.replyTo);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Check if google play services are available on "this" device.
     *
     * @return Returns true if play is available.
     */
    private boolean servicesConnected() {
        return ConnectionResult.SUCCESS == GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(this);
    }

    @Override
    public void onCreate() {
        // The provider receiver is registered whether or not Play services are present. onDestroy
        // unregisters it under the same version check.
        servicesAvailable = servicesConnected();
        registerLocationProviderReceiver();
        if (servicesAvailable) {
            setUpLocationClientIfNeeded();
        }
    }

    /**
     * Reconnects the location client when the location providers change.
     */
    private BroadcastReceiver locationProviderStatusChangedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction())) {
                setUpLocationClientIfNeeded();
            }
        }
    };

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private void registerLocationProviderReceiver() {
        // PROVIDERS_CHANGED_ACTION exists only from API 9, so older devices get no reconnect on
        // provider changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
            registerReceiver(locationProviderStatusChangedReceiver, intentFilter);
        }
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private void unregisterLocationProviderReceiver() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            unregisterReceiver(locationProviderStatusChangedReceiver);
        }
    }

    /**
     * Creates the location client if needed and connects it.
     */
    private void setUpLocationClientIfNeeded() {
        if (mLocationClient == null) {
            mLocationClient = new GoogleApiClient.Builder(getApplicationContext()).addApi(LocationServices.API)
                    .addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
        }
        // mInProgress is set here and cleared only on suspension, connection failure or destroy.
        if (!mLocationClient.isConnected() || (!mLocationClient.isConnecting() && !mInProgress)) {
            mInProgress = true;
            mLocationClient.connect();
        }
    }

    /**
     * Set the intervals for location request. The request polls every 5 seconds
     * with high accuracy and expires after 5 minutes.
     *
     *
     */
    private void setUpLocationRequestIfNeeded() {
        // Created once per process: 5-second high-accuracy updates that expire 5 minutes (300000
        // ms) after this call.
        if (mLocationRequest == null) {
            mLocationRequest = LocationRequest.create();
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            mLocationRequest.setInterval(FIVE_SECOND_INTERVAL);
            mLocationRequest.setFastestInterval(FIVE_SECOND_INTERVAL);
            mLocationRequest.setExpirationDuration(FIVE_MINUTES_INTERVAL);
            /*
             * Calling the method again after 5 minutes renews the expired
             * request.
             */
            final Handler upateLocationHandler = new Handler();
            // postDelayed counts uptime, which excludes deep sleep, so this runs no earlier than
            // the request's elapsed-realtime expiry and takes the renewal branch below. Only this
            // first creation posts the callback, so renewal happens once.
            upateLocationHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    setUpLocationRequestIfNeeded();
                }
            }, FIVE_MINUTES_INTERVAL);
        } else if (mLocationRequest.getExpirationTime() <= SystemClock.elapsedRealtime()) {
            /*
             * The request has expired. Renew it without expiration.
             */
            mLocationRequest.setInterval(FIVE_SECOND_INTERVAL);
            // Long.MAX_VALUE removes the expiry, so later calls skip both branches and just
            // request updates again.
            mLocationRequest.setExpirationTime(Long.MAX_VALUE);
        }
        // With no connected client nothing is requested; onConnected calls this again once the
        // connection is up.
        if (mLocationClient != null && mLocationClient.isConnected()) {
            try {
                LocationServices.FusedLocationApi.requestLocationUpdates(mLocationClient, mLocationRequest, this);
            } catch (Exception ex) {
                Log.e("Pridaria", "Location updates could not be requested", ex);
            }
        }
    }

    /**
     * Sends a broadcast for applications which want to get the user location
     * about the current GPS position.
     *
     */
    private void sendBroadcastForUpdatedLocation() {
        Intent intent = new Intent(ACTION_LOCATION_UPDATE);
        intent.putExtra(INTENT_KEY_EXTRA_LOCATION, mLocation);
        sendBroadcast(intent);
    }

    @Override
    public void onLocationChanged(Location location) {
        mLocation = location;
        for (int i = mClients.size() - 1; i >= 0; i--) {
            try {
                mClients.get(i).send(Message.obtain(null, MSG_LOCATION, mLocation));
            } catch (RemoteException e) {
                // The client is dead. Remove it from the list
                // we are going through the list from back to front
                // so this is safe to do inside the loop.
                mClients.remove(i);
                Log.e("Pridaria", "Location client is gone", e);
            }
        }
        // The broadcast goes out for every fix, whether or not any Messenger client is registered.
        sendBroadcastForUpdatedLocation();
    }

    @Override
    public void onDestroy() {
        unregisterLocationProviderReceiver();
        mInProgress = false;
        if (servicesAvailable && mLocationClient != null) {
            if (mLocationClient.isConnected()) {
                // Destroy the current location client
                mLocationClient.unregisterConnectionCallbacks(this);
                mLocationClient.disconnect();
            }
            mLocationClient = null;

        }
        super.onDestroy();
    }

    @Override
    public void onConnected(Bundle dataBundle) {
        setUpLocationRequestIfNeeded();
    }

    @Override
    public void onConnectionSuspended(int i) {
        mInProgress = false;

        // Destroy the current location client
        if (servicesAvailable && mLocationClient != null) {
            if (mLocationClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(mLocationClient, this);
                mLocationClient.disconnect();
            }
            // Dropping the client makes the next setUpLocationClientIfNeeded, run on a provider
            // change, build and connect a new one.
            mLocationClient = null;
        }

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        mInProgress = false;

        if (connectionResult.hasResolution()) {
        }

    }
}
