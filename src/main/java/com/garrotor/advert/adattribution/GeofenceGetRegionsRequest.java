package com.garrotor.advert.adattribution;

import android.content.Context;
import android.location.Location;
import android.net.Uri;

import com.garrotor.advert.internal.ConnectionHelper;
import com.garrotor.advert.internal.Utils;
import com.garrotor.advert.payload.LatInfo;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * The waypoints query: the regions near a location, for the partner keyword and device.
 */
class GeofenceGetRegionsRequest {
    private String partnerKeyword;
    private String deviceId;
    private Location location;

    void init(Context context, Location location) {
        this.location = location;
        this.partnerKeyword = SupportServiceUtils.getPartnerKeyword(context);
        LatInfo latInfo = LatChecker.readLatInfo(context);
        this.deviceId = latInfo.deviceId;
    }

    HttpURLConnection openConnection(String url, Context context) throws IOException {
        Uri.Builder uri = Uri.parse(url).buildUpon()
                .appendQueryParameter("lat", String.valueOf(location.getLatitude()))
                .appendQueryParameter("lon", String.valueOf(location.getLongitude()));
        if (partnerKeyword != null) {
            uri.appendQueryParameter("b", partnerKeyword);
        }
        if (deviceId != null && !deviceId.isEmpty()) {
            uri.appendQueryParameter("uid", deviceId);
        }
        HttpURLConnection connection = ConnectionHelper.createGetConnection(uri.build().toString());
        connection.setRequestProperty("User-Agent", Utils.getCurrentUserAgent());
        return connection;
    }
}
