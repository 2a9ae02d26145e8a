/*
 * Holds one page-view session: its id, start time, network label and last known location.
 * getNetworkName turns connectivity info into the short label the session stores. encodeLocation
 * and decodeLocation keep the location as "lat|lon" text for storage. toXml writes the session as
 * one session element, with the caller's page views nested inside it.
 */
package com.garrotor.capi;

import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

class PageViewSession {

  private long id;
  private Date startTime;
  private String network;
  private Location location;

  public PageViewSession(long id, String network) {
    this(id, network, new Date());
  }

  public PageViewSession(long id, String network, Date now) {
    this.id = id;
    this.network = network;
    this.startTime = now;
  }

  public PageViewSession() {
  }

  public void load(ValueSource source) {
    // A missing id reads as -1. startTime keeps its current value when no start is stored. A
    // missing or short location string becomes null.
    id = source.getLong("id", -1L);
    network = source.getValue("network", null);
    String tmp = source.getValue("start", null);
    if (tmp != null) {
      startTime = VerveUtils.fromIso(tmp);
    }
    location = decodeLocation(source.getValue("location", null));
  }

  public long getId() {
    return id;
  }

  /**
   * No info, or an unavailable network, gives OFFLINE. Wi-Fi gives WIFI. The mobile subtypes GPRS,
   * EDGE and UMTS give GPRS, EDGE and 3G. Any other mobile subtype gives CELLULAR, and any other
   * network type gives UNKNOWN.
   */
  public static String getNetworkName(NetworkInfo netInfo) {
    String res;
    if (netInfo != null && netInfo.isAvailable()) {
      if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
        res = "WIFI";
      } else if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
        switch (netInfo.getSubtype()) {
          case TelephonyManager.NETWORK_TYPE_GPRS:
            res = "GPRS";
            break;
          case TelephonyManager.NETWORK_TYPE_EDGE:
            res = "EDGE";
            break;
          case TelephonyManager.NETWORK_TYPE_UMTS:
            res = "3G";
            break;
          default:
            res = "CELLULAR";
        }
      } else {
        res = "UNKNOWN";
      }
    } else {
      res = "OFFLINE";
    }
    return res;
  }

  /**
   * Writes the session element with networkType and location children, then one pageview element
   * per list entry, and closes session last. The page views come from the caller and are not kept
   * by the session.
   */
  public void toXml(XmlSerializer xml, List<PageView> pageViews) throws IOException {
    xml.startTag(VerveUtils.PAGE_VIEW_HISTORY_NS, "session");
    xml.attribute(null, "session_id", String.valueOf(id));
    xml.attribute(null, "start_time", VerveUtils.toISO(startTime));
    xml.startTag(VerveUtils.PAGE_VIEW_HISTORY_NS, "networkType");
    xml.attribute(null, "network", network);
    xml.endTag(VerveUtils.PAGE_VIEW_HISTORY_NS, "networkType");
    xml.startTag(VerveUtils.PAGE_VIEW_HISTORY_NS, "location");
    // Without a location, both coordinates are written as "0.0". Locale.ENGLISH keeps the decimal
    // separator a dot, so 12.5 is written as "12.500000" whatever the device locale.
    if(getLocation() != null) {
      xml.attribute(null, "latitude", String.format(java.util.Locale.ENGLISH, "%f", location.getLatitude()));
      xml.attribute(null, "longitude", String.format(java.util.Locale.ENGLISH, "%f", location.getLongitude()));
    } else {
      xml.attribute(null, "latitude", "0.0");
      xml.attribute(null, "longitude", "0.0");
    }
    xml.endTag(VerveUtils.PAGE_VIEW_HISTORY_NS, "location");
    for (PageView pageView : pageViews) {
      pageView.save(xml);
    }
    xml.endTag(VerveUtils.PAGE_VIEW_HISTORY_NS, "session");
  }

  public void setLocation(Location location) {
    this.location = location;
  }

  public Location getLocation() {
    return location;
  }

  /**
   * Formats with six decimals, so 45.5 and -73.25 become "45.500000|-73.250000". A null location
   * gives null.
   */
  public static String encodeLocation(Location location) {
    return location == null
        ? null : String.format(java.util.Locale.ENGLISH, "%f|%f", location.getLatitude(), location.getLongitude());
  }

  /**
   * Splits on the pipe and needs at least two parts, otherwise it returns null; any extra parts
   * are ignored. The rebuilt Location uses the "network" provider name, and Location.convert
   * throws on text that is not a number.
   */
  public static Location decodeLocation(String data) {
    Location res = null;
    if (data != null) {
      String[] tmp = data.split("\\|");
      if (tmp.length >= 2) {
        res = new Location("network");
        res.setLatitude(Location.convert(tmp[0]));
        res.setLongitude(Location.convert(tmp[1]));
      }
    }
    return res;
  }
}
