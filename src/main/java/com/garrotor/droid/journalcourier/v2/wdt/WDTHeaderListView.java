/*
 * Shows a weather forecast as a vertical RecyclerView list, either daily rows alone or hourly rows
 * mixed with daily rows, with an optional pinned day header above the list. setAdapter must run
 * before setDailyItems or setHourlyItems, since both fetch the adapter from the RecyclerView. In
 * header mode setItems merges the two lists and records where each day's section starts. A scroll
 * listener then starts an AsyncTask that works out which day covers the top visible row, and
 * rebinds the header with it. The unit mode, UTC offset and header flag are fields of the view
 * that the inner adapter reads while binding.
 */
package com.garrotor.droid.journalcourier.v2.wdt;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.common.EventLogger;
import com.garrotor.droid.journalcourier.managers.SettingsManager;
import com.garrotor.droid.journalcourier.v2.VerveApplication;
import com.garrotor.droid.journalcourier.v2.VerveUtils;
import com.garrotor.droid.journalcourier.v2.wdt.helpers.AnimationHelper;
import com.garrotor.droid.journalcourier.v2.wdt.helpers.WDTUnitConvertBuilder;
import com.garrotor.droid.journalcourier.v2.wdt.model.WDTWeatherData;
import com.garrotor.droid.journalcourier.v2.wdt.model.WDTWeatherDataDaily;
import com.garrotor.droid.journalcourier.v2.wdt.model.WDTWeatherDataHourly;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class WDTHeaderListView extends LinearLayout {

    private static final String SPACE = " ";

    private static final String GMT = "gmt";

    /**
     * Pattern of the daily summary dates; both getTimeMilliseconds and formatDailyForecastDate
     * parse with it.
     */
    private static final String DATE_FORMAT = "MM/dd/yyyy";
    private static final String DATE_FORMAT_DAILY = "EEEE";
    private static final String DATE_FORMAT_DAILY_IN_HOURLY = "EEE";
    /**
     * Turns the hour-based utc_offset into a raw zone offset, e.g. an offset of 5.5 gives
     * 19,800,000 ms.
     */
    private static final long HOUR_MILLISECONDS = 3600000;
    /**
     * One minute of slack when setItems compares a day's start with an hourly epoch.
     */
    private static final long MINUTE_MILLISECONDS = 60000;

    private EventLogger eventLogger;
    /**
     * Full English weekday name for daily rows without the header; the short form below is used in
     * header mode.
     */
    private SimpleDateFormat prognosisDateFormat = new SimpleDateFormat(DATE_FORMAT_DAILY, Locale.ENGLISH);
    private SimpleDateFormat prognosisDateFormatShort = new SimpleDateFormat(DATE_FORMAT_DAILY_IN_HOURLY, Locale.ENGLISH);

    /**
     * Unit mode from settings, passed to every temperature and speed conversion;
     * refreshDegreesMode reads it again.
     */
    private int degreesMode;
    private HeaderListViewAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Pinned header, built from the view's own layout rather than by the adapter, and kept GONE
     * until setAdapter enables it.
     */
    private DailyItem headerItem;
    /**
     * Offset from UTC in hours, possibly fractional, used when daily dates are parsed into
     * milliseconds.
     */
    private double utc_offset = 0.0;
    /**
     * Chooses the daily row layout, whether hourly data is merged in, and whether rows get a click
     * listener or the translucent background.
     */
    private boolean isHeaderEnabled = false;

    public WDTHeaderListView(Context context) {
        super(context);
        init();
    }

    public WDTHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WDTHeaderListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        eventLogger = VerveApplication.getInstance().getEventLogger();
        degreesMode = SettingsManager.getInstance().getWDTWeatherUnitsMode();
        // Inflated with a null parent, so the XML root's layout params are dropped; addView below
        // gives it MATCH_PARENT params instead.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.wdt_header_listview_layout, null);
        recyclerView = (RecyclerView)view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setHasFixedSize(true);
        // The header reuses DailyItem's lookups on the layout's rootView, so that view must hold
        // the same text and image ids as a daily row.
        headerItem = new DailyItem(view.findViewById(R.id.rootView));
        headerItem.itemView.setBackgroundColor(getResources().getColor(R.color.appv2_wdt_translucent_white));
        headerItem.itemView.setVisibility(GONE);
        addView(view, new RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Passing null hourly data makes setItems copy the daily list straight into the rows;
     * getAdapter returns null until setAdapter has set one.
     */
    public void setDailyItems(List<WDTWeatherDataDaily> dailyItems) {
        HeaderListViewAdapter adapter = (HeaderListViewAdapter)recyclerView.getAdapter();
        adapter.setItems(null, dailyItems);
    }

    /**
     * Hourly rows appear only when the header is enabled and dailyItems is non-null; otherwise
     * setItems leaves the row list empty.
     */
    public void setHourlyItems(List<WDTWeatherDataHourly> hourlyItems, List<WDTWeatherDataDaily> dailyItems) {
        HeaderListViewAdapter adapter = (HeaderListViewAdapter)recyclerView.getAdapter();
        adapter.setItems(hourlyItems,dailyItems);
    }

    /**
     * Rows are rebound only when the stored setting has changed; onBindViewHolder then reads the
     * new degreesMode.
     */
    public void refreshDegreesMode() {
        int degreesModeTemp = SettingsManager.getInstance().getWDTWeatherUnitsMode();
        if(degreesModeTemp != degreesMode) {
            degreesMode = degreesModeTemp;
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Creates a fresh adapter on each call; the scroll listener reads the adapter field, so it
     * always works on the adapter set last.
     */
    public void setAdapter(boolean isHeaderEnabled, double utc_offset){
        this.isHeaderEnabled = isHeaderEnabled;
        adapter = new HeaderListViewAdapter();
        this.utc_offset = utc_offset;
        recyclerView.setAdapter(adapter);
        if(isHeaderEnabled) {
            headerItem.itemView.setVisibility(VISIBLE);
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

                // Starts at -100 so the first scroll event differs from any real position and
                // updates the header.
                int previousPosition = -100;

                @Override public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    int pos = ((LinearLayoutManager)recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                    if (previousPosition != pos) {
                        // Scrolling down passes the row just above the first visible one, so the
                        // header changes day only after that day's row leaves the top. With
                        // positions [0,3], first visible 3 gives 2 and keeps day 0, and first
                        // visible 4 gives 3 and switches. Scrolling up passes the first visible
                        // row itself.
                        if(previousPosition < pos){
                            adapter.execute(pos - 1, headerItem, false);
                        }else{
                            adapter.execute(pos, headerItem, true);
                        }
                        previousPosition = pos;
                    }
                }
            });
        }else{
            headerItem.itemView.setVisibility(GONE);
        }
    }

    /**
     * Parses an MM/dd/yyyy date as midnight in a GMT-based zone shifted by utc_offset hours, e.g.
     * -5.0 sets a raw offset of -18,000,000 ms; returns 0 when parsing fails.
     */
    private long getTimeMilliseconds(String dateString){
        Date dd = null;
        long time = 0;
        try {
            // TimeZone.getTimeZone falls back to GMT for IDs it does not know, so the zone starts
            // at GMT and the raw offset below defines it.
            TimeZone timeZone = TimeZone.getTimeZone(GMT);
            timeZone.setRawOffset((int) (utc_offset * HOUR_MILLISECONDS));
            SimpleDateFormat sd = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);
            sd.setTimeZone(timeZone);
            dd = sd.parse(dateString);
            time = dd.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return time;
    }

    /**
     * Keeps rows as plain Objects and types each by its runtime class. lookup maps a row index to
     * the day whose section starts there, and positions holds those indices in ascending order.
     */
    private class HeaderListViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

        private static final int VIEW_TYPE_UNKNOWN = -1;
        private static final int VIEW_TYPE_DAILY = 0;
        private static final int VIEW_TYPE_HOURLY = 1;

        /**
         * Section start whose day the header last received; getLookupItem returns null while it
         * stays the same, so the header is not rebound needlessly.
         */
        private int previousHeader = -1;

        HashMap<Integer, WDTWeatherDataDaily> lookup;
        List<Integer> positions;
        List<Object> itemList;

        /**
         * Adapter position of the row whose icon is enlarged, -1 for none; lastImageView is that
         * icon, so a click on another row can shrink it first.
         */
        private int selectedPosition = -1;
        private ImageView lastImageView = null;

        /**
         * Daily rows use a separate layout in header mode; both daily layouts must hold the ids
         * DailyItem looks up.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v;
            RecyclerView.ViewHolder vh = null;
            switch (viewType){
                case VIEW_TYPE_DAILY:
                    if(isHeaderEnabled){
                        v = LayoutInflater.from(parent.getContext()).inflate(R.layout.wdt_forecast_day_in_hour, parent, false);
                    }else{
                        v = LayoutInflater.from(parent.getContext()).inflate(R.layout.wdt_forecast_day, parent, false);
                    }
                    vh = new DailyItem(v);
                    break;
                case VIEW_TYPE_HOURLY:
                    v = LayoutInflater.from(parent.getContext()).inflate(R.layout.wdt_forecast_hour, parent, false);
                    vh = new HourlyItem(v);
                    break;
            }
            return vh;
        }

        /**
         * The casts rely on getItemViewType, so a row's view type and the object at its position
         * must agree.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            switch (holder.getItemViewType()){
                case VIEW_TYPE_DAILY:
                    WDTWeatherDataDaily daily = (WDTWeatherDataDaily)itemList.get(position);
                    DailyItem dailyHolder = (DailyItem)holder;
                    setDailyData(dailyHolder, daily);
                    break;
                case VIEW_TYPE_HOURLY:
                    WDTWeatherDataHourly hourly = (WDTWeatherDataHourly)itemList.get(position);
                    HourlyItem hourlyHolder = (HourlyItem)holder;
                    setHourlyData(hourlyHolder, hourly);
                    break;
            }
        }

        /**
         * Rebuilds all rows. In header mode it walks the hourly list once, and when the next
         * unplaced day starts, less one minute, before the current hour's epoch, that day opens a
         * section. The first day goes to the pinned header and index 0 with no row of its own;
         * each later day becomes a row placed just before that hour, and days left after the last
         * hour are appended. Example: hours h0..h5 and a day d1 that starts just before h3 give
         * rows h0,h1,h2,d1,h3,h4,h5, positions [0,3] and lookup {0:d0, 3:d1}.
         */
        public void setItems(List<WDTWeatherDataHourly> hourlyList, List<WDTWeatherDataDaily> dailyList){
            positions = new ArrayList<>();
            itemList = new ArrayList<>();
            lookup = null;
            if(hourlyList == null){
                itemList.addAll(dailyList);
            }else{
                if(isHeaderEnabled){
                    if(dailyList != null) {
                        lookup = new HashMap<>();
                        int x = 0;
                        int y = 0;
                        int size = dailyList.size();
                        long time = 0;
                        while (y < hourlyList.size()) {
                            if (x < size) {
                                time = getTimeMilliseconds(dailyList.get(x).getSummary_date());
                                // Epochs are in seconds, hence the factor of 1000; at most one day
                                // is placed per hour, so two days starting before the same hour
                                // land before that hour and the next.
                                if (time - MINUTE_MILLISECONDS < ((hourlyList.get(y).getEpochUTC() * 1000))) {
                                    // Index 0 is recorded for the first day even though no row
                                    // holds it, so scrolling back to the top brings it back into
                                    // the header.
                                    if (x == 0) {
                                        lookup.put(0, dailyList.get(0));
                                        setDailyData(headerItem, dailyList.get(0));
                                        positions.add(0);
                                        itemList.add(hourlyList.get(y));
                                    } else {
                                        itemList.add(dailyList.get(x));
                                        lookup.put(itemList.size() - 1, dailyList.get(x));
                                        positions.add(itemList.size() - 1);
                                        itemList.add(hourlyList.get(y));
                                    }
                                    x++;
                                } else {
                                    itemList.add(hourlyList.get(y));
                                }
                            } else {
                                itemList.add(hourlyList.get(y));
                            }
                            y++;
                        }
                        // Trailing days become plain rows, and their indices are still recorded as
                        // section starts so the header can follow them.
                        for (; x < dailyList.size(); x++) {
                            itemList.add(dailyList.get(x));
                            lookup.put(itemList.size() - 1, dailyList.get(x));
                            positions.add(itemList.size() - 1);
                        }
                    }
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Finds the section holding position from the ascending starts, comparing strictly, so an
         * index that is itself a start gives -1. Down with [0,3,8]: 5 gives 3 and 9 gives 8. Up: 5
         * gives 3 and 2 gives 0. With fewer than two starts the up loop never runs and -1 is
         * returned.
         */
        private synchronized int getRange(int position, boolean up){
            if(!up) {
                for (int x = 0; x < positions.size(); x++) {
                    if (x == positions.size() - 1) {
                        if (position > positions.get(x)) {
                            return positions.get(x);
                        }
                    } else {
                        if (position > positions.get(x) && position < positions.get(x + 1)) {
                            return positions.get(x);
                        }
                    }
                }
            }else{
                for(int x = positions.size() - 1; x > 0; x--){
                    if (x == 1) {
                        if (position < positions.get(1)) {
                            return positions.get(0);
                        }
                    } else {
                        if (position < positions.get(x) && position > positions.get(x - 1)) {
                            return positions.get(x - 1);
                        }
                    }
                }
            }
            return -1;
        }

        @Override
        public int getItemViewType(int position) {
            return itemList.get(position) instanceof WDTWeatherDataDaily ? VIEW_TYPE_DAILY : itemList.get(position) instanceof WDTWeatherDataHourly ? VIEW_TYPE_HOURLY : VIEW_TYPE_UNKNOWN;
        }

        @Override
        public int getItemCount() {
            // Zero until setItems first runs, since itemList starts null.
            return itemList != null ? itemList.size() : 0;
        }

        public Object getItem(int position){
            return itemList != null ? itemList.get(position) : null;
        }

        /**
         * Returns the day to show in the header, or null to keep the current one. A section start
         * that is not already shown is used directly; otherwise the section from getRange is used
         * if it differs from the last. A -1 from getRange is stored, and since no lookup key is
         * negative it yields null. Synchronized on the adapter because it runs on the AsyncTask
         * thread, while setDailyData runs on the main thread.
         */
        public synchronized WDTWeatherDataDaily getLookupItem(int topPosition, boolean up){
            if(lookup != null && positions != null) {
                if(previousHeader != topPosition) {
                    if (lookup.containsKey(topPosition)) {
                        previousHeader = topPosition;
                        return lookup.get(topPosition);
                    }
                }

                int lookUp = getRange(topPosition, up);
                if(lookUp != previousHeader){
                    previousHeader = lookUp;
                    return lookup.get(lookUp);
                }
            }
            return null;
        }

        /**
         * AsyncTask requires execute on the main thread, which holds here since onScrolled calls
         * it.
         */
        public void execute(int pos, DailyItem header, boolean up){
            AdapterTask task = new AdapterTask(pos, header, up);
            task.execute();
        }

        public class AdapterTask extends AsyncTask<Void, Void, WDTWeatherDataDaily> {

            private int position;
            /**
             * Held weakly so a pending task does not keep the header alive; onPostExecute skips
             * the update once it has been collected.
             */
            private WeakReference<DailyItem> holder;
            private boolean up;

            public AdapterTask(int position, DailyItem holder, boolean up){
                this.position = position;
                this.up = up;
                this.holder = new WeakReference<>(holder);
            }

            @Override
            protected WDTWeatherDataDaily doInBackground(Void... params) {
                // Runs off the main thread and only works out the day; all view changes wait for
                // onPostExecute.
                return getLookupItem(position, up);
            }

            @Override
            protected void onPostExecute(WDTWeatherDataDaily daily) {
                // A null day from getLookupItem still reaches setDailyData, which then changes
                // nothing.
                if(holder != null && holder.get() != null) {
                    setDailyData(holder.get(), daily);
                }
            }
        }

        /**
         * Fills a daily row or the pinned header, skipping each empty field, so a recycled view
         * keeps its earlier text there. Icon codes are parsed as integers; a non-numeric code is
         * printed and the icon is left as it was.
         */
        public synchronized void setDailyData(DailyItem holder, WDTWeatherDataDaily daily){
            if(daily != null){
                Context context = getContext();
                if(context != null) {
                    if (!WDTWeatherData.isEmpty(daily.getSummary_date())) {
                        holder.textViewPlaceTime.setText(formatDailyForecastDate(daily.getSummary_date()));
                    }

                    if (!WDTWeatherData.isEmpty(daily.getPop())) {
                        StringBuilder humidity = new StringBuilder();
                        humidity.append(daily.getPop());
                        humidity.append(getResources().getString(R.string.wdt_percent));
                        holder.textViewHumidity.setText(humidity.toString());
                    }

                    if (!WDTWeatherData.isEmpty(daily.getMax_temp())) {
                        holder.textViewTempHigh.setText(WDTUnitConvertBuilder.toDegrees(getContext(), daily.getMax_temp(), degreesMode));
                    }

                    if (!WDTWeatherData.isEmpty(daily.getMin_temp())) {
                        holder.textViewTempLow.setText(WDTUnitConvertBuilder.toDegrees(getContext(), daily.getMin_temp(), degreesMode));
                    }

                    if (!WDTWeatherData.isEmpty(daily.getIcon_code())) {
                        try {
                            final int imageResourceId = Integer.parseInt(daily.getIcon_code());
                            holder.imageViewIcon.setImageDrawable(VerveUtils.getDefaultWdtWeatherIcon(imageResourceId, getContext()));
                        } catch (NumberFormatException nfe) {
                            nfe.printStackTrace();
                        }
                    }
                }
                // In header mode both rows and header get the translucent background; otherwise
                // the row becomes clickable to enlarge its icon.
                if(isHeaderEnabled){
                    holder.itemView.setBackgroundColor(getResources().getColor(R.color.appv2_wdt_translucent_white));
                }else {
                    // Captured at bind time, so clicks compare against the position the row had
                    // when it was bound.
                    final int position = holder.getAdapterPosition();
                    holder.itemView.findViewById(R.id.rootView).setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            // Clicking the enlarged row shrinks it; with none enlarged, this row
                            // grows; otherwise the previous icon shrinks first, so at most one
                            // stays enlarged.
                            if (selectedPosition == position) {
                                AnimationHelper.applyShrinkAnimation(holder.imageViewIcon);
                                selectedPosition = -1;
                                lastImageView = null;
                            } else if (selectedPosition == -1) {
                                AnimationHelper.applyEnlargeAnimation(holder.imageViewIcon);
                                selectedPosition = position;
                                lastImageView = holder.imageViewIcon;
                            } else {
                                AnimationHelper.applyShrinkAnimation(lastImageView);
                                AnimationHelper.applyEnlargeAnimation(holder.imageViewIcon);
                                selectedPosition = position;
                                lastImageView = holder.imageViewIcon;
                            }
                        }
                    });
                }
            }
        }

        /**
         * Wind is shown only when both direction and speed exist, as the uppercased direction, a
         * space, then the speed converted with degreesMode.
         */
        public void setHourlyData(HourlyItem holder, WDTWeatherDataHourly hourly){
            if(hourly != null) {

                if (!WDTWeatherData.isEmpty(hourly.getShorttime())) {
                    holder.textViewPlaceTime.setText(hourly.getShorttime());
                }

                if (!WDTWeatherData.isEmpty(hourly.getWnd_dir()) && !WDTWeatherData.isEmpty(hourly.getWnd_spd())) {
                    StringBuilder windBuilder = new StringBuilder();
                    windBuilder.append(hourly.getWnd_dir().toUpperCase());
                    windBuilder.append(SPACE);
                    windBuilder.append(WDTUnitConvertBuilder.toSpeed(getContext(), hourly.getWnd_spd(), degreesMode));
                    holder.textViewWind.setText(windBuilder.toString());
                }

                if (!WDTWeatherData.isEmpty(hourly.getTemp())) {
                    holder.textViewTemp.setText(WDTUnitConvertBuilder.toDegrees(getContext(), hourly.getTemp(), degreesMode));
                }

                if (!WDTWeatherData.isEmpty(hourly.getIcon_code())) {
                    try {
                        final int imageResourceId = Integer.parseInt(hourly.getIcon_code());
                        holder.imageViewIcon.setImageDrawable(VerveUtils.getDefaultWdtWeatherIcon(imageResourceId, getContext()));
                    } catch (NumberFormatException nfe) {
                        nfe.printStackTrace();
                    }
                }
            }
        }

        /**
         * Parses in the device's default time zone. Today's date shows the localized today string,
         * any other day an English weekday, short in header mode and full otherwise. Returns an
         * empty string after logging when parsing fails.
         */
        private String formatDailyForecastDate(String date) {
            SimpleDateFormat inFormatter = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);
            String weatherDateFormatted = "";
            try {
                Date published = inFormatter.parse(date);
                if (DateUtils.isToday(published.getTime())) {
                    weatherDateFormatted = getContext().getString(R.string.today);
                } else if(isHeaderEnabled){
                    weatherDateFormatted = prognosisDateFormatShort.format(published);
                }else{
                    weatherDateFormatted = prognosisDateFormat.format(published);
                }
            } catch (ParseException e) {
                eventLogger.logDebugWeather("WDTForecastListFragment-formatDailyForecastDate", "Cannot format date!");
            }
            return weatherDateFormatted;
        }
    }

    /**
     * Serves both daily rows and the pinned header; findViewById leaves a field null for any id
     * its layout lacks.
     */
    private class DailyItem extends RecyclerView.ViewHolder{

        TextView textViewPlaceTime;
        TextView textViewHumidity;
        TextView textViewTempHigh;
        TextView textViewTempLow;
        ImageView imageViewIcon;

        public DailyItem(View itemView) {
            super(itemView);
            textViewPlaceTime = (TextView)itemView.findViewById(R.id.textViewWDTPlaceTime);
            textViewHumidity = (TextView)itemView.findViewById(R.id.textViewWDTHumidity);
            textViewTempHigh = (TextView)itemView.findViewById(R.id.textViewWDTTempHi);
            textViewTempLow = (TextView)itemView.findViewById(R.id.textViewWDTTempLo);
            imageViewIcon = (ImageView)itemView.findViewById(R.id.imageViewWDTIcon);
        }
    }

    /**
     * Holder for hourly rows; it shares the place-time and icon ids with DailyItem.
     */
    private class HourlyItem extends RecyclerView.ViewHolder{


        TextView textViewPlaceTime;
        TextView textViewWind;
        TextView textViewTemp;
        ImageView imageViewIcon;

        public HourlyItem(View itemView) {
            super(itemView);
            textViewPlaceTime = (TextView)itemView.findViewById(R.id.textViewWDTPlaceTime);
            textViewWind = (TextView)itemView.findViewById(R.id.textViewWDTWind);
            textViewTemp = (TextView)itemView.findViewById(R.id.textViewWDTTemp);
            imageViewIcon = (ImageView)itemView.findViewById(R.id.imageViewWDTIcon);
        }
    }
}
