package com.garrotor.droid.journalcourier.v2.videoplayer.cast;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.media.MediaControlIntent;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.view.KeyEvent;

import com.garrotor.droid.journalcourier.common.Logger;
import com.garrotor.droid.journalcourier.v2.VerveUtils;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Casting of videos to a remote playback route (a cast receiver). Keeps the selected route and the state of the
 * item playing on it, tells the players through {@link CastManagerListener}, and reconnects to the last device
 * when its Wi-Fi network comes back.
 */
public class CastManager {

	public interface CastManagerListener {
		void onCastManagerConnected();

		void onCastManagerItemPrepared(boolean buffering);

		void onCastManagerItemFinished();

		void onCastManagerPlayingStatusUpdate(boolean isPlaying);

		void onCastManagerDisconnected();
	}

	private static final int VOLUME_STEP = 1;
	private static CastManager instance;

	private final Context context;
	private final MediaRouter router;
	private final MediaRouteSelector selector;
	private final CopyOnWriteArrayList<CastManagerListener> listeners = new CopyOnWriteArrayList<>();
	private MediaRouter.RouteInfo castRoute;
	private ReconnectionStatus reconnectionStatus = ReconnectionStatus.INACTIVE;
	private String pendingRouteId;
	private String pendingConnectionWifiSsid;

	private boolean playing;
	private int positionMs;
	private int durationMs;
	private long playingSince;

	private final MediaRouter.Callback routerCallback = new MediaRouter.Callback() {
		@Override
		public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
			if (reconnectionStatus == ReconnectionStatus.IN_PROGRESS && route.getId().equals(pendingRouteId)) {
				Logger.logDebug("CastManager - reconnecting to " + route.getName());
				route.select();
			}
		}

		@Override
		public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
			if (route.isDefault() || !route.matchesSelector(selector)) {
				return;
			}
			castRoute = route;
			reconnectionStatus = ReconnectionStatus.INACTIVE;
			pendingRouteId = null;
			pendingConnectionWifiSsid = null;
			for (CastManagerListener listener : listeners) {
				listener.onCastManagerConnected();
			}
		}

		@Override
		public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
			if (route == castRoute) {
				onDisconnected(true);
			}
		}
	};

	private CastManager(Context context) {
		this.context = context.getApplicationContext();
		router = MediaRouter.getInstance(this.context);
		selector = new MediaRouteSelector.Builder()
				.addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)
				.build();
		this.context.registerReceiver(new WifiReceiver(this), new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
	}

	public static synchronized void init(Context context) {
		if (instance == null) {
			instance = new CastManager(context);
		}
	}

	public static CastManager getInstance() {
		if (instance == null) {
			throw new IllegalStateException("CastManager.init() was not called");
		}
		return instance;
	}

	public void addListener(CastManagerListener listener) {
		listeners.addIfAbsent(listener);
	}

	public void removeListener(CastManagerListener listener) {
		listeners.remove(listener);
	}

	/** Lets the button pick among the cast routes; discovery runs while a button is set up. */
	public void setUpMediaRouteButton(MediaRouteButton button) {
		button.setRouteSelector(selector);
		startCastDiscovery();
	}

	public void startCastDiscovery() {
		router.removeCallback(routerCallback);
		router.addCallback(selector, routerCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
		if (reconnectionStatus == ReconnectionStatus.STARTED) {
			reconnectionStatus = ReconnectionStatus.IN_PROGRESS;
			for (MediaRouter.RouteInfo route : router.getRoutes()) {
				routerCallback.onRouteAdded(router, route);
			}
		}
	}

	public boolean isConnected() {
		return castRoute != null;
	}

	public boolean isConnecting() {
		return reconnectionStatus == ReconnectionStatus.IN_PROGRESS;
	}

	public ReconnectionStatus getReconnectionStatus() {
		return reconnectionStatus;
	}

	public String getPendingConnectionWifiSsid() {
		return pendingConnectionWifiSsid;
	}

	/** Starts the video (of the given length) on the cast device at the given position. */
	public void loadMedia(String url, String title, final int startPositionMs, final int videoDurationMs) {
		if (castRoute == null) {
			return;
		}
		Intent intent = new Intent(MediaControlIntent.ACTION_PLAY);
		intent.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
		intent.setDataAndType(Uri.parse(url), "video/*");
		intent.putExtra(MediaControlIntent.EXTRA_ITEM_CONTENT_POSITION, (long) startPositionMs);
		intent.putExtra(Intent.EXTRA_TITLE, title);
		castRoute.sendControlRequest(intent, new MediaRouter.ControlRequestCallback() {
			@Override
			public void onResult(Bundle data) {
				positionMs = startPositionMs;
				playingSince = SystemClock.elapsedRealtime();
				durationMs = videoDurationMs;
				setPlaying(true);
				for (CastManagerListener listener : listeners) {
					listener.onCastManagerItemPrepared(false);
				}
			}

			@Override
			public void onError(String error, Bundle data) {
				Logger.logWarning("CastManager - could not cast " + error);
			}
		});
	}

	void play() {
		sendCommand(MediaControlIntent.ACTION_RESUME, null);
		setPlaying(true);
	}

	void pause() {
		sendCommand(MediaControlIntent.ACTION_PAUSE, null);
		setPlaying(false);
	}

	void seek(int position) {
		Bundle extras = new Bundle();
		extras.putLong(MediaControlIntent.EXTRA_ITEM_CONTENT_POSITION, position);
		sendCommand(MediaControlIntent.ACTION_SEEK, extras);
		positionMs = position;
		if (playing) {
			playingSince = SystemClock.elapsedRealtime();
		}
	}

	int getPosition() {
		int position = positionMs + (playing ? (int) (SystemClock.elapsedRealtime() - playingSince) : 0);
		if (durationMs > 0 && position >= durationMs) {
			if (playing) {
				itemFinished();
			}
			return durationMs;
		}
		return position;
	}

	int getDuration() {
		return durationMs;
	}

	boolean isPlaying() {
		return playing;
	}

	/** Keeps the item's state when the receiver says it started or stopped playing. */
	void setPlaying(boolean isPlaying) {
		if (playing == isPlaying) {
			return;
		}
		if (playing) {
			positionMs += (int) (SystemClock.elapsedRealtime() - playingSince);
		}
		playing = isPlaying;
		playingSince = SystemClock.elapsedRealtime();
		for (CastManagerListener listener : listeners) {
			listener.onCastManagerPlayingStatusUpdate(isPlaying);
		}
	}

	private void itemFinished() {
		positionMs = durationMs;
		playing = false;
		for (CastManagerListener listener : listeners) {
			listener.onCastManagerItemFinished();
		}
	}

	private void sendCommand(String action, Bundle extras) {
		if (castRoute != null) {
			Intent intent = new Intent(action);
			intent.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
			if (extras != null) {
				intent.putExtras(extras);
			}
			castRoute.sendControlRequest(intent, null);
		}
	}

	/** Ends the cast session; the device's own route plays again. */
	public void disconnectDevice(boolean stopAppOnExit) {
		if (castRoute == null) {
			return;
		}
		if (stopAppOnExit) {
			sendCommand(MediaControlIntent.ACTION_STOP, null);
		}
		onDisconnected(false);
		router.selectRoute(router.getDefaultRoute());
	}

	private void onDisconnected(boolean lost) {
		MediaRouter.RouteInfo lostRoute = castRoute;
		castRoute = null;
		playing = false;
		if (lost && lostRoute != null) {
			// the device dropped off: wait for its Wi-Fi network to come back and look for it again
			pendingRouteId = lostRoute.getId();
			pendingConnectionWifiSsid = VerveUtils.getWifiSsid(context);
			reconnectionStatus = ReconnectionStatus.STARTED;
		}
		for (CastManagerListener listener : listeners) {
			listener.onCastManagerDisconnected();
		}
	}

	/** While casting, the volume keys change the cast device's volume. */
	public boolean onDispatchVolumeKeyEvent(KeyEvent event) {
		if (castRoute == null) {
			return false;
		}
		int keyCode = event.getKeyCode();
		if (keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) {
			return false;
		}
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			castRoute.requestUpdateVolume(keyCode == KeyEvent.KEYCODE_VOLUME_UP ? VOLUME_STEP : -VOLUME_STEP);
		}
		return true;
	}
}
