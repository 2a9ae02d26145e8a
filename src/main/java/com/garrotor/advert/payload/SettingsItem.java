package com.garrotor.advert.payload;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings payload item: time zone, Bluetooth and global location settings, language and region, and the
 * languages of the enabled keyboards.
 */
public class SettingsItem extends DataItem {
    public String timestamp;
    public String sessionID;
    public String timeZone = "N/A";
    public String bluetooth = "N/A";
    public String locationGlobal = "N/A";
    public String language = "N/A";
    public String region = "N/A";
    public List<String> preferredLanguages = new ArrayList<String>();

    SettingsItem(String sessionId) {
        this.sessionID = sessionId;
        this.timestamp = String.valueOf(System.currentTimeMillis() / 1000);
    }
}
