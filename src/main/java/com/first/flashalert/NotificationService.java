/*
 * Decides, for each posted notification, whether to flash the light, and starts the flashing on a
 * separate thread. onBind loads the settings helper and the saved app list, which
 * onNotificationPosted then reads. For each notification it matches the package against that list,
 * checks the ringer mode and battery level against the settings, and checks the user's DND time
 * window. The static isActive flag is set on create or bind and cleared on destroy. Times are
 * compared as HHMM integers from getTimeNow.
 */
package com.first.flashalert;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.first.flashalert.alert.FlashManager;
import com.first.flashalert.datamodel.ApplicationInfo;
import com.first.flashalert.utils.SharePreferenceUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

/**
 * Listens for posted notifications and flashes the light when the user's settings allow it.
 */
public class NotificationService extends NotificationListenerService {
    private String TAG = this.getClass().getSimpleName();
    private String appPackageName;
    private boolean isAppSelected = false;
    private boolean isOnThisRingerMode;
    private Context context;
    private SharePreferenceUtils sharePreferenceUtils;
    private FlashManager flashManager;
    private AudioManager audioManager;
    private int battery;
    /**
     * Static, so other code can read it without a reference to the service.
     */
    public static boolean isActive = false;
    public ArrayList<ApplicationInfo> appList;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        isActive = true;
    }

    @Override
    public void onNotificationPosted(StatusBarNotification notification) {
        /*
        * check if this notification come from application that being selected by user or not*/
        isAppSelected = false;
        // Relies on the helper assigned in onBind. The list is reloaded on every notification, so
        // selection changes apply without rebinding, and the loop stops at the first matching
        // package name.
        appList = sharePreferenceUtils.getAppList();
        Iterator<ApplicationInfo> it = appList.iterator();
        while (it.hasNext()) {
            ApplicationInfo i = it.next();
            if (i.getPackageName().equals(getStatusPackageName(notification))) {
                isAppSelected = true;
                break;
            }
        }
        /*
        * get audio manager, battery level*/
        sharePreferenceUtils = SharePreferenceUtils.getInstance(context);
        // Ringer mode and battery are read fresh for each notification.
        audioManager    = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        battery         = getBatteryLevel(context);
        /*
        * check if RINGER_MOD is corresponding to user setting or not*/
        switch (audioManager.getRingerMode()) {
            // Each of the three ringer modes allows flashing only if its matching setting is
            // enabled; any other mode never flashes.
            case AudioManager.RINGER_MODE_SILENT:
                if (sharePreferenceUtils.isSilentMode()) isOnThisRingerMode = true;
                else isOnThisRingerMode = false;
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                if (sharePreferenceUtils.isVibrateMode()) isOnThisRingerMode = true;
                else isOnThisRingerMode = false;
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                if (sharePreferenceUtils.isNormalMode()) isOnThisRingerMode = true;
                else isOnThisRingerMode = false;
                break;
            default:
                isOnThisRingerMode = false;
        }

        /*
        * if all user conditions are met, flash in a new thread*/
        if (sharePreferenceUtils.isFlashOnOff()
                && battery > sharePreferenceUtils.getBattery()
                && isOnThisRingerMode
                && isAppSelected
                && (!sharePreferenceUtils.isDNDOnOff() ||
                        (sharePreferenceUtils.isDNDOnOff() && !isTimeNowDND())))
        {
            // Flashing needs the master switch on, a battery level strictly above the saved
            // threshold (20 against a threshold of 20 does not flash), an allowed ringer mode, a
            // selected app, and either DND off or the current time outside the DND window.
            flashManager =   FlashManager.getInstance(
                    500, 500, 5, isOnThisRingerMode);
            // The flash runs on its own thread, so this callback returns without waiting for it.
            new Thread(flashManager).start();
        }

    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) { }

    class NLServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) { }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding marks the service active and loads the helper and list that onNotificationPosted
        // depends on.
        isActive = true;
        sharePreferenceUtils = SharePreferenceUtils.getInstance(this);
        appList = sharePreferenceUtils.getAppList();
        return super.onBind(intent);
    }

    @Override
    public void onDestroy() {
        isActive = false;
        super.onDestroy();
    }


    public int getBatteryLevel(Context context) {
        // A null receiver returns the last sticky battery broadcast without registering anything.
        Intent batteryIntent = context.getApplicationContext().registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // Fall back to 50% when the level is unknown.
        if(level == -1 || scale == -1) {
            return 50;
        }

        // Integer truncation applies, e.g. level 2 of scale 3 gives 66.
        return (int)(((float)level / scale) * 100.0f);
    }


    public int getTimeNow() {
        Calendar rightNow = Calendar.getInstance();
        // Encodes the time as HHMM, so 14:05 becomes 1405 and midnight is 0.
        return rightNow.get(Calendar.HOUR_OF_DAY)*100 + rightNow.get(Calendar.MINUTE);
    }

    /*check if current time was set by user to turn on DND feature or not*/
    private boolean isTimeNowDND () {
        boolean b = false;
        int timeDNDStart = sharePreferenceUtils.getDNDStartTime();
        int timeDNDStop = sharePreferenceUtils.getDNDStopTime();
        int time4m = getTimeNow();

        if (time4m >= 2400 || time4m < 0) b = false;

        // When start precedes stop, both ends count as inside, e.g. a window of 900 to 1700
        // includes 1700.
        if (timeDNDStart < timeDNDStop) {
            if (time4m <= timeDNDStop && time4m >= timeDNDStart) b = true;
            else b = false;
        }
        else if (timeDNDStart > timeDNDStop) {
            // A start later than stop wraps past midnight. With 2200 to 600, both 2330 and 500 are
            // inside, while 1200 lies strictly between the bounds and is outside.
            if (time4m < timeDNDStart && time4m > timeDNDStop) b = false;
            else b = true;
        }
        else if (timeDNDStart == timeDNDStop) {
            // Equal start and stop make the window a single minute.
            if (time4m == timeDNDStart) b = true;
            else b = false;
        }

        return b;
    }

    private String getStatusPackageName(StatusBarNotification notification) {
        return notification.getPackageName();
    }
}
