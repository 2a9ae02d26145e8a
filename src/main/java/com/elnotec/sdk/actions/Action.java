/*
 * Models a server-defined action read from JSON and decides whether it may fire. readFields fills
 * the fields. tryTrigger chains the region and permission checks with isWithinValidTimes, which
 * applies time ranges, a frequency mute and prerequisite windows, and gives the action a new
 * correlation id when all of them pass. Last trigger times live in default shared preferences,
 * keyed by action id: markTriggered writes them, and ActionPrefs.getLastTriggered reads them for
 * this action and for its prerequisites. toJson and toBaseJson turn the action back into JSON.
 */
package com.elnotec.sdk.actions;

import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import com.elnotec.sdk.ELNOTECService;
import com.elnotec.sdk.regions.ActionTrigger;
import com.elnotec.system.logging.Log2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Action implements ActionJsonSource {


    public String name;
    public String id;
    public String correlationId;
    String url;
    String actionType;
    private String event;
    private String textColor;
    private String backgroundColor;
    private String heroImageUrl;
    private String adIconImageUrl;
    public boolean enabled;
    protected String message;
    public Set signalIds = new HashSet();
    protected boolean isApp;
    protected int frequency;
    protected Set prerequisites = new HashSet();

    public @NonNull List<String> tags = new ArrayList<>();
    protected @NonNull List<TimeRange> validTimes = new ArrayList<>();

    /**
     * id is read only here, so calling readFields again refreshes every field except the id;
     * missing keys become empty strings through optString.
     */
    public Action(@NonNull JSONObject json) throws JSONException {
        id = json.optString("id");
        readFields(json);
    }

    public final void readFields(@NonNull JSONObject json) throws JSONException {

        this.url = json.optString("url");
        this.name = json.optString("name");
        this.actionType = json.optString("action");
        this.event = json.optString("event");
        this.textColor = json.optString("text_color");
        this.backgroundColor = json.optString("background_color");
        this.heroImageUrl = json.optString("hero_image_url");
        this.adIconImageUrl = json.optString("ad_icon_image_url");
        this.frequency = json.optInt("frequency");
        this.message = json.optString("message");
        // is_app defaults to true when absent, unlike the other fields.
        this.isApp = json.optBoolean("is_app", true);
        JSONObject meta = json.optJSONObject("meta");
        JSONArray tagArray = meta != null ? meta.optJSONArray("tags") : null;
        // tags, prerequisites and validTimes are cleared on every read, but signalIds is replaced
        // only when signal_ids is present, so an absent array keeps the previous set.
        tags.clear();
        if (tagArray != null) {
            for (int i = 0; i < tagArray.length(); i++) {
                tags.add(tagArray.optString(i));
            }
        }


        JSONArray signals = json.optJSONArray("signal_ids");
        if (signals != null) {
            Set signalIds = new HashSet<String>();
            for (int i = 0; i < signals.length(); i++) {
                // Ids are upper-cased, so lookups in signalIds must use upper case; if getString
                // throws, the JSONException propagates and the old set stays in place.
                signalIds.add(signals.getString(i).toUpperCase());
            }
            this.signalIds = signalIds;
        }

        JSONArray prereqsJson = json.optJSONArray("prereqs");
        this.prerequisites.clear();
        for (int i = 0; prereqsJson != null && i < prereqsJson.length(); i++) {
            // getJSONObject throws on an element that is not an object, which aborts readFields
            // with prerequisites only partly rebuilt.
            this.prerequisites.add(new TimeWindowAction(prereqsJson.getJSONObject(i)));
        }

        JSONArray validTimesJson = json.optJSONArray("valid_times");
        this.validTimes.clear();
        for (int i = 0; validTimesJson != null && i < validTimesJson.length(); i++) {
            this.validTimes.add(new TimeRange(validTimesJson.getJSONObject(i)));
        }
    }

    @Override
    public JSONObject toJson() {
        JSONObject actionJSON;
        try {
            actionJSON = toBaseJson();
            actionJSON.putOpt("name", name);
            actionJSON.putOpt("tags", new JSONArray(tags));
            actionJSON.putOpt("correlation_id", correlationId);
            actionJSON.putOpt("valid_times", validTimesToJson());
        } catch (JSONException e) {
            Log2.debug("JSON Error making public action json");
            actionJSON = new JSONObject();
        }
        return actionJSON;
    }

    /**
     * The checks short-circuit in order. When all of them pass, a new correlation id is made and
     * true is returned even if canFire stops the runnable. isInRegion and isAllowedFor return
     * false in this class, so tryTrigger returns false unless they are overridden.
     */
    public boolean tryTrigger(ActionTrigger trigger, Runnable action) {
        boolean success = false;
        if (isInRegion(trigger) && isAllowedFor(trigger) && isWithinValidTimes()) {
            correlationId = UUID.randomUUID().toString();
            if (canFire())
                action.run();
            success = true;
        }
        return success;
    }

    public boolean isInRegion(ActionTrigger trigger) {
        return false;
    }

    public boolean isAllowedFor(ActionTrigger trigger) {
        return false;
    }

    public boolean canFire() {
        return false;
    }

    /**
     * Every range must contain now, with start strictly before it and end strictly after it, and a
     * null bound counts as open; an empty list passes. After that, the action must be out of its
     * frequency mute and have its prerequisites met.
     */
    final public boolean isWithinValidTimes() {
        for (TimeRange range : validTimes) {
            boolean startValid = range.start != null ? range.start - System.currentTimeMillis() < 0 : true;
            boolean endValid = range.end != null ? range.end - System.currentTimeMillis() > 0 : true;

            if (!(endValid && startValid)) {
                Log2.debug("Action - " + this.message + "     not a valid time");
                return false;
            }
        }

        Log2.debug("Action - " + this.message + "     current time is valid");

        // frequency is in minutes. Example: frequency 5 and a last trigger at T ms give a mute
        // until T + 300000. An action never triggered reads 0, so its mute lies in the past.
        long triggerMuteTime = ActionPrefs.getLastTriggered(this.id) + (this.frequency * 60 * 1000L);

        Log2.debug("Action - " + this.message + "  trigger mute time " + (triggerMuteTime -  System.currentTimeMillis()));
        double dif = triggerMuteTime -  System.currentTimeMillis();
        if (dif > 0) {
            Log2.debug("Action - " + this.message + "     muted due to frequency, unmuted in " + (dif / (1000 * 60 )) + " minutes");
        } else {
            Log2.debug("Action - " + this.message + "     trigger not muted");

            if (!prereqsMet()) {
                Log2.debug("Action - " + this.message + "     muted due to uncompleted prereqs");
            } else {
                return true;
            }
        }
        return false;
    }

    @NonNull
    private JSONArray validTimesToJson() {
        JSONArray timesJson = new JSONArray();

        for (TimeRange range : this.validTimes) {
            try {
                JSONObject timeJson = new JSONObject();
                // putOpt drops null bounds, so an open-ended range leaves out start or end.
                timeJson.putOpt("start", range.start);
                timeJson.putOpt("end", range.end);
                timesJson.put(timeJson);
            } catch (JSONException e) {
                Log2.debug("cannot output action times json");
            }
        }

        return timesJson;

    }

    private boolean prereqsMet() {
        boolean allPreReqsMet = true;
        for (TimeWindowAction action : (Set<TimeWindowAction>) this.prerequisites) {
            // Converts elapsed milliseconds to minutes: 120000 ms times 0.001 is 120 seconds, and
            // times 0.0166667 that is about 2.0 minutes.
            double minutesSinceTrigger = ((double) System.currentTimeMillis() - ActionPrefs.getLastTriggered(action.id)) * 0.001 * 0.0166667;
            // A prerequisite marked fired must have triggered within its window, and one not
            // marked fired must not have. The first mismatch fails the whole check.
            if (action.fired) {
                 if (!action.isWithinWindow(minutesSinceTrigger)) {
                     allPreReqsMet = false;
                     break;
                 }
            } else {
                if (action.isWithinWindow(minutesSinceTrigger)) {
                    allPreReqsMet = false;
                    break;
                }
            }
        }

        return allPreReqsMet;

    }

    public void markTriggered() {
        String actionId = this.id;
        long currentTimeMillis = System.currentTimeMillis();
        // commit writes synchronously, under the bare action id, which is the same key
        // getLastTriggered reads; appContext must already be set.
        PreferenceManager.getDefaultSharedPreferences(ELNOTECService.appContext).edit().putLong(actionId, currentTimeMillis).commit();
    }

    public final boolean isApp() {
        return isApp;
    }

    @NonNull
    final public JSONObject toBaseJson() throws JSONException {
        JSONObject actionJSON = new JSONObject();
        actionJSON.putOpt("action", this.actionType);
        final String eventStr = this.event;
        actionJSON.putOpt("event", eventStr);
        actionJSON.putOpt("id", this.id);
        actionJSON.putOpt("message", this.message);
        actionJSON.putOpt("frequency", this.frequency);
        actionJSON.putOpt("url", this.url);
        actionJSON.putOpt("ad_icon_image_url", this.adIconImageUrl);
        actionJSON.putOpt("hero_image_url", this.heroImageUrl);
        actionJSON.putOpt("background_color", this.backgroundColor);
        actionJSON.putOpt("text_color", this.textColor);

        return actionJSON;
    }
}
