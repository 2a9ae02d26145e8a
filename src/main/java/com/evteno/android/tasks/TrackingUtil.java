/*
 * Builds a tracking URL and loads it into a WebView with JavaScript enabled, so the tracking page
 * can run its scripts. The constructor snapshots border, zone, tick count, user and latest content
 * ID from EvteNo; the setters then fill or override the remaining values. inject must come last
 * and loads the URL only when every value passes isValid; otherwise nothing is loaded and nothing
 * is reported.
 */
package com.evteno.android.tasks;

import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evteno.android.EvteNo;

public class TrackingUtil {
    public TrackingUtil(EvteNo pp, String hostNameFromMobileSettings, WebView wv) {
        evteNo = pp;
        hostName = hostNameFromMobileSettings;
        webView = wv;
        wv.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps page loads inside this WebView rather than handing them to
        // another app.
        wv.setWebViewClient(new WebViewClient());
        extractProperties();
    }

    public void inject() {
        if (isValid()) injectTracking(constructUrl());
    }

    ////////////////////////////
    ///// Collect Variables ////
    ////////////////////////////

    private void extractProperties() {
        borderUuid = evteNo.getActiveBorderID();
        zone = evteNo.getActiveZoneID();
        // Step number and tick count both start from the zone's tick count; setStepNum and setT
        // change them separately.
        stepNum = evteNo.getTickCountFor(zone);
        tickCount = evteNo.getTickCountFor(zone);
        userUUID = evteNo.getActiveUserUUID();
        parentURL = evteNo.getLatestContentID();

    }

    private void injectTracking(String url) {
        Log.d(TAG, "Injecting tracking url: " + url);
        webView.loadUrl(url);
        Log.d(TAG, "Injected tracking url: " + url);
    }

    private String constructUrl() {
        // The first six values form path segments and the rest a query string; for example host h,
        // action a, step 2, token k, mode u and border b give h/a/2/k/u/b/tracking.html?zone=
        // followed by the other pairs.
        StringBuffer finalUrl = new StringBuffer(hostName).append("/");
        finalUrl.append(action).append("/");
        finalUrl.append(((Integer) stepNum).toString()).append("/");
        finalUrl.append(affiliateToken).append("/");
        finalUrl.append(mode).append("/");
        finalUrl.append(borderUuid).append("/");
        finalUrl.append("tracking.html?");
        finalUrl.append("zone=").append(zone).append("&");
        finalUrl.append("t=").append(((Integer) tickCount).toString()).append("&");
        finalUrl.append("u=").append(userUUID).append("&");
        finalUrl.append("meter=").append(meter).append("&");
        finalUrl.append("product=").append(((Long)product).toString()).append("&");
        finalUrl.append("parentURL=").append(parentURL).append("&");
        finalUrl.append("entryURL=").append(entryURL).append("&");
        finalUrl.append("cid=").append(cid).append("&");
        finalUrl.append("clientType=").append(clientType);
        return finalUrl.toString();
    }

    // Every value is needed before a tracking url is injected
    private boolean isValid() {
        // Numbers count as missing only when they are zero.
        return  !isEmpty(hostName) && !isEmpty(action) &&
                stepNum != 0 && !isEmpty(affiliateToken) && !isEmpty(mode) &&
                !isEmpty(borderUuid) && !isEmpty(zone) && tickCount != 0 && !isEmpty(userUUID) &&
                !isEmpty(meter) && product != 0 && !isEmpty(parentURL) && !isEmpty(entryURL) &&
                !isEmpty(cid) && !isEmpty(clientType);
    }

    private static boolean isEmpty(String val) {
        // Whitespace-only text counts as empty.
        return val == null || val.trim().length() == 0;
    }


    EvteNo evteNo;

    String action;
    String hostName;
    String affiliateToken;
    String borderUuid;
    /**
     * These defaults already pass the emptiness check, so mode, entryURL, cid and clientType need
     * no setter call.
     */
    String mode = "u";
    String entryURL = "na";
    String parentURL;

    int stepNum;
    String zone;
    int tickCount;
    String userUUID;
    String cid = "na";
    String meter;
    long product = -1;
    String clientType = "AND";

    WebView webView;

    public void setAction(String action) {
        this.action = action;
    }

    public void setAffiliateToken(String affiliateToken) {
        this.affiliateToken = affiliateToken;
    }

    public void setBorderUuid(String borderUuid) {
        this.borderUuid = borderUuid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public void setEntryURL(String entryURL) {
        this.entryURL = entryURL;
    }

    public void setMeter(String meter) {
        this.meter = meter;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public void setParentURL(String parentURL) {
        this.parentURL = parentURL;
    }

    public void setStepNum(int stepNum) {
        this.stepNum = stepNum;
    }

    public void setU(String u) {
        this.userUUID = u;
    }

    public void setZone(String zone) {
        this.zone = zone;
    }

    public void setProduct(long product) {
        this.product = product;
    }

    /**
     * Parsing is limited to the int range; text that does not parse is logged and leaves the
     * previous product unchanged.
     */
    public void setProduct(String product) {
        try {
            this.product = Integer.parseInt(product);
        } catch (Exception e) {
            Log.e(TAG, "Exception parsing product: " + product, e);
        }
    }

    public void setT(int t) {
        this.tickCount = t;
    }

    // Logging
    final static String TAG = com.evteno.android.tasks.TrackingUtil.class.getName();

}
