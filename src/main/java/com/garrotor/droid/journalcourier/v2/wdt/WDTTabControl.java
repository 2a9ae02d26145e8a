/*
 * Provides a row of radio buttons that switch between radar, daily and hourly views and keeps the
 * current choice as a string. Each constructor first reads the isTablet attribute, because that
 * flag picks which of two layouts is inflated, then finds the radio group and attaches a change
 * listener. Checks made by the user or by setSelectedTab both pass through that listener, which
 * updates selectedTab and forwards the tab name to the optional WDTTabControlEvents listener.
 */
package com.garrotor.droid.journalcourier.v2.wdt;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.garrotor.droid.journalcourier.R;

/**
 * Tab control for the WDT components.
 */

public class WDTTabControl extends LinearLayout {

    private static final boolean DEFAULT_IS_TABLET = false;

    private boolean isTablet;
    /**
     * Starts as radar before anything is checked; the change listener and setSelectedTab keep it
     * in step with the radio group afterwards.
     */
    private String selectedTab = "radar";
    private RadioGroup radioGroup;

    private WDTTabControlEvents eventListener;

    public WDTTabControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadStateFromAttrs(attrs);
        initialize(context);
    }

    public WDTTabControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadStateFromAttrs(attrs);
        initialize(context);
    }

    public WDTTabControl(Context context) {
        super(context);
        loadStateFromAttrs(null);
        initialize(context);
    }

    private void initialize(Context context) {

        if (isTablet) {
            inflate(context, R.layout.wdt_control_tab_buttons_small, this);
        } else {
            inflate(context, R.layout.wdt_control_tab_buttons, this);
        }

        radioGroup = (RadioGroup) this.findViewById(R.id.radioGroupWDTControl);
        setListenerActions();
    }

    /**
     * Without attributes the control is treated as a phone; otherwise index 0 of the WDTTabControl
     * styleable supplies the flag, and the TypedArray is recycled in finally even if reading
     * fails.
     */
    private void loadStateFromAttrs(AttributeSet attrs) {
        if (attrs == null) {
            isTablet = DEFAULT_IS_TABLET;
        } else {
            TypedArray mAttributes = null;
            try {
                mAttributes = getContext().obtainStyledAttributes(attrs, R.styleable.WDTTabControl);
                isTablet = mAttributes.getBoolean(0, DEFAULT_IS_TABLET);
            } finally {
                if (mAttributes != null) {
                    mAttributes.recycle();
                }
            }
        }
    }

    /**
     * Set the general listener for WDT Tab control
     *
     * @param eventListener listener to set to the component
     */
    public void setEventListener(WDTTabControlEvents eventListener) {
        this.eventListener = eventListener;
    }

    /**
     * Set event listener to null.
     */
    public void recycleEventListener() {
        this.eventListener = null;
    }

    /**
     * Get the current selected tab.
     *
     * @return the selected tab inside this component.
     */
    public String getSelectedTab() {
        return selectedTab;
    }

    /**
     * Set the selected tab manually. This will trigger the onCheckChanged event listener
     *
     * @param selectedTab the tab to be selected
     */
    public void setSelectedTab(String selectedTab) {
        // Strings other than the three names leave both the field and the checked button
        // unchanged.
        switch (selectedTab) {
            case "daily":
                this.selectedTab = selectedTab;
                // check fires the change listener, which sets selectedTab again and notifies
                // eventListener; RadioGroup does not fire it when the id is already checked.
                radioGroup.check(R.id.radioButtonDaily);
                break;

            case "hourly":
                this.selectedTab = selectedTab;
                radioGroup.check(R.id.radioButtonHourly);
                break;

            case "radar":
                // On a tablet a radar request is turned into daily, so getSelectedTab then returns
                // daily.
                if (!isTablet) {
                    this.selectedTab = selectedTab;
                    radioGroup.check(R.id.radioButtonRadar);
                } else {
                    this.selectedTab = "daily";
                    radioGroup.check(R.id.radioButtonDaily);
                }
                break;
        }
        // Replaces the listener installed at construction with an equivalent new one.
        setListenerActions();
    }

    private void setListenerActions() {
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Ids other than the three buttons are ignored and leave selectedTab as it was.
                switch (checkedId) {
                    case R.id.radioButtonRadar:
                        selectedTab = "radar";
                        if (eventListener != null) {
                            eventListener.onTabEvent("radar");
                        }
                        break;
                    case R.id.radioButtonDaily:
                        selectedTab = "daily";
                        if (eventListener != null) {
                            eventListener.onTabEvent("daily");
                        }
                        break;
                    case R.id.radioButtonHourly:
                        selectedTab = "hourly";
                        if (eventListener != null) {
                            eventListener.onTabEvent("hourly");
                        }
                        break;
                }
            }
        });
    }

    /* Listener interface */
    public interface WDTTabControlEvents {
        void onTabEvent(String tabName);
    }

}
