package com.garrotor.advert.internal;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

/**
 * Follows the volume of an audio stream (as a fraction of its maximum) through the system settings observer.
 */
public class AudioVolumeObserverHelper {

    /** Hears the stream's volume change. */
    public interface onAudioVolumeChanged {
        void onVolumeChanged(int streamType, float volume);
    }

    /** The volume could not be read. */
    public static class AudioVolumeException extends Exception {
        public AudioVolumeException(String message) {
            super(message);
        }

        public String getErrorString() {
            return getMessage();
        }
    }

    private ContentObserver observer;

    public AudioVolumeObserverHelper() {
    }

    public static float getMediaVolume(Context context, int streamType) throws AudioVolumeException {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            throw new AudioVolumeException("Audio service not available.");
        }
        int max = audioManager.getStreamMaxVolume(streamType);
        if (max <= 0) {
            throw new AudioVolumeException("Stream has no volume.");
        }
        return audioManager.getStreamVolume(streamType) / (float) max;
    }

    public void start(final Context context, final int streamType, final onAudioVolumeChanged listener) {
        stop(context);
        observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
            private float last = -1;

            @Override
            public void onChange(boolean selfChange) {
                try {
                    float volume = getMediaVolume(context, streamType);
                    if (volume != last) {
                        last = volume;
                        listener.onVolumeChanged(streamType, volume);
                    }
                } catch (AudioVolumeException e) {
                    Logger.logDebug("Volume not available: " + e.getErrorString());
                }
            }
        };
        context.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, observer);
    }

    public void stop(Context context) {
        if (observer != null) {
            context.getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }
    }
}
