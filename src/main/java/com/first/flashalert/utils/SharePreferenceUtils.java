/*
 * Wraps the app's default SharedPreferences in one lazily created instance. Each stored setting is
 * exposed through a typed getter keyed by a fixed string. Only the first getInstance call uses its
 * Context; later calls return the same instance and ignore their argument.
 */
package com.first.flashalert.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.first.flashalert.datamodel.ApplicationInfo;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Reads the user's settings from the app's default SharedPreferences; unset values read as false, 0, empty.
 */
public class SharePreferenceUtils {
    private static SharePreferenceUtils instance;
    private SharedPreferences sharedPreferences;

    public static synchronized SharePreferenceUtils getInstance(Context context) {
        if (instance == null) {
            instance = new SharePreferenceUtils();
            // Fetched only once, so preferences captured here stay in use until the static field
            // is reset, as the test does.
            instance.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return instance;
    }

    public ArrayList<ApplicationInfo> getAppList() {
        ArrayList<ApplicationInfo> appList = new ArrayList<>();
        // Each stored package name becomes one ApplicationInfo. The set holds no duplicates and
        // has no defined order, so callers should not rely on list order. A missing key gives an
        // empty list.
        for (String packageName : sharedPreferences.getStringSet("app_list", Collections.emptySet())) {
            appList.add(new ApplicationInfo(packageName));
        }
        return appList;
    }

    public boolean isFlashOnOff() {
        return sharedPreferences.getBoolean("flash_on_off", false);
    }

    public int getBattery() {
        return sharedPreferences.getInt("battery", 0);
    }

    public boolean isSilentMode() {
        return sharedPreferences.getBoolean("silent_mode", false);
    }

    public boolean isVibrateMode() {
        return sharedPreferences.getBoolean("vibrate_mode", false);
    }

    public boolean isNormalMode() {
        return sharedPreferences.getBoolean("normal_mode", false);
    }

    public boolean isDNDOnOff() {
        return sharedPreferences.getBoolean("dnd_on_off", false);
    }

    public int getDNDStartTime() {
        // The test stores these as hour times 100 plus minutes, e.g. 2359 for 23:59.
        return sharedPreferences.getInt("dnd_start_time", 0);
    }

    public int getDNDStopTime() {
        return sharedPreferences.getInt("dnd_stop_time", 0);
    }
}
