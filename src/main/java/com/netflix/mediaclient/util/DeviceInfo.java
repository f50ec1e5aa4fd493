/*
 * Classifies the device's form factor and reads its total memory, caching answers in static fields
 * so later calls reuse the first result. A non-null deviceCategory decides the tablet and
 * smart-display answers directly. Otherwise isTablet checks the ARC feature, UI mode, display
 * presence and isSmartDisplay before measuring the screen. isSmartDisplay depends on the
 * manufacturer, a fixed model list and the UI mode.
 */
package com.netflix.mediaclient.util;

import android.app.ActivityManager;
import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

public final class DeviceInfo {
    /**
     * When non-null, this decides isTablet and isSmartDisplay outright and overwrites their caches
     * on every call.
     */
    private static DeviceCategory deviceCategory;
    /**
     * These are tri-state caches: -1 means not computed yet, 0 means false and 1 means true.
     */
    private static int cachedTablet = -1;
    private static int cachedSmartDisplay = -1;
    /**
     * Holds total memory in bytes, or -1 until the first read.
     */
    private static AtomicLong cachedTotalMemory = new AtomicLong(-1);

    public static boolean isTablet(Context context) {
        DeviceCategory category = deviceCategory;
        if (category != null) {
            if (category == DeviceCategory.TABLET) {
                cachedTablet = 1;
            } else {
                cachedTablet = 0;
            }
            if (cachedTablet == 1) {
                return true;
            }
            return false;
        }
        // Detection runs only while the cache is -1, and later calls reuse the stored answer.
        if (cachedTablet < 0) {
            PackageManager packageManager = context.getPackageManager();
            // The screen is measured only when all of these hold: the device lacks the ARC feature
            // (a null PackageManager counts as lacking it), the UI mode type is not 4, display 0
            // exists, and the device is not a smart display.
            boolean checkScreen = (packageManager != null ? !packageManager.hasSystemFeature("org.chromium.arc") : true) && ((UiModeManager) context.getSystemService("uimode")).getCurrentModeType() != 4 && ((DisplayManager) context.getSystemService("display")).getDisplay(0) != null && !isSmartDisplay(context);
            if (checkScreen) {
                WindowManager windowManager = (WindowManager) context.getSystemService("window");
                // Stays false when the window manager or default display is unavailable, and the
                // device is then cached as not a tablet.
                boolean largeScreen = false;
                if (windowManager != null) {
                    Display defaultDisplay = windowManager.getDefaultDisplay();
                    if (defaultDisplay != null) {
                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        // Real metrics cover the whole panel, including system bars. Example:
                        // 1200x1920 px at density 2.0 is 600x960 dp, and its smaller side of 600
                        // qualifies.
                        defaultDisplay.getRealMetrics(displayMetrics);
                        // Smallest side of at least 600dp
                        largeScreen = 600.0f <= Math.min(((float) displayMetrics.widthPixels) / displayMetrics.density, ((float) displayMetrics.heightPixels) / displayMetrics.density);
                    }
                }
                if (largeScreen) {
                    cachedTablet = 1;
                } else {
                    cachedTablet = 0;
                }
            } else {
                cachedTablet = 1;
            }
        }
        if (cachedTablet == 1) {
            return true;
        }
        return false;
    }

    public static boolean isArcDevice(Context context) {
        PackageManager packageManager = context.getPackageManager();
        if (packageManager != null) {
            return packageManager.hasSystemFeature("org.chromium.arc");
        }
        return false;
    }

    /**
     * Display id 0 is the default display. Returns true when DisplayManager has no display with
     * that id.
     */
    public static boolean hasNoDefaultDisplay(Context context) {
        if (((DisplayManager) context.getSystemService("display")).getDisplay(0) == null) {
            return true;
        }
        return false;
    }

    /**
     * Compares only the current UI mode type against 4, and the result is not cached.
     */
    public static boolean isTelevision(Context context) {
        if (((UiModeManager) context.getSystemService("uimode")).getCurrentModeType() == 4) {
            return true;
        }
        return false;
    }

    public static boolean isSmartDisplay(Context context) {
        DeviceCategory category = deviceCategory;
        if (category != null) {
            if (category != DeviceCategory.SMART_DISPLAY) {
                cachedSmartDisplay = 0;
            } else {
                cachedSmartDisplay = 1;
            }
        } else if (cachedSmartDisplay < 0) {
            if (!isAmazonDeskMode(context)) {
                cachedSmartDisplay = 0;
            } else {
                cachedSmartDisplay = 1;
            }
        }
        if (cachedSmartDisplay == 1) {
            return true;
        }
        return false;
    }

    private static boolean isKnownAmazonModel() {
        if (Build.MODEL == null) {
            return false;
        }
        String model = Build.MODEL;
        int index = -1;
        // Matches Build.MODEL against five fixed model names. The hash code only picks a case and
        // equals confirms it, so a hash collision cannot cause a false match.
        switch (model.hashCode()) {
            case 62162489:
                if (model.equals("AEOBP")) {
                    index = 0;
                }
                break;
            case 62162512:
                if (model.equals("AEOCH")) {
                    index = 1;
                }
                break;
            case 62162527:
                if (model.equals("AEOCW")) {
                    index = 2;
                }
                break;
            case 62162766:
                if (model.equals("AEOKN")) {
                    index = 3;
                }
                break;
            case 62163032:
                if (model.equals("AEOTA")) {
                    index = 4;
                }
                break;
        }
        switch (index) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                return true;
            default:
                return false;
        }
    }

    private static boolean isAmazonDeskMode(Context context) {
        // Requires an exact, case-sensitive manufacturer match, a listed model and UI mode type 2.
        // A missing UiModeManager yields false.
        if (!"Amazon".equals(Build.MANUFACTURER)) {
            return false;
        }
        if (!isKnownAmazonModel()) {
            return false;
        }
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService("uimode");
        if (uiModeManager == null || uiModeManager.getCurrentModeType() != 2) {
            return false;
        }
        return true;
    }

    public static boolean alwaysTrue() {
        return true;
    }

    /**
     * Returns the total device memory in megabytes.
     */
    public static long getTotalMemoryMb(Context context) {
        // Reads totalMem once and divides by 1048576 on every call, truncating the result.
        // Example: 3,000,000,000 bytes gives 2861 MB.
        if (cachedTotalMemory.get() == -1) {
            ActivityManager activityManager = (ActivityManager) context.getSystemService("activity");
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            cachedTotalMemory.set(memoryInfo.totalMem);
        }
        return cachedTotalMemory.get() / 1048576;
    }

    public static boolean isAmazonDevice() {
        // Unlike isAmazonDeskMode, this check is case-insensitive and matches a substring, so any
        // manufacturer containing "amazon" counts.
        if (Build.MANUFACTURER.toLowerCase(Locale.US).contains("amazon")) {
            return true;
        }
        return false;
    }
}
