/*
 * Holds one day's forecast: a date string, maximum and minimum temperature, a pop value and an
 * icon code, with field-by-field equality.
 */
package com.garrotor.droid.journalcourier.v2.wdt.model;

public class WDTWeatherDataDaily {
    /**
     * Kept as the raw string, and equality compares it exactly.
     */
    private String summary_date;
    private int max_temp;
    private int min_temp;
    private int pop;
    private String icon_code;


    public String getSummary_date() {
        return summary_date;
    }


    public void setSummary_date(String summary_date) {
        this.summary_date = summary_date;
    }


    public int getMax_temp() {
        return max_temp;
    }


    public void setMax_temp(int max_temp) {
        this.max_temp = max_temp;
    }


    public int getMin_temp() {
        return min_temp;
    }


    public void setMin_temp(int min_temp) {
        this.min_temp = min_temp;
    }


    public int getPop() {
        return pop;
    }


    public void setPop(int pop) {
        this.pop = pop;
    }


    public String getIcon_code() {
        return icon_code;
    }


    public void setIcon_code(String icon_code) {
        this.icon_code = icon_code;
    }


    /**
     * Compares all five fields, treating two null strings as equal; isAssignableFrom also accepts
     * subclass instances. Example: the same date and temperatures with icon codes "a" and null
     * give false.
     */
    @Override
    public boolean equals(Object o) {

        if (o == null || !WDTWeatherDataDaily.class.isAssignableFrom(o.getClass())) {
            return false;
        }
        final WDTWeatherDataDaily other = (WDTWeatherDataDaily) o;

        return (summary_date == null ? other.summary_date == null : summary_date.equals(other.summary_date))
                && (icon_code == null ? other.icon_code == null : icon_code.equals(other.icon_code))
                && max_temp == other.max_temp
                && min_temp == other.min_temp
                && pop == other.pop;
    }
}
