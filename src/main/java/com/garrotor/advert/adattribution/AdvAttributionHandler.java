package com.garrotor.advert.adattribution;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.garrotor.advert.AdSdkLogger;
import com.garrotor.advert.beacon.BeaconService;
import com.garrotor.advert.beacon.BeaconWrapper;
import com.garrotor.advert.configuration.AdvAttributionConfig;
import com.garrotor.advert.internal.Utils;
import com.garrotor.advert.internal.WakeLockManager;
import com.garrotor.advert.permissions.PermissionHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Handles ad attribution: geofence and iBeacon region monitoring.
 */
final class AdvAttributionHandler {
	private static final short GEOFENCE_BATCH_SIZE = 100;

	private final Context context;
	private final boolean beaconSupported;

	private final List<GeofenceRegion> monitoredRegions = Collections
			.synchronizedList(new ArrayList<GeofenceRegion>());

	private boolean geofenceEnabled;
	private boolean ibeaconEnabled;

	private LocationProvider locationProvider;
	private BeaconWrapper beaconWrapper;

	private PendingIntent queryTaskIntent;
	private PendingIntent sortTaskIntent;
	private PendingIntent dispatchTaskIntent;
	private boolean finishing = false;

	private AdvAttributionConfig config;
	private boolean appInBackground;

	public AdvAttributionHandler(Context context, boolean geofenceEnabled, boolean ibeaconEnabled,
								 AdvAttributionConfig config, boolean inBackground) {
		this.context = context.getApplicationContext();
		appInBackground = inBackground;
		beaconSupported = BeaconWrapper.canCreate(context);

		this.config = config;

		boolean fineGeoEnabled = PermissionHelper.hasFINEPermission(context);
		boolean coarseGeoEnabled = PermissionHelper.hasCOARSEPermission(context);
		boolean geofencingReleased = Utils.getResBoolean(context, "verve_sdk_geofence_monitoring", true);
		boolean iBeaconReleased = Utils.getResBoolean(context, "verve_sdk_ibeacon_monitoring", true);

		this.geofenceEnabled = fineGeoEnabled && geofencingReleased && geofenceEnabled;

		this.ibeaconEnabled = (fineGeoEnabled || coarseGeoEnabled) && iBeaconReleased && ibeaconEnabled;

		SupportServiceUtils.dispatchEvents(this.context, GeofenceEvent.EventType.ENABLE, null, null, null);

		init();
	}

	private void init() {
		AdSdkLogger.logDebug("AdvAttributionHandler - init");

		locationProvider = new LocationProvider(context);
		locationProvider.start();

		initBeaconMonitoring();
	}

	/**
	 * Handles the given action.
	 * @param action Action to handle
	 * @param lockId WakeLock id
	 */
	public void handleAction(String action, int lockId) {
		if (finishing) {
			// ignore all actions while finishing
			AdSdkLogger.logDebug("Ad Attribution - " + action + " action ignored, isFinishing !");
		} else {
			if ("start_support_service".equals(action)) {
				// advert attribution is (re)enabled
				SupportServiceUtils.broadcastAction(context, "ADV_ATTRIBUTION_ENABLED");
				if (AdvAttributionSettings.isGeofenceCleanupRequired(context)) {
					SupportServiceUtils.removeAllGeofences(context, new SilentRegionRequestHandler(null, 0));
					AdvAttributionSettings.setGeofenceCleanupRequired(context, false);
				} else {
					refreshRegions(geofenceEnabled, ibeaconEnabled, lockId);
				}
			} else if ("geofence_query_request".equals(action)) {
				WakeLockManager.instance().addNewLockedTask(lockId);
				runQueryTask(lockId);
			} else if ("geofence_sort_request".equals(action)) {
				WakeLockManager.instance().addNewLockedTask(lockId);
				runSortTask(lockId);
			} else if ("geofence_dispatch_events_request".equals(action)) {
				WakeLockManager.instance().addNewLockedTask(lockId);
				runDispatchTask(lockId);
			}

			WakeLockManager.instance().releaseLock(lockId);
		}
	}

	private void refreshRegions(boolean geofences, boolean beacons, final int lockId) {
		if (geofences) {
			new RegionLoadTask(context, new RegionsListener() {
				@Override
				public void onRegionsLoaded(List<GeofenceRegion> geofences) {
					if (geofences != null && !geofences.isEmpty()) {
						SupportServiceUtils.addGeofences(context,
								SupportServiceUtils.toGeofences(geofences),
								new SilentRegionRequestHandler(geofences, lockId));
					} else {
						runQueryTask(0);
					}
				}
			}).execute();
		} else if (beacons) {
			runQueryTask(0);
		}
	}

	private void initBeaconMonitoring() {
		AdSdkLogger.logInfo("Ad Attribution - iBeacon handling: " + ibeaconEnabled);

		if (ibeaconEnabled) {
			if (beaconSupported) {
				beaconWrapper = new BeaconWrapper(context, appInBackground);
			} else {
				AdSdkLogger.logWarning("Ad Attribution - Device does not support Bluetooth LE. iBeacon monitoring will not work.");
				IBeaconEventHandler.reportDeviceNotSupported(context);
			}
		}
	}

	private void stopBeaconMonitoring() {
		if (beaconSupported) {
			if (beaconWrapper != null) {
				beaconWrapper.destroy(context);
				beaconWrapper = null;
			}
			final Intent intent = new Intent(context, BeaconService.class);
			context.stopService(intent);
		}
	}

	private void cancelScheduledTasks() {
		AdSdkLogger.logDebug("Ad Attribution - cancel tasks");

		ScheduleHelper.cancelEvent(context, queryTaskIntent);
		queryTaskIntent = null;
		ScheduleHelper.cancelEvent(context, sortTaskIntent);
		sortTaskIntent = null;
		ScheduleHelper.cancelEvent(context, dispatchTaskIntent);
		dispatchTaskIntent = null;
	}

	String[] getMonitoredRegionIds() {
		synchronized (monitoredRegions) {
			return SupportServiceUtils.toRegionIds(monitoredRegions);
		}
	}

	private void removeAllGeofences() {
		SupportServiceUtils.removeAllGeofences(context, new RegionRequestHandler());
	}

	private void updateRegions(final List<GeofenceRegion> regions, int taskId) {
		WakeLockManager.instance().addNewLockedTask(taskId);

		if (beaconWrapper != null) {
			beaconWrapper.addNewMonitoringRegions(context, BeaconService.convert(regions));
		}

		if (regions == null || regions.isEmpty()) {
			SupportServiceUtils.removeAllGeofences(context, new RegionRequestHandler(taskId));
		} else {
			final List<GeofenceRegion> regionsToAdd = new ArrayList<GeofenceRegion>();
			final List<GeofenceRegion> regionsToRemove = new ArrayList<GeofenceRegion>();

			synchronized (monitoredRegions) {
				// select all new regions
				for (GeofenceRegion region : regions) {
					if (geofenceEnabled || ibeaconEnabled && (region instanceof BeaconRegion)) {
						if (monitoredRegions.contains(region)) {
							// already monitored
							continue;
						}
					} else {
						// no need add region
						continue;
					}
					regionsToAdd.add(region);
				}

				// select old regions which don't exist in new list
				for (GeofenceRegion region : monitoredRegions) {
					if (geofenceEnabled || ibeaconEnabled && (region instanceof BeaconRegion)) {
						if (regions.contains(region)) {
							// exists in new regions, does not need to remove
							continue;
						}
					} else {
						// region type is not handled
						continue;
					}
					regionsToRemove.add(region);
				}
			}

			if (!regionsToRemove.isEmpty()) {
				// remove
				SupportServiceUtils.removeGeofences(
						context,
						SupportServiceUtils.toGeofences(regionsToRemove),
						new RegionRequestHandler(regionsToRemove, regionsToAdd, taskId)
				);
			} else if (!regionsToAdd.isEmpty()) {
				// just add
				SupportServiceUtils.addGeofences(
						context,
						SupportServiceUtils.toGeofences(regionsToAdd),
						new RegionRequestHandler(null, regionsToAdd, taskId)
				);
			} else {
				AdSdkLogger.logDebug("Ad Attribution - 0 geofences to add/remove");
			}
		}

		WakeLockManager.instance().releaseLock(taskId);
	}

	private void saveMonitoredRegions(final int taskId) {
		final UpdateRegionsTask task = new UpdateRegionsTask(context, getMonitoredRegionIds(), taskId);
		task.execute();
	}

	private void scheduleWaypointQuery(int taskId) {
		long interval = config.getWaypointItervalMs();
		scheduleTasks(interval, taskId);
	}

	private void scheduleTasks(long interval, int taskId) {
		if (finishing)
			return;

		AdSdkLogger.logDebug("Ad Attribution - schedule tasks");

		if (interval > 0) {
			queryTaskIntent = ScheduleHelper.scheduleEvent(context, queryTaskIntent,
				interval, "geofence_query_request", ScheduleHelper.DEF_GEOFENCE_QUERY_REQUEST_CODE);
		}

		sortTaskIntent = ScheduleHelper.scheduleEvent(context, sortTaskIntent,
			AdvAttributionSettings.getPeriodForSortTask(context), "geofence_sort_request", ScheduleHelper.DEF_GEOFENCE_SORT_REQUEST_CODE);

		dispatchTaskIntent = ScheduleHelper.scheduleEvent(context, dispatchTaskIntent,
			AdvAttributionSettings.getPeriodForDispatchEventsTask(context), "geofence_dispatch_events_request", ScheduleHelper.DEF_GEOFENCE_DISPATCH_EVENTS_REQUEST_CODE);

		//run priority tasks now
		WakeLockManager.instance().addNewLockedTask(taskId);
		runSortTask(taskId);

		WakeLockManager.instance().addNewLockedTask(taskId);
		runDispatchTask(taskId);

		WakeLockManager.instance().releaseLock(taskId);
	}

	void runQueryTask(final int taskId) {
		AdSdkLogger.logDebug("Ad Attribution - do query task...");

		cancelScheduledTasks();

		if (locationProvider == null) {
			WakeLockManager.instance().addNewLockedTask(taskId);
			scheduleWaypointQuery(taskId);
		} else {
			Location location = locationProvider.getLastLocation();
			if (location == null) {
				WakeLockManager.instance().addNewLockedTask(taskId);
				scheduleTasks(15 * 60* 1000, taskId);
			} else {
				GetRegionsCallback callback = new GetRegionsCallback() {
					@Override
					public void onSuccess(List<Object> regions) {
						scheduleWaypointQuery(taskId);
					}

					@Override
					public void onFailure(Exception error) {
						scheduleWaypointQuery(taskId);
					}
				};
				FetchRegionsTask task = new FetchRegionsTask(context, location, callback, taskId);
				task.execute();
			}

			WakeLockManager.instance().releaseLock(taskId);
		}
	}

	private void runSortTask(final int taskId) {
		AdSdkLogger.logInfo("Ad Attribution - do sort task...");

		if (locationProvider != null) {
			final Location location = locationProvider.getLastLocation();
			if (location != null) {
				RegionsListener listener = new RegionsListener() {
					@Override
					public void onRegionsLoaded(List<GeofenceRegion> geofences) {
						if (geofences.size() < GEOFENCE_BATCH_SIZE) {
							updateRegions(geofences, taskId);
						} else {
							// calculate distance to location
							GeofenceRegionsSortTask task = new GeofenceRegionsSortTask(geofences,
									location, GEOFENCE_BATCH_SIZE,
									new GeofenceRegionsSortTask.Listener() {
										@Override
										public void onFinished(List<GeofenceRegion> regions) {
											updateRegions(regions, taskId);
										}
									}, taskId);
							task.execute();
						}
					}
				};

				RegionFetchTask task = new RegionFetchTask(context, listener, taskId);
				task.execute();
			}
		}

		WakeLockManager.instance().releaseLock(taskId);
	}

	void runDispatchTask(int taskId) {
		AdSdkLogger.logInfo("Ad Attribution - dispatch events...");
		PostEventsTask task = new PostEventsTask(context, taskId);
		task.execute();
		WakeLockManager.instance().releaseLock(taskId);
	}

	public void destroy(boolean forceQuery) {
		AdSdkLogger.logDebug("AdvAttributionHandler - destroy");

		finishing = true;
		cancelScheduledTasks();
		removeAllGeofences();

		locationProvider.stop();
		locationProvider = null;

		stopBeaconMonitoring();

		if (forceQuery) {
			runQueryTask(0);
		}

		SupportServiceUtils.dispatchEvents(context, GeofenceEvent.EventType.DISABLE, null, null, null);
	}

	/** Queries the regions near the current location now (debug binder "update"). */
	void startMonitoring(int taskId) {
		runQueryTask(taskId);
	}

	/** Posts the stored events now (debug binder "postEventsToServer"). */
	void stopMonitoring(int taskId) {
		runDispatchTask(taskId);
	}

	public void setInBackground(boolean inBackground) {
		appInBackground = inBackground;

		if (beaconWrapper != null) {
			beaconWrapper.setAppInBackground(appInBackground);
		}
	}

	private void finishPendingDispatch() {
		runDispatchTask(0);
	}

	public void updateConfig(AdvAttributionConfig newConfig, int taskId) {
		applyConfig(newConfig.isGeofenceRegionEnabled(),
				newConfig.isIBeaconRegionEnabled(), newConfig, taskId);
	}

	public void applyConfig(boolean geofenceOn, boolean iBeaconOn, AdvAttributionConfig newConfig,
							int taskId) {
		config = newConfig;

		boolean reinitGeofence = false;
		boolean reinitBeacon = false;

		boolean iBeaconReleased = Utils.getResBoolean(context, "verve_sdk_ibeacon_monitoring", true);
		boolean release_iBeacon = iBeaconReleased && iBeaconOn;
		
		//geofence
		boolean geofencingReleased = Utils.getResBoolean(context, "verve_sdk_geofence_monitoring", true);
		if (geofencingReleased) {
			if (geofenceEnabled != geofenceOn) {
				geofenceEnabled = geofenceOn;

				if (geofenceEnabled) {
					SupportServiceUtils.dispatchEvents(context, GeofenceEvent.EventType.ENABLE, null, null, null);
					reinitGeofence = true;
				} else {
					if (!release_iBeacon) {
						cancelScheduledTasks();
					}
					removeAllGeofences();
				}
			}
		} else {
			AdSdkLogger.logInfo("Ad Attribution - do not re-init Geofence monitoring.");
		}

		//beacon
		if (iBeaconReleased) {
			if (ibeaconEnabled != iBeaconOn) {
				ibeaconEnabled = iBeaconOn;

				if (ibeaconEnabled) {
					initBeaconMonitoring();
					reinitBeacon = true;
				} else {
					stopBeaconMonitoring();
					if (!geofenceEnabled) {
						cancelScheduledTasks();
					}
				}
			}
		} else {
			AdSdkLogger.logInfo("Ad Attribution - do not re-init iBeacon monitoring.");
		}

		if (geofenceOn && !reinitGeofence) {
			runQueryTask(taskId);
		}

		refreshRegions(geofenceEnabled && reinitGeofence, ibeaconEnabled && reinitBeacon, taskId);
	}

	private class RegionRequestHandler implements GeofenceRequestCallback {
		protected List<GeofenceRegion> regionsToRemove;
		protected List<GeofenceRegion> regionsToAdd;
		protected boolean silent = false;
		private final int taskId;

		RegionRequestHandler() {
			taskId = 0;
		}

		RegionRequestHandler(final int taskId) {
			this.taskId = taskId;
			WakeLockManager.instance().addNewLockedTask(taskId);
		}

		RegionRequestHandler(List<GeofenceRegion> regionsToRemove, List<GeofenceRegion> regionsToAdd, int taskId) {
			this.taskId = taskId;
			this.regionsToRemove = regionsToRemove;
			this.regionsToAdd = regionsToAdd;
			WakeLockManager.instance().addNewLockedTask(taskId);
		}

		@Override
		public void onRequestComplete(GeofenceRequester.RequestType requestType) {
			String[] regionIds = new String[0];
			switch (requestType) {
				case ADD_LIST:
					// notify about new geofences
					if (regionsToAdd != null) {
						regionIds = SupportServiceUtils.toRegionIds(regionsToAdd);
					}

					AdSdkLogger.logDebug("AdvAttributionHandler - added " + regionIds.length + " geofence(s)");

					monitoredRegions.addAll(regionsToAdd);
					// update monitored regions in store
					saveMonitoredRegions(taskId);
					// notify about new geofence
					if (!silent && regionIds.length > 0) {
						SupportServiceUtils.dispatchEvents(context, GeofenceEvent.EventType.START, MonitoredType.REGION, regionIds, null);
					}
					break;

				case REMOVE_ALL:
					synchronized (monitoredRegions) {
						regionIds = SupportServiceUtils.toRegionIds(monitoredRegions);
					}

					AdSdkLogger.logDebug("AdvAttributionHandler - removed all monitored geofences");

					monitoredRegions.clear();

					saveMonitoredRegions(taskId);
					if (regionIds != null && regionIds.length > 0) {
						SupportServiceUtils.dispatchEvents(context, GeofenceEvent.EventType.END, MonitoredType.REGION, regionIds, null);
					}
					break;

				case REMOVE_LIST:
					if (regionsToRemove != null) {
						regionIds = SupportServiceUtils.toRegionIds(regionsToRemove);
					}

					AdSdkLogger.logDebug("AdvAttributionHandler - removed " + regionIds.length + " geofence(s)");

					monitoredRegions.removeAll(regionsToRemove);
					// update monitored regions in store
					saveMonitoredRegions(taskId);
					// notify about expired geofences
					if (regionIds.length > 0) {
						SupportServiceUtils.dispatchEvents(context, GeofenceEvent.EventType.END, MonitoredType.REGION, regionIds, null);
					}

					if (regionsToAdd != null && !regionsToAdd.isEmpty()) {
						// add new geofences
						WakeLockManager.instance().addNewLockedTask(taskId);
						SupportServiceUtils.addGeofences(
								context,
								SupportServiceUtils.toGeofences(regionsToAdd),
								this
						);
					}
					break;
			}

			finish();
		}

		@Override
		public void onRequestError(GeofenceRequester.RequestType requestType, Exception error) {
			switch (requestType) {
				case ADD_LIST:
					AdSdkLogger.logDebug("AdvAttributionHandler - failed to add geofence(s)" + error.getMessage());
					break;
				case REMOVE_ALL:
					AdSdkLogger.logDebug("AdvAttributionHandler - failed to remove all monitored geofences" + error.getMessage());
					break;
				case REMOVE_LIST:
					AdSdkLogger.logDebug("AdvAttributionHandler - failed to remove geofence(s)" + error.getMessage());
					break;
			}
			finish();
		}
		
		private void finish() {
			// check if events should be posted to server
			if (finishing) {
				finishPendingDispatch();
			} else if (silent) {
				runQueryTask(0);
			}

			WakeLockManager.instance().releaseLock(taskId);
		}
	}

	/**
	 * Implementation, which does not dispatch start events and runs the query task when finished.
	 */
	private class SilentRegionRequestHandler extends RegionRequestHandler {

		public SilentRegionRequestHandler(List<GeofenceRegion> regionsToAdd, int taskId) {
			super(null, regionsToAdd, taskId);
			this.regionsToRemove = null;
			this.regionsToAdd = regionsToAdd;
			this.silent = true;
		}
	}
}
