/*
 * Window of minutes read from JSON, with max_minutes, min_minutes, fired and id fields, and a test
 * of whether a value falls strictly between the bounds.
 */
package com.elnotec.sdk.actions;

import org.json.JSONException;
import org.json.JSONObject;

public final class TimeWindowAction
{

    public int maxMinutes;
    public int minMinutes;
    boolean fired;
    public String id;

    TimeWindowAction(JSONObject jsonobject)
        throws JSONException
    {
        // get throws JSONException when a key is missing, and the direct casts throw
        // ClassCastException when a value has another JSON type.
        maxMinutes = ((Integer)jsonobject.get("max_minutes")).intValue();
        minMinutes = ((Integer)jsonobject.get("min_minutes")).intValue();
        fired = ((Boolean)jsonobject.get("fired")).booleanValue();
        id = (String)jsonobject.get("id");
    }

    /**
     * Both bounds are exclusive: with min 5 and max 10, 7.5 is inside while 5 and 10 are not.
     */
    final boolean isWithinWindow(double d)
    {
        return d < (double)maxMinutes && d > (double)minMinutes;
    }
}
