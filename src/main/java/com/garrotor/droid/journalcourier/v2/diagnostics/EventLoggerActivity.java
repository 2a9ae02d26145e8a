/*
 * Shows the event log file as a filterable list, reading it from its last line backwards and
 * loading it a page at a time. onVCreate wires up the views, restores the context and level
 * filters from shared preferences and starts the first ReadFileTask. Each task reads the file
 * under the logger's read lock and parses lines into LogInfo rows. It keeps the rows that pass
 * both filters, up to the current list size plus PAGE_COUNT, and adds a progress marker row if
 * more matches remain. When the adapter binds that marker it starts another read, which loads the
 * next page; the filters are saved again in onVDestroy.
 */
package com.garrotor.droid.journalcourier.v2.diagnostics;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garrotor.advert.internal.Logger;
import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.common.EventLogger;
import org.apache.commons.io.input.ReversedLinesFileReader;
import com.garrotor.droid.journalcourier.v2.VerveApplication;
import com.garrotor.droid.journalcourier.v2.VerveFragmentActivity;

import java.io.IOException;
import java.util.ArrayList;

public class EventLoggerActivity extends VerveFragmentActivity {
    /**
     * Number of extra matching rows a read may collect beyond the rows already listed.
     */
    private static final int PAGE_COUNT = 100;
    /**
     * Shared preferences file that holds the two stored filters under the keys below.
     */
    private static final String SETTINGS = "EventLoggerActivity.Settings";
    private static final String CONTEXT_FILTER = "EventLoggerActivity.ContextFilter";
    private static final String LEVEL_FILTER = "EventLoggerActivity.LevelFilter";

    /**
     * Arguments to handleFilter that pick which filter dialog is built.
     */
    private static final int HANDLE_CONTEXT_FILTER = 0;
    private static final int HANDLE_LEVEL_FILTER = 1;

    private EventLogger eventLogger;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LogsAdapter adapter;
    private ReadFileTask readTask;
    /**
     * Rows bound by LogsAdapter. onPostExecute replaces the whole list, and the list may end with
     * a progress marker row.
     */
    private final ArrayList<LogInfo> logInfos = new ArrayList<>();
    private TextView titleText;
    private TextView contextTextView;
    private TextView levelTextView;
    /**
     * Holds either contextStr, meaning no context filter, or a category name that rows must match.
     */
    private String currentContextFilter;
    private String currentLevelFilter;
    /**
     * Label text that also acts as the "no filter" value for the context filter; levelStr plays
     * the same role for the level filter.
     */
    private String contextStr;
    private String levelStr;

    @Override
    protected void onVCreate(Bundle savedInstanceState) {
        super.onVCreate(savedInstanceState);
        setContentView(R.layout.event_logger_activity);
        eventLogger = VerveApplication.getInstance().getEventLogger();
        contextStr = getString(R.string.diagnostics_event_logs_context);
        levelStr = getString(R.string.diagnostics_event_logs_level);

        // Show the title with the current log count
        titleText = (TextView) findViewById(R.id.textLeft);
        // logInfos is still empty here, so the title shows a count of 0 until onPostExecute sets
        // it again.
        titleText.setText(getSubtitleString());

        // Register listener for context filter
        contextTextView = (TextView) findViewById(R.id.contextTextView);
        contextTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleFilter(HANDLE_CONTEXT_FILTER);
            }
        });

        // Register listener for level filter
        levelTextView = (TextView) findViewById(R.id.levelTextView);
        levelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleFilter(HANDLE_LEVEL_FILTER);
            }
        });

        ImageButton buttonBack = (ImageButton) findViewById(R.id.button_back);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Register pull down listener
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeToRefresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull-down read uses maxReadLine -1, so the list shrinks back to the first page
                // (up to 99 rows) however far it was scrolled.
                updateFromFile(true);
            }
        });

        // Initialize list
        adapter = new LogsAdapter();
        RecyclerView logsRecycler = (RecyclerView) findViewById(R.id.logsRecycler);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        logsRecycler.setLayoutManager(layoutManager);
        logsRecycler.setAdapter(adapter);

        currentContextFilter = getStoredContextFilter();
        updateContextText();
        currentLevelFilter = getStoredLevelFilter();
        updateLevelText();
        // Shows the spinner until the first read's onPostExecute turns it off.
        swipeRefreshLayout.setRefreshing(true);
        updateFromFile(false);
    }

    private synchronized String getSubtitleString() {
        return String.format("%s (%d)", getString(R.string.diagnostics_event_logs), logInfos.size());
    }

    /**
     * Builds a one-choice dialog for the chosen filter and, on selection, stores the new value,
     * updates its label and reloads from the first page.
     */
    private void handleFilter(int filter) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        final boolean isContextFilter = filter == HANDLE_CONTEXT_FILTER;
        final CharSequence[] items = isContextFilter ? getContextItems() : getLogLevelItems();

        builder
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The "no filter" entry is found by comparing its text, and it maps back
                        // to the contextStr or levelStr value that canAdd treats as no filter.
                        boolean isNoFilter = getString(R.string.diagnostics_event_logs_no_filter).equals(items[which]);
                        if (isContextFilter) {
                            if (isNoFilter) {
                                currentContextFilter = contextStr;
                            } else {
                                currentContextFilter = items[which].toString();
                            }
                            updateContextText();
                        } else {
                            if (isNoFilter) {
                                currentLevelFilter = levelStr;
                            } else {
                                currentLevelFilter = items[which].toString();
                            }
                            updateLevelText();
                        }
                        swipeRefreshLayout.setRefreshing(true);
                        // Emptying the list before reading makes the new task's maxReadLine -1, so
                        // the new filter starts at the first page; notifying at once stops the
                        // recycler from binding positions that were removed.
                        logInfos.clear();
                        adapter.notifyDataSetChanged();
                        updateFromFile(false);
                    }
                })
                .setTitle(isContextFilter ? R.string.diagnostics_event_logs_filter_context : R.string.diagnostics_event_logs_filter_level)
                .show();
    }

    /**
     * Collects the rows into its own result list in the background; logInfos is replaced only on
     * the main thread in onPostExecute.
     */
    private class ReadFileTask extends AsyncTask<Void, Void, Void> {

        private boolean isPullDown;
        private int maxReadLine;
        private final ArrayList<LogInfo> result = new ArrayList<>();

        public ReadFileTask(boolean isPullDown) {
            this.isPullDown = isPullDown;
            // Limit trace: a list of 100 rows (99 entries plus the marker) gives maxReadLine 99,
            // so up to 198 matches are kept; an empty list or a pull-down gives -1, so up to 99.
            this.maxReadLine = isPullDown ? -1 : logInfos.size() - 1;
        }

        /**
         * Splits into at most five fields (time;level;category;method;description), so the
         * description may itself contain semicolons. With fewer fields, the fields of the returned
         * LogInfo stay null.
         */
        private LogInfo parseLog(String line) {
            LogInfo logInfo = new LogInfo();
            String[] arr = line.split(";", 5);
            if (arr.length != 5) {
                Logger.logWarning("Invalid Log File");
            } else {
                logInfo.logLevel = arr[1];
                String icon = getUnicodeIcon(logInfo.logLevel);
                // The time text is prefixed with an icon that depends on the level.
                logInfo.time = String.format("%s %s", icon, arr[0]);
                logInfo.category = arr[2];
                logInfo.methodInfo = arr[3];
                logInfo.description = arr[4];
            }
            return logInfo;
        }

        /**
         * A row passes when each filter either holds its "no filter" value or equals the row's
         * category or level exactly.
         */
        private boolean canAdd(LogInfo logInfo) {
            return (contextStr.equals(currentContextFilter) || currentContextFilter.equals(logInfo.category)) &&
                    (levelStr.equals(currentLevelFilter) || currentLevelFilter.equals(logInfo.logLevel));
        }

        @Override
        protected Void doInBackground(Void... params) {
            ReversedLinesFileReader fileReader = null;
            // The lock is taken before the try, so the unlock in finally runs only after the lock
            // was acquired; it is held for the whole read.
            eventLogger.getFileLock().readLock().lock();
            try {
                // ReversedLinesFileReader returns the file's lines from last to first, with a
                // 4096-byte block size and UTF-8 decoding.
                fileReader = new ReversedLinesFileReader(eventLogger.getLogFile(), 4096, "UTF-8");
                boolean needProgressRow = false;
                int index = 0;
                String line;
                while ((line = fileReader.readLine()) != null) {
                    // Checked once per line so that the cancel(true) in onVDestroy stops the loop
                    // early; the finally block still closes the reader and unlocks.
                    if (isCancelled()) {
                        return null;
                    }
                    LogInfo info = parseLog(line);
                    if (canAdd(info)) {
                        // index counts only rows that passed the filters, so rejected lines do not
                        // use up the page.
                        if (index < maxReadLine + PAGE_COUNT) {
                            synchronized (logInfos) {
                                result.add(info);
                                index++;
                            }
                        } else {
                            // Finding one more match than the limit allows shows that more rows
                            // exist, so reading stops and a marker row is added.
                            needProgressRow = true;
                            break;
                        }
                    }
                }
                if (needProgressRow) {
                    LogInfo progressInfo = new LogInfo();
                    progressInfo.isLazyProgress = true;
                    result.add(progressInfo);
                }
            } catch (Exception ex) {
                Logger.logDebug(String.format("ReadFileTask - failed: %s", ex.getMessage()));
            } finally {
                if (fileReader != null) {
                    try {
                        fileReader.close();
                    } catch (IOException ex) {
                        Logger.logDebug("ReadFileTask - Cannot close file reader");
                    }
                }
                eventLogger.getFileLock().readLock().unlock();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            swipeRefreshLayout.setRefreshing(false);
            // Each read starts again from the file's last line, so result already holds the
            // earlier pages; replacing rather than appending avoids duplicates.
            logInfos.clear();
            logInfos.addAll(result);
            adapter.notifyDataSetChanged();
            titleText.setText(getSubtitleString());
        }
    }

    @Override
    protected void onVDestroy() {
        super.onVDestroy();
        // Saving here lets getStoredContextFilter and getStoredLevelFilter restore the same
        // filters the next time the activity is created.
        storeContextFilter();
        storeLevelFilter();
        if (readTask != null) {
            readTask.cancel(true);
        }
    }

    /**
     * Maps the seven known category names to their color resources; any other name, including
     * "Other", uses event_logger_other.
     */
    private int getCategoryColor(String category) {
        int color;
        switch (category) {
            case "Content":
                color = R.color.event_logger_content;
                break;
            case "Push":
                color = R.color.event_logger_push;
                break;
            case "Weather":
                color = R.color.event_logger_weather;
                break;
            case "Paywall":
                color = R.color.event_logger_paywall;
                break;
            case "Configuration":
                color = R.color.event_logger_configuration;
                break;
            case "Analytics":
                color = R.color.event_logger_analytics;
                break;
            case "Ads":
                color = R.color.event_logger_ada;
                break;
            default:
                color = R.color.event_logger_other;
        }
        return getResources().getColor(color);
    }

    private String getStoredContextFilter() {
        SharedPreferences settings = getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
        return settings.getString(CONTEXT_FILTER, contextStr);
    }

    private void storeContextFilter() {
        SharedPreferences settings = getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
        settings.edit().putString(CONTEXT_FILTER, currentContextFilter).apply();
    }

    private String getStoredLevelFilter() {
        SharedPreferences settings = getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
        return settings.getString(LEVEL_FILTER, levelStr);
    }

    private void storeLevelFilter() {
        SharedPreferences settings = getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
        settings.edit().putString(LEVEL_FILTER, currentLevelFilter).apply();
    }

    private String getUnicodeIcon(String logLevel) {
        // Default icon for any level other than "Warning" or "Error", including a null level.
        String icon = "\uD83D\uDCAC";
        if ("Warning".equals(logLevel)) {
            icon = "\u261D\uFE0F";
        } else if ("Error".equals(logLevel)) {
            icon = "\u203C\uFE0F";
        }
        return icon;
    }

    /**
     * With no active context filter, only the category names are offered. Otherwise the active
     * category is left out and a "no filter" entry is appended, so the same value cannot be picked
     * twice.
     */
    private CharSequence[] getContextItems() {
        CharSequence[] items = {
                "Content", "Push", "Weather", "Paywall", "Configuration", "Analytics", "Ads", "Other"
        };
        if (!contextStr.equals(currentContextFilter)) {
            ArrayList<CharSequence> finalItems = new ArrayList<>();
            for (CharSequence item : items) {
                if (!currentContextFilter.equals(item)) {
                    finalItems.add(item);
                }
            }
            finalItems.add(getString(R.string.diagnostics_event_logs_no_filter));
            items = finalItems.toArray(new CharSequence[]{});
        }
        return items;
    }

    /**
     * Works like getContextItems, using the three level names and the level filter.
     */
    private CharSequence[] getLogLevelItems() {
        CharSequence[] items = {
                "Debug", "Warning", "Error"
        };
        if (!levelStr.equals(currentLevelFilter)) {
            ArrayList<CharSequence> finalItems = new ArrayList<>();
            for (CharSequence item : items) {
                if (!currentLevelFilter.equals(item)) {
                    finalItems.add(item);
                }
            }
            finalItems.add(getString(R.string.diagnostics_event_logs_no_filter));
            items = finalItems.toArray(new CharSequence[]{});
        }
        return items;
    }

    private void updateContextText() {
        contextTextView.setText(currentContextFilter);
    }

    private void updateLevelText() {
        levelTextView.setText(currentLevelFilter);
    }

    /**
     * readTask always holds the latest task, so onVDestroy cancels only that one. A non-pull-down
     * read sizes its page from logInfos at the moment it is created.
     */
    private synchronized void updateFromFile(boolean isPullDown) {
        readTask = new ReadFileTask(isPullDown);
        readTask.execute();
    }

    /**
     * Used for both item layouts. initView is called only for normal rows, so the progress layout
     * never needs these views.
     */
    class LogViewHolder extends RecyclerView.ViewHolder {
        private TextView time, method, category, description;

        public LogViewHolder(View itemView) {
            super(itemView);
            time = (TextView) itemView.findViewById(R.id.logTime);
            method = (TextView) itemView.findViewById(R.id.methodInfo);
            category = (TextView) itemView.findViewById(R.id.category);
            description = (TextView) itemView.findViewById(R.id.description);
        }

        void initView(LogInfo info) {
            this.time.setText(info.time);
            this.method.setText(info.methodInfo);
            this.category.setText(info.category);
            this.category.setTextColor(getCategoryColor(info.category));
            this.description.setText(info.description);
        }
    }

    private class LogsAdapter extends RecyclerView.Adapter<LogViewHolder> {

        private static final int TYPE_NORMAL = 0, TYPE_LOADING = 1;

        @Override
        public LogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // TYPE_LOADING rows inflate the progress layout, and all others inflate the normal
            // item layout.
            int layout = viewType == TYPE_NORMAL ? R.layout.event_log_item : R.layout.event_log_progress;
            return new LogViewHolder(LayoutInflater.from(EventLoggerActivity.this).inflate(layout, parent, false));
        }

        @Override
        public synchronized void onBindViewHolder(LogViewHolder holder, int position) {
            final LogInfo logInfo = logInfos.get(position);

            if (!logInfo.isLazyProgress) {
                holder.initView(logInfo);
            } else {
                // Binding the marker row starts the read of the next page. Its result replaces the
                // list, and the marker then either moves to the new end or disappears when no more
                // rows match.
                updateFromFile(false);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Marker rows get their own view type, so a recycled normal holder is never reused for
            // the progress layout.
            return logInfos.get(position).isLazyProgress ? TYPE_LOADING : TYPE_NORMAL;
        }

        @Override
        public synchronized int getItemCount() {
            return logInfos.size();
        }
    }

    /**
     * Either a parsed log row or, when isLazyProgress is true, a marker whose string fields stay
     * null.
     */
    private class LogInfo {
        String time;
        String logLevel;
        String category;
        String methodInfo;
        String description;
        boolean isLazyProgress;
    }
}
