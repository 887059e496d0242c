/*
 * Tests NotificationService under Robolectric against the shadow camera, preferences, ringer mode
 * and battery broadcast. Before each test, the settings singleton is cleared and the inputs are
 * set so that an alert from APP should flash: flash on, threshold 20 with battery at 80, normal
 * ringer mode and APP selected. Each test changes one input and then posts a notification through
 * flashesAfterPosting, which polls the torch mode to count flashes.
 */
package com.first.flashalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Process;
import android.preference.PreferenceManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.first.flashalert.alert.FlashManager;
import com.first.flashalert.utils.SharePreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
    private static final String APP = "com.example.chat";
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

    @Before
    public void allowFlash() throws Exception {
        // The settings singleton outlives a test: drop it.
        Field instance = SharePreferenceUtils.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Without this, getInstance would keep returning preferences fetched through an earlier
        // test's application.
        instance.set(null, null);
        // commit writes synchronously, so the values are in place before the service reads them.
        preferences.edit().putBoolean("flash_on_off", true).putInt("battery", 20)
                .putBoolean("normal_mode", true).putStringSet("app_list", Collections.singleton(APP)).commit();
        context.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        setBattery(80);
    }

    @Test
    public void flashesFiveTimesForASelectedApp() throws Exception {
        // The count stops at five as soon as the torch is seen off again, so the 7000 ms is only
        // an upper bound.
        assertEquals(5, flashesAfterPosting(APP, 7000));
    }

    @Test
    public void isActiveFromCreateUntilDestroy() {
        // Checks that the service is declared for the notification-listener interface, taking the
        // first match.
        assertEquals(NotificationService.class.getName(), context.getPackageManager().queryIntentServices(
                new Intent(NotificationListenerService.SERVICE_INTERFACE), 0).get(0).serviceInfo.name);
        var controller = Robolectric.buildService(NotificationService.class);
        controller.create();
        assertTrue(NotificationService.isActive);
        controller.destroy();
        assertFalse(NotificationService.isActive);
        // Binding after destroy sets the flag again, so the test expects binding as well as create
        // to mark the service active.
        controller.bind();
        assertTrue(NotificationService.isActive);
    }

    @Test
    public void staysDarkWhenASettingForbidsIt() throws Exception {
        // Zero flashes only needs no switch to torch within the window, so a short wait suffices.
        assertEquals("unselected app", 0, flashesAfterPosting("com.example.other", 300));
        // Silent mode is allowed but the ringer stays normal, so the ringer-mode check should
        // block the alert.
        preferences.edit().putBoolean("normal_mode", false).putBoolean("silent_mode", true).commit();
        assertEquals("ringer mode off", 0, flashesAfterPosting(APP, 300));
        preferences.edit().putBoolean("normal_mode", true).commit();
        // Battery 20 equals the stored threshold of 20; the test expects no flash at equality.
        setBattery(20);
        assertEquals("battery at the threshold", 0, flashesAfterPosting(APP, 300));
    }

    @Test
    public void staysDarkInsideTheDndWindow() throws Exception {
        // 0 to 2359 spans the whole day, so the current time always falls inside.
        preferences.edit().putBoolean("dnd_on_off", true)
                .putInt("dnd_start_time", 0).putInt("dnd_stop_time", 2359).commit();
        assertEquals("same day", 0, flashesAfterPosting(APP, 300));
        // 23:59 to 23:58 wraps past midnight and leaves no minute out.
        preferences.edit().putInt("dnd_start_time", 2359).putInt("dnd_stop_time", 2358).commit();
        assertEquals("past midnight", 0, flashesAfterPosting(APP, 300));
    }

    @Test
    public void unknownBatteryLevelCountsAsHalf() {
        // This broadcast carries no level or scale extras.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        assertEquals(50, new NotificationService().getBatteryLevel(context));
    }

    @Test
    public void flashManagerLeavesTheCameraAloneWhenNotAllowed() {
        // AUTO is a mode run never sets, so any change by run would show.
        setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
        FlashManager.getInstance(1, 1, 1, false).run();
        assertEquals(Camera.Parameters.FLASH_MODE_AUTO, Camera.open(0).getParameters().getFlashMode());
    }

    private void setBattery(int level) {
        // With scale 100, the level reads directly as a percentage: 80 of 100 is 80.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    private static void setFlashMode(String mode) {
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(mode);
        camera.setParameters(parameters);
    }

    /* Counts the torch's switches to on until five have ended or time is up. */
    private int flashesAfterPosting(String packageName, long millis) throws InterruptedException {
        // Starting from OFF keeps a torch left on by an earlier call from counting as a new flash.
        setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        // A fresh service is built for each post, so each call reads the settings as they are now.
        Robolectric.buildService(NotificationService.class).create().bind().get().onNotificationPosted(
                new StatusBarNotification(packageName, packageName, 1, null, Process.myUid(), 0,
                        new Notification(), Process.myUserHandle(), null, 0));
        int flashes = 0;
        boolean on = false;
        for (long end = System.currentTimeMillis() + millis;
                System.currentTimeMillis() < end && (flashes < 5 || on); Thread.sleep(20)) {
            boolean torch = Camera.Parameters.FLASH_MODE_TORCH.equals(Camera.open(0).getParameters().getFlashMode());
            // Counts only off-to-on edges: polls reading off, on, on, off, on give 2.
            if (torch && !on) flashes++;
            on = torch;
        }
        return flashes;
    }
}
