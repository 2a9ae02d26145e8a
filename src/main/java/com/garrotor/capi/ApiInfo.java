package com.garrotor.capi;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Holds basic information about the app.
 * 
 */
public class ApiInfo {

    private String applicationId;

    private String applicationName;

    private String applicationVersion;

    /**
     * The constructor does not set this, so it stays null until setRegistrationId is called.
     */
    private String registrationId;

    /**
     * Create an instance of {@link ApiInfo} with all the required parameters.
     * 
     * @param id The application identifier. Must be non-null.
     * @param version The app version stripng. May be null.
     * @param name The app name string. May be null.
     */
    public ApiInfo(String id,String version,String name) {
        // Only the constructor rejects a null id. setApplicationId accepts null later.
        if (id == null) {
            throw new IllegalArgumentException("id must be non-null");
        }
        this.applicationId = id;
        applicationVersion = version;        
        applicationName = name;
    }

    /**
     * Create from the Android context.
     * 
     * @param context The {@link Context} isntance
     * @return {@link ApiInfo} instance initialized from the context
     */
    public static ApiInfo createFromContext(Context context) {
        ApplicationInfo ai = context.getApplicationInfo();
        String version;
        try {
            // Flags 0 request no extra package data. Only versionName is read, and it may be null.
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Turns the checked exception for the app's own package into an unchecked one, without
            // attaching the cause.
            throw new IllegalStateException("Cannot obtain the version");
        }
        // ai.name is the declared Application class name, null when none is declared. It is mapped
        // to "", so this path never yields a null name.
        return new ApiInfo(ai.packageName,version, ai.name==null?"":ai.name);
    }

    /**
     * App identifier getting
     * @return The app ID
     */
    public String getApplicationId() {
        return applicationId;
    }

    /**
     * App identifier setting
     * @param id The new application ID
     */
    public void setApplicationId(String id) {
        applicationId = id;
    }

    /**
     * App version getting. May be {@code null}
     * @return The version of the app
     */
    public String getApplicationVersion() {
        return applicationVersion;
    }

    /**
     * App version setting. May be null
     * @param version applications version string
     */
    public void setApplicationVersion(String version) {
        applicationVersion = version;
    }

    /**
     * App name getting. May be {@code null}
     * @return The app's name
     */
    public String getApplicationName() {
        return applicationName;
    }

    /**
     * App name setting. May be {@code null}
     * @param name The name to set
     */
    public void setApplicationName(String name) {
        applicationName = name;
    }  

    /**
     * Set the registration ID.
     * @param registrationId The registration ID
     */
    public void setRegistrationId(String registrationId) {
        this.registrationId = registrationId;
    }

    /**
     * Get the registration ID
     * @return The string set, or {@code null}
     * @see #setRegistrationId(String)
     */
    public String getRegistrationId() {
        return registrationId;
    }
}
