/*
 * Static helpers for an ad SDK. They measure the screen and convert units so ad views can be
 * placed, and they clamp an ad's position inside a bounding size. They also handle file, asset and
 * resource I/O, check permissions, connectivity and location providers, build a browser-style
 * user-agent string, pick partner keywords and extras from ad-server parameters, and coarsen
 * location data. The methods are mostly independent. Location coarsening runs getFuzzedLocation →
 * fuzzLocation → getFuzzedDouble/fuzzDoubleToString plus fuzzFloat. Both location checks go
 * through checkPermission, and directory copying recurses into copyFile. The only mutable shared
 * state is the cached user-agent string.
 */
package com.garrotor.advert.internal;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.garrotor.advert.AdError;
import com.garrotor.advert.AdSdkLogger;
import com.garrotor.advert.Category;
import com.garrotor.advert.LocalNotificationReceiver;
import com.garrotor.advert.adattribution.SupportServiceUtils;
import com.garrotor.advert.adattribution.VerveSupportService;
import com.garrotor.advert.internal.mraidtypes.MraidSize;
import com.garrotor.advert.mediation.DFPExtras;
import com.garrotor.advert.mediation.VerveExtras;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Every member is static, so callers use the class directly and no instance state exists.
 */
public class Utils
{
    /**
     * Server-extras key read by getMopubPartnerKeyword; also one of the exact spellings
     * warnIfKeywordMisnamed checks against.
     */
    private static final String AD_KEYWORD_KEY = "ad_keyword";
    /**
     * Lazily filled by getCurrentUserAgent and then reused for the life of the process. It is
     * written without synchronization, so concurrent first calls may each build the string before
     * one of them stores it.
     */
    private static String userAgent;

    /**
     * Prefers the decor view's visible display frame, which leaves out areas covered by system
     * decorations. It falls back to the whole screen anchored at (0,0) when the context is not an
     * Activity or the frame has zero width or height.
     */
    public static Rect getVisibleArea(Context context)
    {
        Rect visibleArea = null;

        if (context instanceof Activity)
        {
            Activity activity = (Activity) context;
            visibleArea = new Rect();
            View view = activity.getWindow().getDecorView();
            view.getWindowVisibleDisplayFrame(visibleArea);
        }

        // A zero-width or zero-height frame carries no usable size, so it is treated the same as
        // having no Activity.
        if (visibleArea == null || ((visibleArea.right - visibleArea.left) == 0) || ((visibleArea.bottom - visibleArea.top) == 0))
        {
            Point screenSize = getScreenSize(context);
            visibleArea = new Rect(0, 0, screenSize.x, screenSize.y);
        }

        return visibleArea;
    }

	/**
	 * Returns the default display's size in pixels. Below API 13 it uses the older
	 * getWidth/getHeight calls, because Display.getSize only exists from API 13.
	 */
	@SuppressLint("NewApi")
    public static Point getScreenSize(Context applicationContext)
    {
        Display display = ((WindowManager) applicationContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point point = new Point();
        if (Build.VERSION.SDK_INT < 13)
        {
            point.set(display.getWidth(), display.getHeight());
        }
        else
        {
            display.getSize(point);
        }
        return point;
    }

    public static int getStatusBarHeight(Context applicationContext)
    {
        int statusBarHeigth = 0;

        // Looks the dimension up by name in the platform "android" package. getIdentifier returns
        // 0 when no such resource exists, and the method then returns 0.
        int resourceId = applicationContext.getResources().getIdentifier("status_bar_height", "dimen", "android");

        if (resourceId > 0)
        {
            statusBarHeigth = applicationContext.getResources().getDimensionPixelSize(resourceId);
        }

        return statusBarHeigth;

    }

    /**
     * Converts using the display density and truncates toward zero. At density 1.5, 10dp gives
     * 15px, and 3dp gives 4.5, truncated to 4.
     */
    public static int pixFromDip(final Context context, final float dip)
    {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
    }

    /**
     * Divides by the float density, then truncates. At density 1.5, 100px gives 66.67, returned as
     * 66. The result can therefore be up to one dp short of an exact round trip through
     * pixFromDip.
     */
    public static int dipFromPix(final Context context, final int pixels)
    {
        return (int) (pixels / context.getResources().getDisplayMetrics().density);
    }

    /**
     * The target rectangle is shifted by the offset and must lie fully inside
     * [0,maxWidth]×[0,maxHeight]. With maxWidth 320, offsetX 10, targetX 300 and targetW 20, the
     * shifted x is 310 and 310+20=330 > 320, so it returns false.
     */
    public static boolean isAreaEntirelyVisible(int maxWidth, int maxHeight, int offsetX, int offsetY, int targetX, int targetY, int targetW, int targetH)
    {
        int xPos = targetX + offsetX;
        int yPos = targetY + offsetY;
        return xPos >= 0 && xPos + targetW <= maxWidth && yPos >= 0 && yPos + targetH <= maxHeight;
    }

    /**
     * Moves pos in place so an object of objectMraidSize stays inside maxMraidSize. pos[0] is x
     * and pos[1] is y. If the object is wider or taller than the maximum, pos is left untouched
     * and false is returned.
     */
    public static boolean setPositionToFitArea(int[] pos, MraidSize objectMraidSize, MraidSize maxMraidSize)
    {
        boolean isVisibile = true;
        if (objectMraidSize.getWidth() <= maxMraidSize.getWidth() && objectMraidSize.getHeight() <= maxMraidSize.getHeight())
        {
            int width = objectMraidSize.getWidth();
            int height = objectMraidSize.getHeight();

            // A negative coordinate is pulled to 0. Because the object already fits, 0+width
            // cannot exceed the maximum, so no second check is needed.
            if (pos[0] < 0)
            {
                pos[0] = 0;
            }
            else
            {
                if (pos[0] + width > maxMraidSize.getWidth())
                {
                    // Shifts back by exactly the overhang. With max width 320, width 100 and x
                    // 250, the overhang is 30 and x becomes 220, so the right edge lands on 320.
                    int diff = pos[0] + width - maxMraidSize.getWidth();
                    pos[0] -= diff;
                }
            }

            if (pos[1] < 0)
            {
                pos[1] = 0;
            }
            else
            {
                if (pos[1] + height > maxMraidSize.getHeight())
                {
                    int diff = (pos[1] + height) - maxMraidSize.getHeight();
                    pos[1] -= diff;
                }
            }
        }
        else
        {
            isVisibile = false;
        }

        return isVisibile;
    }

    @SuppressLint({"NewApi", "NewApi", "NewApi"})
    public static void setBackgroundDrawable(View view, Drawable drawable)
    {
        // setBackground only exists from API 16. Older devices need the deprecated
        // setBackgroundDrawable, which the lint suppression allows.
        int sdkInt = Build.VERSION.SDK_INT;

        if (sdkInt < 16)
        {
            view.setBackgroundDrawable(drawable); // used for API < 16
        }
        else
        {
            view.setBackground(drawable); // used for API >= 16
        }
    }

    /**
     * Reads the stream as UTF-8 line by line and appends "\n" after every line, the last one
     * included. "\r\n" endings come out as "\n", and output ends with a newline even if the input
     * did not. Closing the reader also closes the given stream.
     */
    public static String convertStreamToString(InputStream is) throws IOException
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null)
        {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }

    public static boolean isIntentAvailable(Context context, Intent intent)
    {
        final PackageManager packageManager = context.getPackageManager();
        // Flags 0 asks for every matching activity. The intent counts as available if at least one
        // activity resolves it.
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
        return list.size() > 0;
    }

    /**
     * Requires an exact, case-sensitive match against one of the values. A null value returns
     * false without touching the array.
     */
    public static boolean isValidValue(String value, String[] values)
    {
        boolean valid = false;

        if (value != null)
        {
            for (String item : values)
            {
                if (item.equals(value))
                {
                    valid = true;
                    break;
                }
            }
        }

        return valid;
    }

    /**
     * Checks two places. First is the window's runtime flag. Second is the activity's manifest
     * flag from PackageManager. Any exception from the manifest lookup is logged and counted as
     * not accelerated.
     */
    public static boolean isHardwareAccelerationEnabled(Activity activity)
    {
        boolean isEnabled = true;

        final Window window = activity.getWindow();

        // The runtime window flag is checked first, so acceleration switched on in code is found
        // without a PackageManager lookup.
        if (window != null && ((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED) != 0))
        {
            isEnabled = true;
        }
        else
        {

            try
            {
                // Check if hardware acceleration is enabled in manifest
                int flags = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).flags;
                if ((flags & ActivityInfo.FLAG_HARDWARE_ACCELERATED) != 0)
                {
                    isEnabled = true;
                }
                else
                {
                    isEnabled = false;
                }
            }
            catch (Exception e)
            {
                AdSdkLogger.logDebug("Utils, e: " + e.getMessage());
                isEnabled = false;
            }
        }

        return isEnabled;
    }

    public static boolean isTablet(Context context)
    {
        // Masks out the screen-size bits. The size constants rise from SMALL through XLARGE, so a
        // large or extra-large screen counts as a tablet.
        int screenLayoutSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return screenLayoutSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static Date parseLocalNotificationDate(String dateStr)
    {
        Date date;
        try
        {
            // Expects an RFC 1123-style date with a time-zone name. The English locale lets day
            // and month names parse whatever the device's locale is.
            SimpleDateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
            date = formatter.parse(dateStr);
        }
        catch (Exception e)
        {
            // Null or malformed input makes parse throw; the exception is caught and the method
            // returns null.
            date = null;
        }

        return date;
    }

    public static void scheduleLocalNotification(Context context, String message, Date date)
    {
        // The random id serves both as the PendingIntent request code and as the "notifId" extra.
        // Different ids give separate pending intents. If ids happen to match, FLAG_UPDATE_CURRENT
        // updates the earlier intent's extras and the new alarm replaces the earlier one.
        int notifId = new Random().nextInt();
        Intent notificationIntent = new Intent(context, LocalNotificationReceiver.class);
        notificationIntent.putExtra("notifId", notifId);
        notificationIntent.putExtra("notifText", message);
        PendingIntent contentIntent = PendingIntent.getBroadcast(context, notifId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC uses wall-clock time and does not wake the device, so a due alarm is delivered on
        // the next wake. date must be non-null.
        am.set(AlarmManager.RTC, date.getTime(), contentIntent);
    }

    /**
     * Returns true only when the permission for the requested provider is held and a suitable
     * provider is on. For GPS_PROVIDER with fine permission, an enabled network provider alone is
     * enough. NETWORK_PROVIDER needs coarse permission, even when fine is granted. Any other type
     * string returns false.
     */
    public static boolean isLocationProviderEnabled(Context context, LocationManager locManager, String type)
    {
        boolean isAccessForced = false;
        boolean isFinePermit = checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        boolean isCoarsePermit = checkPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);

        if (isFinePermit && LocationManager.GPS_PROVIDER.equals(type))
        {
            if (locManager != null && (locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || locManager.isProviderEnabled(LocationManager.GPS_PROVIDER)))
            {
                isAccessForced = true;
            }
        }
        else if (isCoarsePermit && LocationManager.NETWORK_PROVIDER.equals(type))
        {
            if (locManager != null && locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            {
                isAccessForced = true;
            }
        }

        return isAccessForced;
    }

    public static boolean isLocationsEnabled(Context context)
    {
        LocationManager locManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean isGpsEnabled = checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                && isLocationProviderEnabled(context, locManager, LocationManager.GPS_PROVIDER);
        // The network check runs without an outer permission guard because
        // isLocationProviderEnabled already requires coarse permission for that provider.
        boolean isNetworkEnabled = isLocationProviderEnabled(context, locManager, LocationManager.NETWORK_PROVIDER);
        // The non-short-circuit | evaluates both checks; they were already computed above in any
        // case.
        return isGpsEnabled | isNetworkEnabled;
    }

    public static boolean isNetworkAvailable(Context ctx)
    {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no default network exists. Any non-null result
        // counts as available, without checking its connected state.
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null;
    }

    public static boolean checkPermission(Context context, String permission)
    {
        boolean permitted = false;
        try
        {
            // checkCallingOrSelfPermission also covers an IPC caller's permissions, not only this
            // app's.
            permitted = (context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
        }
        catch (Throwable t)
        {

            // Any Throwable, errors included, is logged and treated as not granted, so callers get
            // false.
            Logger.logWarning("checkCallingOrSelfPermission: " + t.getMessage());
        }
        return permitted;
    }

    public static boolean checkWriteExternalStoragePermission(Context context)
    {
        return checkPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static boolean saveByteArrayToFile(byte[] bytes, String filePath)
    {
        boolean result = false;
        File file = new File(filePath);
        FileOutputStream fos = null;
        try
        {
            // createNewFile returns false when the file already exists. That case is only logged,
            // and the stream below then truncates and overwrites the file.
            if (!file.createNewFile())
            {
                AdSdkLogger.logError("Write to file, failed creating file: " + file.getAbsolutePath());
            }
            // Parent directories are not created here, so a missing parent makes this throw and
            // the method returns false.
            fos = new FileOutputStream(file);
            fos.write(bytes);
            // Success is set right after the write. A later failure in flush or close is swallowed
            // and does not change the returned true.
            result = true;
        }
        catch (Exception ignored)
        {
            AdSdkLogger.logError("Write to file, failed creating file: " + file.getAbsolutePath());
        }
        finally
        {
            if (fos != null)
            {
                try
                {
                    fos.flush();
                    fos.close();
                }
                catch (Exception ignored)
                {

                }
            }
        }

        return result;
    }

    /**
     * Joins the parts with the platform separator, and the last part gets no trailing separator.
     * For ("cache","ads","a.html") it gives "cache/ads/a.html" on Android. At least one argument
     * is required, otherwise index -1 is read.
     */
    public static String makeFilePath(String... fileAndPath)
    {
        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < fileAndPath.length - 1; i++)
        {
            builder.append(fileAndPath[i]);
            builder.append(File.separator);
        }

        builder.append(fileAndPath[fileAndPath.length - 1]);
        return builder.toString();
    }

    /**
     * Recursively walk a directory tree and produce a List of files.
     *
     * @param startingDir starting directory.
     * @return List of files under the starting directory.
     */
    public static List<File> getFilesInsideDirectory(File startingDir) throws FileNotFoundException
    {
        List<File> result = new ArrayList<File>();

        // listFiles returns null for a path that is not a readable directory. startingDir, and
        // every subdirectory reached, must be one.
        File[] filesAndDirs = startingDir.listFiles();
        for (File file : filesAndDirs)
        {
            if (file.isFile())
            {
                result.add(file);
            }
            else
            {
                // Anything that is not a regular file is treated as a directory and walked, so
                // only plain files end up in the flat result.
                result.addAll(getFilesInsideDirectory(file));
            }
        }
        return result;
    }

    public static void deleteFileOrFolder(File folder)
    {
        try
        {
            // Children are deleted first because File.delete fails on a non-empty directory. A
            // failed delete is only logged, so the call can return with files left behind.
            if (folder.isDirectory())
            {
                File[] files = folder.listFiles();
                for (File child : files)
                {
                    deleteFileOrFolder(child);
                }
            }
            if (!folder.delete())
            {
                AdSdkLogger.logDebug("Cannot delete folder!");
            }
        }
        catch (Exception e)
        {
            Logger.logDebug("Cannot delete file");
        }
    }

    public static void copyFileOrDirectory(String sourcePath, String targetPath)
    {
        try
        {
            File sourceFile = new File(sourcePath);
            // The copy is nested under targetPath with the source's own name. Copying "/a/img" to
            // "/b" produces "/b/img/...", and each recursive call passes that new directory as its
            // target.
            File targetFile = new File(targetPath, sourceFile.getName());
            if (sourceFile.isDirectory())
            {
                String files[] = sourceFile.list();
                for (String file : files)
                {
                    copyFileOrDirectory(new File(sourceFile, file).getPath(), targetFile.getPath());
                }
            }
            else
            {
                copyFile(sourceFile, targetFile);
            }
        }
        catch (Exception e)
        {
            AdSdkLogger.logError("Failed copy: " + e.getMessage());
        }
    }

    public static void copyFile(File sourceFile, File targetFile) throws IOException
    {
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        // Creates missing parent directories and the target file first. FileOutputStream then
        // truncates any existing content before the transfer.
        if( !targetFile.getParentFile().exists() )
        {
            if (!targetFile.getParentFile().mkdirs())
            {
                AdSdkLogger.logDebug("Cannot create folder!");
            }
        }
        if (!targetFile.exists())
        {
            if (!targetFile.createNewFile())
            {
                AdSdkLogger.logDebug("Cannot create new File!");
            }
        }
        try
        {
            inChannel = new FileInputStream(sourceFile).getChannel();
            outChannel = new FileOutputStream(targetFile).getChannel();
            // transferFrom copies up to the source's full size starting at position 0 of the
            // target. Both channels are closed in the finally block, and I/O errors reach the
            // caller.
            outChannel.transferFrom(inChannel, 0, inChannel.size());

        }
        finally
        {
            if (inChannel != null)
            {
                inChannel.close();
            }
            if (outChannel != null)
            {
                outChannel.close();
            }
        }
    }

    public static String getCurrentUserAgent()
    {
        String userAgent = Utils.userAgent;
        // Built only once per process and then served from the static field. Changing the locale
        // later does not alter the returned string.
        if (TextUtils.isEmpty(userAgent))
        {
            Locale locale = Locale.getDefault();
            StringBuffer buffer = new StringBuffer();
            String version = Build.VERSION.RELEASE;
            // With release "9", locale en_US, model "ModelX" and build id "ABC123", the bracketed
            // part is "9; en-us; ModelX Build/ABC123". That text is inserted after "Android " in
            // the format string below.
            if (version.length() > 0)
            {
                buffer.append(version);
            }
            else
            {
                // default to "1.0"
                buffer.append("1.0");
            }
            buffer.append("; ");
            String language = locale.getLanguage();
            if (language != null)
            {
                buffer.append(language.toLowerCase());
                String country = locale.getCountry();
                if (country != null)
                {
                    // Locale.getCountry returns an empty string rather than null when no country
                    // is set, so such a locale gives a trailing hyphen, as in "en-".
                    buffer.append("-");
                    buffer.append(country.toLowerCase());
                }
            }
            else
            {
                // default to "en"
                buffer.append("en");
            }
            // the device model is only added on release builds
            if ("REL".equals(Build.VERSION.CODENAME))
            {
                String model = Build.MODEL;
                if (model.length() > 0)
                {
                    buffer.append("; ");
                    buffer.append(model);
                }
            }
            String id = Build.ID;
            if (id.length() > 0)
            {
                buffer.append(" Build/");
                buffer.append(id);
            }
            userAgent = String.format("Mozilla/5.0 (Linux; U; Android %s) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1", buffer);
            Utils.userAgent = userAgent;
        }
        return userAgent;
    }

    /***
     * Makes the MoPub serverExtras keys lowercase.
     */

    public static Map<String, String> makeServerExtrasKeysLowercase(Map<String, String> serverExtras)
    {
        // Returns null for null input, otherwise a new map. Non-empty keys are lowercased and
        // values copied unchanged. If two keys differ only in case, they collapse into one entry,
        // and whichever the source map iterates last wins.
        Map<String, String> testExtras = null;
        if (serverExtras != null)
        {
            testExtras = new HashMap<String, String>();
            Set<Map.Entry<String, String>> entrySet = serverExtras.entrySet();
            for (Map.Entry<String, String> entry : entrySet)
            {
                String key = entry.getKey();
                // The check runs before lowercasing so the warning shows the key as it was
                // configured.
                warnIfKeywordMisnamed(key);

                if (!TextUtils.isEmpty(key))
                {
                    key = key.toLowerCase();
                }
                testExtras.put(key, entry.getValue());
            }
        }

        return testExtras;
    }
    
    /**
     * Warns when a key equals one of the three expected names ignoring case but not exactly;
     * "Ad_Width" triggers it while "ad_width" does not. Only the first matching name is reported.
     */
    private static void warnIfKeywordMisnamed(String key)
    {
        if (TextUtils.isEmpty(key))
        {
            return;
        }

        String[] keywords = new String[] { AD_KEYWORD_KEY, "ad_width", "ad_height" };
        
        for (String keyword : keywords)
        {
            if (!keyword.equals(key) && keyword.equals(key.toLowerCase()))
            {
                Logger.logWarning(String.format("Wrong MoPub configuration! Parameter \"%s\" must be named \"%s\", fixing to \"%s\".", key, keyword, keyword));
                return;
            }
        }
    }
    /**
     * Returns the string for the resource with the name passed in and null if the resource doesn't exist.
     */
    public static String getResString(Context context, String resName)
    {
        String res = null;
        Resources resources = context.getResources();
        // Looks up by name in the app's own package. getIdentifier returns 0 for a missing name,
        // so a missing resource yields null rather than an exception.
        int id = resources.getIdentifier(resName, "string", context.getPackageName());
        if (id > 0)
        {
            res = resources.getString(id);
        }
        return res;
    }

    /**
     * Returns the boolean value for the resource with the name passed in or the
     * passed in default value if the resource doesn't exist.
     */
    public static boolean getResBoolean(Context context, String resName, boolean defValue)
    {
        boolean res = defValue;
        Resources resources = context.getResources();
        // Same name lookup as getResString; a missing resource leaves defValue in place.
        int id = resources.getIdentifier(resName, "bool", context.getPackageName());
        if (id > 0)
        {
            res = resources.getBoolean(id);
        }
        return res;
    }

    /**
     * Returns the integer value for the resource with the name passed in or the
     * passed in default value if the resource doesn't exist.
     */
    public static int getResInteger(Context context, String resName, int defValue)
    {
        int res = defValue;
        Resources resources = context.getResources();
        // Same name lookup as getResString; a missing resource leaves defValue in place.
        int id = resources.getIdentifier(resName, "integer", context.getPackageName());
        if (id > 0)
        {
            res = resources.getInteger(id);
        }
        return res;
    }
    
    /**
     * Converts an AdError object to the corresponding DFP error code.
     *
     * @param error
     *            the error from the SDK
     * @return the matching DFP error code
     */
    public static int getDfpError(AdError error)
    {
        // Only NETWORK_ERROR and INVALID_REQUEST get their own codes, 2 and 1; every other error
        // type maps to 0.
        int errorCode = 0; // internal error
        switch (error.getError())
        {
            case NETWORK_ERROR:
                errorCode = 2; // network error
                break;
            case INVALID_REQUEST:
                errorCode = 1; // invalid request
                break;
            default:
                break;
        }

        return errorCode;
    }
    
    public static String getMopubPartnerKeyword(Context applicationContext, String logPrefix, Map<String, String> serverExtras, VerveExtras verveExtras)
    {
        // Fallback order: the "ad_keyword" server extra, then the keyword on the passed extras
        // object, then the global keyword from SupportServiceUtils. Each step runs only if the one
        // before is null or empty. serverExtras and verveExtras must be non-null, and the result
        // may still be empty, which is only logged.
        String partnerKeyword = serverExtras.get(AD_KEYWORD_KEY);
        if (TextUtils.isEmpty(partnerKeyword))
        {
            AdSdkLogger.logWarning(logPrefix + " - ad_keyword parameter is missing, trying local partner keyword !");
            // if ad_keyword is not in your MoPub server extras settings we will fallback to the partner keyword received in VerveExtras object
            // If the application is creating VerveAdSDK object and it does not create local MoPub extras or does not contain
            // a VerveExtras object with partner keyword we will use the global partner keyword
            partnerKeyword = verveExtras.getPartnerKeyword();
            if (TextUtils.isEmpty(partnerKeyword))
            {
                AdSdkLogger.logWarning(logPrefix + " - local partner keyword is empty, trying global partner keyword verve_sdk_partner_keyword!");
                // get global partner keyword
                partnerKeyword = SupportServiceUtils.getPartnerKeyword(applicationContext);
                if (TextUtils.isEmpty(partnerKeyword))
                {
                    // log error
                    AdSdkLogger.logError(logPrefix + " - All of the partner keywords: ad_keyword, local partner keyword and global partner keyword verve_sdk_partner_keyword are empty!");
                }
            }
        }
        return partnerKeyword;
    }

    public static String getDfpPartnerKeyword(Context applicationContext, String logPrefix, DFPExtras dfpExtras)
    {
        // Two-step fallback: the keyword carried by dfpExtras, then the global keyword from
        // SupportServiceUtils. dfpExtras must be non-null, and an empty final result is logged but
        // still returned.
        String partnerKeyword = dfpExtras.getPartnerKeyword();
        if (TextUtils.isEmpty(partnerKeyword))
        {
            AdSdkLogger.logWarning(logPrefix + " - Dfp Extras partner keyword parameter is empty or missing, trying global partner keyword verve_sdk_partner_keyword!");
            partnerKeyword = SupportServiceUtils.getPartnerKeyword(applicationContext);
            if (TextUtils.isEmpty(partnerKeyword))
            {
                AdSdkLogger.logError(logPrefix + " - All of the partner keywords: server parameter, DfpExtras partner keyword and global partner keyword verve_sdk_partner_keyword are empty or missing!");
            }
        }

        return partnerKeyword;
    }

    /**
     * Never returns null. The extras object stored under the fixed key "Verve Ad Network" is used
     * if present, and otherwise a fresh empty one. A missing category is filled with
     * NEWS_AND_INFORMATION.
     */
    public static VerveExtras getMoPubExtras(String logPrefix, Map<String, Object> localExtras)
	{
        VerveExtras extras = null;
        
        if (localExtras == null)
        {
            AdSdkLogger.logInfo(logPrefix + ": local extras not provided.");
            extras = VerveExtras.emptyExtras();
            extras.setCategory(Category.NEWS_AND_INFORMATION);
        }
        else
        {
            Object ext = localExtras.get("Verve Ad Network");
            
            if (ext instanceof VerveExtras)
            {
                // This is the caller's own object, so setting a default category below changes the
                // instance held in localExtras.
                extras = (VerveExtras)ext;
            }
            else
            {
                AdSdkLogger.logInfo(logPrefix + ": MoPubExtras not available inside the local extras");
                extras = VerveExtras.emptyExtras();
            }

            if (extras.getCategory() == null)
            {
                AdSdkLogger.logInfo(logPrefix + ":  Category not set, using the default category NEWS_AND_INFORMATION.");
                extras.setCategory(Category.NEWS_AND_INFORMATION);
            }
        }
        
        return extras;
	}
	
    public static boolean showVerveAdHandlerNotImplDlg(Context context, String viewName)
    {
        // The dialog appears only in debuggable builds, and the return value says whether it was
        // shown. context must be able to host a dialog, such as an Activity.
        boolean debuggable = (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));

        if (debuggable)
        {
            new AlertDialog.Builder(context).setTitle("Implementation Error")
                    .setMessage(String.format("VerveAdHandler interface must be implemented in order to notify the ad about the Activity lifecycle! The %s must use the context of the Activity that is implementing the VerveAdHandler!", viewName))
                    .create().show();
        }
        
        return debuggable;
    }
	
	/**
	 * Checks if string value is null or empty.
	 */
	public static boolean isNullOrEmpty(String valStr)
	{
		// Unlike TextUtils.isEmpty used elsewhere in this class, a string of only whitespace also
		// counts as empty here.
		if (valStr == null)
		{
			return true;
		}
		else if (valStr.trim().length() == 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

    /***
     * Locates an asset file and returns it contents as a String.
     *
     * @param fileName The asset file's name
     * @return The contents of the file if it was found, otherwise <code>null</code>.
     */
    public static String readAsset(Context context, String fileName)
    {
        String data;
        AssetManager mgr = context.getAssets();

        try
        {
            InputStream inputStream = mgr.open(fileName);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads in 4096-byte chunks until read returns -1, then decodes all bytes with the
            // platform default charset. Any failure, including a missing asset, is logged and
            // gives null.
            byte[] buffer = new byte[4096];
            int count;
            while ((count = inputStream.read(buffer)) != -1)
            {
                out.write(buffer, 0, count);
            }
            inputStream.close();
            data = new String(out.toByteArray());
        }
        catch (Exception e)
        {
            AdSdkLogger.logError("Cannot Read Asset!");
            data = null;
        }

        return data;
    }

    public static String readResource(String fileName)
    {
        String data;

        try
        {
            // getResourceAsStream returns null for a name it cannot find. The following read then
            // throws, and the catch turns that into a null result.
            InputStream inputStream = Utils.class.getClassLoader().getResourceAsStream(fileName);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = inputStream.read(buffer)) != -1)
            {
                out.write(buffer, 0, count);
            }
            inputStream.close();

            data = new String(out.toByteArray());
        }
        catch (Exception e)
        {
            AdSdkLogger.logError("Cannot Read Resource!");
            data = null;
        }

        return data;
    }
	
    public static boolean isLandscape(Context context)
    {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static File getFilesDir(Context context)
    {
        return context.getFilesDir();
    }

	static String fuzzDoubleToString(double d, int precisionLevel)
	{
		// Truncates rather than rounds. Every character after the first '.' beyond precisionLevel
		// is replaced with '0', so 37.779 at level 2 becomes "37.770". The string length stays the
		// same, and a negative level returns the plain String.valueOf text.
		String str = String.valueOf(d);
		if (precisionLevel >= 0)
		{
			StringBuilder sb = new StringBuilder(str);
			int len = str.length();
			int dotPos = str.indexOf('.');
			if (dotPos > -1)
			{
				int fractionLen = 0;
				for (int i = dotPos + 1; i < len; i++)
				{
					fractionLen++;
					if (fractionLen > precisionLevel)
					{
						sb.setCharAt(i, '0');
					}
				}
			}
			str = sb.toString();
		}
		return str;
	}

    static float fuzzFloat(float f, int precisionLevel)
    {
        // Only raises the value, never lowers it: the accuracy radius becomes at least the minimum
        // for the level. At level 3, an accuracy of 20 becomes 111, while 500 stays 500. Levels
        // above 8 and negative levels leave the value unchanged.
        if (precisionLevel >= 0)
        {
            // minimum accuracy in meters for each precision level
            switch (precisionLevel)
            {
                // One degree of latitude spans roughly 111 km, so each minimum is the distance
                // covered by one unit in that decimal place of a degree. Each step is a tenth of
                // the one before.
                case 0:
                    f = maxFloat(f, 111000.0f);
                    break;
                case 1:
                    f = maxFloat(f, 11100.0f);
                    break;
                case 2:
                    f = maxFloat(f, 1110.0f);
                    break;
                case 3:
                    f = maxFloat(f, 111.0f);
                    break;
                case 4:
                    f = maxFloat(f, 11.1f);
                    break;
                case 5:
                    f = maxFloat(f, 1.11f);
                    break;
                case 6:
                    f = maxFloat(f, 0.111f);
                    break;
                case 7:
                    f = maxFloat(f, 0.0111f);
                    break;
                case 8:
                    f = maxFloat(f, 0.00111f);
                    break;
            }
        }
        return f;
    }

    private static float maxFloat(float a, float b)
    {
        return a > b ? a : b;
    }

    private static double getFuzzedDouble(double d, int precisionLevel)
    {
        try
        {
            // Re-parses the zero-padded string to get the truncated value. If parsing fails, the
            // error is logged and the original value is returned unchanged.
            d = Double.parseDouble(fuzzDoubleToString(d, precisionLevel));
        }
        catch (NumberFormatException e)
        {
		    Logger.logDebug("getfuzzedDouble: " + e.getMessage());
        }
        return d;
    }

    static Location fuzzLocation(Location location, int precisionLevel)
    {
        if (location == null)
        {
            return null;
        }
        if (precisionLevel >= 0)
        {
            // Works on a copy so the caller's Location is left as it was. Latitude and longitude
            // are truncated, and accuracy is widened to match.
            Location loc = new Location(location);
            loc.setLatitude(getFuzzedDouble(location.getLatitude(), precisionLevel));
            loc.setLongitude(getFuzzedDouble(location.getLongitude(), precisionLevel));
            loc.setAccuracy(fuzzFloat(location.getAccuracy(), precisionLevel));

            return loc;
        }
        // A negative precision level turns coarsening off and returns the same instance, not a
        // copy.
        return location;
    }

    public static Location getFuzzedLocation(Location locationIn)
    {
        if (locationIn == null)
        {
            return null;
        }

        // The precision level comes from VerveSupportService, so this call applies the configured
        // limit.
        return fuzzLocation(locationIn, VerveSupportService.getLocationAccuracyLimit());
    }

    public static void showNotImplementedNotification(Context applicationContext)
    {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(applicationContext)
                .setContentTitle("Northwind Ad SDK Integration")
                .setContentText("VerveAdSDK Object not created! Please implement Step 5 in our Getting Started Guide. https://sdk-docs.example/wiki/getting-started#step-5")
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText("VerveAdSDK Object not created! Please implement Step 5 in our Getting Started Guide. https://sdk-docs.example/wiki/getting-started#step-5"));

        // The small icon is set only when the app declares a positive icon resource id.
        if (applicationContext.getApplicationInfo().icon > 0)
        {
            builder.setSmallIcon(applicationContext.getApplicationInfo().icon);
        }

        NotificationManager mNotifyMgr =
                (NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // Opens the Getting Started guide
        Intent resultIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://sdk-docs.example/wiki/getting-started#step-5"));

        // Request code 0 with FLAG_UPDATE_CURRENT reuses a single pending intent across calls and
        // updates its contents.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(applicationContext,
                0,
                resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);
        Notification notif = builder.build(); //create a Notification
        // Automatically cancel notification after it is selected and show lights
        notif.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
        // Use default sound, vibration and lights
        notif.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
        // The fixed id makes a repeat call replace the earlier notification rather than add a
        // second one.
        mNotifyMgr.notify(777999, notif);
    }

}
