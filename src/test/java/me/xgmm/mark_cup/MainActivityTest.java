/*
 * Checks when MainActivity sets its task description across a first launch, a later launch,
 * lifecycle calls, an early destroy and a Xiaomi manufacturer. The has_launched_before flag in
 * app_launch_prefs tells the two launch paths apart. The private mTaskDescription field is read by
 * reflection. takeLabel replaces it with an empty description, so each check sees only what was
 * set since the previous one.
 */
package me.xgmm.mark_cup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The manifest's launcher intent is used, so the activity starts as it would from the home
     * screen.
     */
    private ActivityController<MainActivity> launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launcher);
    }

    private void markLaunchedBefore() {
        app.getSharedPreferences("app_launch_prefs", Context.MODE_PRIVATE).edit().putBoolean("has_launched_before", true).commit();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static ActivityManager.TaskDescription description(Activity activity) {
        return ReflectionHelpers.getField(activity, "mTaskDescription");
    }

    /** The label the activity last set, then cleared so that the next setting shows. */
    private static CharSequence takeLabel(Activity activity) {
        ActivityManager.TaskDescription description = description(activity);
        ReflectionHelpers.setField(activity, "mTaskDescription", new ActivityManager.TaskDescription());
        return description.getLabel();
    }

    @Test
    public void firstLaunchSetsTaskDescriptionAfterTwoAndFiveSeconds() {
        MainActivity activity = launch().create().get();
        String appName = app.getString(R.string.app_name);

        // Idling 1999 ms then 1 ms brackets the 2 s delay exactly. The next pair, 2999 ms then 1
        // ms, lands on 5000 ms in total.
        idle(1999);
        assertNull(takeLabel(activity));
        idle(1);
        assertEquals(appName, takeLabel(activity));
        idle(2999);
        assertNull(takeLabel(activity));
        idle(1);
        assertEquals(appName, takeLabel(activity));
        // The first launch records itself, so later launches take the immediate path.
        assertTrue(app.getSharedPreferences("app_launch_prefs", Context.MODE_PRIVATE).getBoolean("has_launched_before", false));

        // createAppIcon is private and called by reflection. Its bitmap must be square with a side
        // of 48 dp in pixels; at density 1.0 that is 48 px.
        Bitmap icon = ReflectionHelpers.callInstanceMethod(activity, "createAppIcon");
        int maxSide = (int) (48 * app.getResources().getDisplayMetrics().density);
        assertEquals(maxSide, icon.getWidth());
        assertEquals(maxSide, icon.getHeight());
    }

    @Test
    public void laterLaunchSetsTaskDescriptionAtOnce() {
        // With the flag set beforehand, the label and icon are expected right after create, with
        // no idling.
        markLaunchedBefore();
        MainActivity activity = launch().create().get();
        assertNotNull(description(activity).getIcon());
        assertEquals(app.getString(R.string.app_name), takeLabel(activity));
    }

    @Test
    public void destroyBeforeTwoSecondsDropsPendingSettings() {
        ActivityController<MainActivity> controller = launch().create();
        // Destroying before 2 s and then idling 6 s passes both delays. A null label shows the
        // pending settings were removed.
        controller.destroy();
        idle(6000);
        assertNull(takeLabel(controller.get()));
    }

    @Test
    public void pauseResumeAndStopSetTaskDescriptionAgain() {
        // Resume sets the description, and pause, stop and restart with resume must each set it
        // again.
        ActivityController<MainActivity> controller = launch().create().start().resume();
        String appName = app.getString(R.string.app_name);
        assertEquals(appName, takeLabel(controller.get()));
        controller.pause();
        assertEquals(appName, takeLabel(controller.get()));
        controller.stop();
        assertEquals(appName, takeLabel(controller.get()));
        controller.restart().resume();
        assertEquals(appName, takeLabel(controller.get()));
    }

    @Test
    public void xiaomiDeviceUsesResourceIdsAndKeepsLabel() {
        ShadowBuild.setManufacturer("Xiaomi");
        markLaunchedBefore();
        MainActivity activity = launch().create().get();
        // On this manufacturer the icon is given as a resource id instead of a bitmap.
        assertEquals(R.mipmap.launcher_icon, description(activity).getIconResource());
        assertEquals(app.getString(R.string.app_name), takeLabel(activity));
    }
}
