package com.garrotor.advert.adattribution;

import android.content.Context;
import android.net.Uri;

import com.garrotor.advert.internal.ConnectionHelper;
import com.garrotor.advert.payload.LatInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Posts the stored ad-attribution events (JSON {"monitorevents": [...]}) for the partner keyword and device.
 */
class GeofencePostEventsRequest {
    private String partnerKeyword;
    private String deviceId;
    private String json;

    void init(Context context, String json) {
        this.json = json;
        this.partnerKeyword = SupportServiceUtils.getPartnerKeyword(context);
        LatInfo latInfo = LatChecker.readLatInfo(context);
        this.deviceId = latInfo.deviceId;
    }

    /** Opens the connection and writes the events; the answer is read by the caller. */
    HttpURLConnection openConnection(String url, ConnectionHelper.ConnectionParams params, Context context) throws IOException {
        Uri.Builder uri = Uri.parse(url).buildUpon();
        if (partnerKeyword != null) {
            uri.appendQueryParameter("b", partnerKeyword);
        }
        if (deviceId != null && !deviceId.isEmpty()) {
            uri.appendQueryParameter("uid", deviceId);
        }
        HttpURLConnection connection = ConnectionHelper.createConnection(uri.build().toString(), params);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        OutputStream out = connection.getOutputStream();
        out.write(json.getBytes("UTF-8"));
        out.close();
        return connection;
    }
}
