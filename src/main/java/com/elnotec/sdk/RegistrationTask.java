/*
 * Builds the device registration request from EngineConfig, DeviceInfo, DeviceState and the
 * metadata entries queued on Registration, then posts it as JSON to the device register endpoint.
 * RegistrationResponseHandler handles the response asynchronously, and this task only logs
 * failures while building the body.
 */
package com.elnotec.sdk;

import android.text.TextUtils;

import com.elnotec.sdk.engine.DeviceInfo;
import com.elnotec.sdk.engine.DeviceState;
import com.elnotec.sdk.engine.EngineConfig;
import com.elnotec.sdk.push.GcmRegistrar;
import com.elnotec.sdk.nearby.ApiClient;
import com.elnotec.sdk.nearby.Registration;
import com.elnotec.sdk.nearby.RegistrationResponseHandler;
import com.elnotec.system.logging.Log2;

import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

final class RegistrationTask implements Runnable {
	final ELNOTECService service;

	RegistrationTask(ELNOTECService service) {
		this.service = service;
	}


	@Override
	public final void run() {
		ELNOTECService service = this.service;

		Registration registration = Registration.getInstance();
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.putOpt("device_type", "Android");
            // putOpt leaves out any key whose value is null, so a missing app id or device info is
            // omitted rather than sent as null.
            jsonObj.putOpt("application_id", EngineConfig.appId);
            jsonObj.putOpt("device_id", EngineConfig.deviceId);
            jsonObj.putOpt("device_info", DeviceInfo.toJson());
            jsonObj.putOpt("device_state", DeviceState.getDeviceState());
            jsonObj.putOpt("application_state", DeviceState.getAppState());
            // The build number and version string are fixed literals sent with every registration.
            jsonObj.putOpt("sdk_build", 24);
            jsonObj.putOpt("sdk_version", "2.0.24");
            jsonObj.putOpt("sdk_location_activated", EngineConfig.locationEnabled);
            jsonObj.putOpt("sdk_targeting_limited", EngineConfig.limitAdTargeting);
            jsonObj.putOpt("sdk_local_notifications_enabled", EngineConfig.localNotificationsEnabled);
            jsonObj.putOpt("metadata", registration.entriesToJson());
            try
            {
                // The token is optional: an empty or unavailable token only drops device_token,
                // and the registration is still sent.
                String gcmToken = GcmRegistrar.getRegistrationId(service.appContext);
                if (!TextUtils.isEmpty(gcmToken))
                    jsonObj.put("device_token", gcmToken);
            }
            catch (Exception e)
            {
                Log2.info("Registration: Cannot get GCM registration id!");
            }

            ApiClient client = ApiClient.create();
            RegistrationResponseHandler handler = new RegistrationResponseHandler(registration);
            // No charset is given here, unlike in setAlias, so the StringEntity default applies;
            // this constructor declares UnsupportedEncodingException, which is caught below.
            StringEntity entity = new StringEntity(jsonObj.toString());
            entity.setContentType("application/json");
            String path = ApiClient.resolvePath("<api_root>/devices/<device_id>/register");
            Log2.debug("Registration path: "+path);
            Log2.debug("Registration POST json: "+jsonObj.toString());
            // The post is asynchronous, so run returns before the server answers.
            client.client.post(ELNOTECService.appContext, path, entity,
                    "application/json", handler);
        } catch (JSONException e) {
            // Either failure skips the request entirely.
            Log2.error("Couldn't create registration params, json exception", e);
        } catch (UnsupportedEncodingException e) {
            Log2.error("Couldn't create registration params, unsupported encoding", e);
        }
	}
}
