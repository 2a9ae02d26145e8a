package com.garrotor.advert;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Internal class that maintains the background / foreground state of the application and notifies registered listeners.
 *
 */
final class AppBackgroundDispatcher
{
    private final List<BackgroundListenerEntry> listeners;

    AppBackgroundDispatcher()
    {
        this.listeners = new ArrayList<AppBackgroundDispatcher.BackgroundListenerEntry>();
    }

    /**
     * Add a listener for changes between background/foreground events.
     * 
     * @param listener The AppBackgroundListener instance to be notified. Only a WeakReference of the object is kept.
     * @param delay Delay in milliseconds before notifying the listener that we are in the background.
     * @param isBackground Should we consider the app in the background by default
     */
    void addListener(AppBackgroundListener listener, int delay, boolean isBackground)
    {
        // Matched by identity, so adding the same instance again keeps the first entry's delay and
        // state.
        if (!containsListener(listener))
            listeners.add(new BackgroundListenerEntry(listener, delay, isBackground));
    }
    
    private boolean containsListener(AppBackgroundListener listener)
    {
        boolean ret = false;
        
        for (BackgroundListenerEntry entry : listeners)
        {
            if (listener == entry.getListener())
            {
                ret = true;
                break;
            }
        }
        
        return ret;
    }
    
    /**
     * Removes a listener that was previously added by calling addListener with the same instance.
     * 
     * @param listener The listener to be removed.
     * @return Whether the listener was found in the internal list of listeners.
     */
    boolean removeListener(AppBackgroundListener listener)
    {
        boolean ret = false;
        
        for (BackgroundListenerEntry entry : listeners)
        {
            if (listener == entry.getListener())
            {
                entry.stopRepeat();
                // Removing inside the for-each works only because the loop breaks right after.
                listeners.remove(entry);
                ret = true;
                break;
            }
        }
        
        return ret;
    }
    
    public int size() {
        return listeners.size();
    }

    /**
     * Notifies all listeners that the given activity is in the foreground.
     * 
     * @param activity The activity that is top of the stack.
     */
    void dispatchForeground(Activity activity)
    {
        for (BackgroundListenerEntry entry : listeners)
            entry.notifyForeground(activity);
    }
    
    /**
     * Schedules a delayed background notification for all listeners.
     */
    void dispatchBackground()
    {
        // Background is not reported right away. Each entry reports after its own delay, unless
        // notifyForeground calls stopRepeat before that delay ends.
        for (BackgroundListenerEntry entry : listeners)
            entry.scheduleBackground();
    }
    
    /**
     * Per-listener state. isBackground makes both notifications fire only on a change, so a
     * repeated foreground or background dispatch notifies once.
     */
    private static class BackgroundListenerEntry extends VerveHandler
    {
        /**
         * Held weakly, so an entry can outlive its listener; getListener then returns null.
         */
        private final WeakReference<AppBackgroundListener> listenerRef;
        private final int delayMillis;
        private boolean isBackground = true;
        
        BackgroundListenerEntry(AppBackgroundListener listener, int delayMillis, boolean isBackground)
        {
            this.listenerRef = new WeakReference<AppBackgroundListener>(listener);
            this.delayMillis = delayMillis;
            this.isBackground = isBackground;
        }
        
        @Override
        public void execute()
        {
            // Runs after the scheduled delay. It passes null because no activity is on top.
            if (!isBackground)
            {
                isBackground = true;
                AppBackgroundListener listener = listenerRef.get();
                if (listener != null)
                    listener.onAppBackgroundStateChanged(null);
            }
        }
        
        private void notifyForeground(Activity activity)
        {
            // Stops any background work still scheduled from scheduleBackground before the state
            // flips to foreground.
            stopRepeat();
            
            if (isBackground)
            {
                isBackground = false;
                AppBackgroundListener listener = listenerRef.get();
                if (listener != null)
                    listener.onAppBackgroundStateChanged(activity);
            }
        }
        
        public AppBackgroundListener getListener()
        {
        	if (listenerRef != null)
        		return listenerRef.get();
        	else return null;
        }
        
        void scheduleBackground()
        {
            // Restarts the delay, so back-to-back background dispatches report at most once,
            // delayMillis after the last one.
            stopRepeat();
            single(delayMillis);
        }
    }
}
