package com.garrotor.advert.adattribution;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds and removes the SDK's geofences with Play Services; transitions go to {@link GeofenceTransitionService}.
 */
class GeofenceRequester {

    enum RequestType {
        ADD_LIST, REMOVE_LIST, REMOVE_ALL
    }

    private final Context context;

    GeofenceRequester(Context context) {
        this.context = context;
    }

    void addGeofences(final List<Geofence> geofences, GeofenceRequestCallback callback) {
        run(RequestType.ADD_LIST, callback, new Request() {
            @Override
            public PendingResult<Status> run(GoogleApiClient client) {
                return LocationServices.GeofencingApi.addGeofences(client, geofences,
                        SupportServiceUtils.getGeofenceTransitionIntent(context));
            }
        });
    }

    void removeGeofences(final List<Geofence> geofences, GeofenceRequestCallback callback) {
        run(RequestType.REMOVE_LIST, callback, new Request() {
            @Override
            public PendingResult<Status> run(GoogleApiClient client) {
                List<String> ids = new ArrayList<String>();
                for (Geofence geofence : geofences) {
                    ids.add(geofence.getRequestId());
                }
                return LocationServices.GeofencingApi.removeGeofences(client, ids);
            }
        });
    }

    void removeAllGeofences(GeofenceRequestCallback callback) {
        run(RequestType.REMOVE_ALL, callback, new Request() {
            @Override
            public PendingResult<Status> run(GoogleApiClient client) {
                return LocationServices.GeofencingApi.removeGeofences(client, SupportServiceUtils.getGeofenceTransitionIntent(context));
            }
        });
    }

    private interface Request {
        PendingResult<Status> run(GoogleApiClient client);
    }

    private void run(final RequestType type, final GeofenceRequestCallback callback, final Request request) {
        final GoogleApiClient[] client = new GoogleApiClient[1];
        client[0] = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle connectionHint) {
                        try {
                            request.run(client[0]).setResultCallback(new ResultCallback<Status>() {
                                @Override
                                public void onResult(Status status) {
                                    if (status.isSuccess()) {
                                        callback.onRequestComplete(type);
                                    } else {
                                        callback.onRequestError(type, new IllegalStateException("request failed: " + status));
                                    }
                                    client[0].disconnect();
                                }
                            });
                        } catch (RuntimeException e) {
                            callback.onRequestError(type, e);
                            client[0].disconnect();
                        }
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {
                        callback.onRequestError(type, new IllegalStateException("connection suspended: " + cause));
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult result) {
                        callback.onRequestError(type, new IllegalStateException("connection failed: " + result));
                    }
                })
                .build();
        client[0].connect();
    }
}
