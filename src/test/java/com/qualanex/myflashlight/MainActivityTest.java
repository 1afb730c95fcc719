package com.qualanex.myflashlight;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private Button button;
    private NotificationManager notificationManager;

    @Before // a camera with a flash reports flash mode "off"
    public void setUp() {
        Camera.open().getParameters().setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        button = activity.findViewById(R.id.flash_button);
        notificationManager = activity.getSystemService(NotificationManager.class);
    }

    private Camera turnOnTorch() {
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        button.performClick();
        return ReflectionHelpers.getField(activity.getFragmentManager().findFragmentById(android.R.id.content), "camera");
    }

    @Test
    public void startShowsTheTurnOnButtonAndAsksForTheCamera() {
        assertEquals(activity.getString(R.string.turn_on), button.getText().toString());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(3, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
    }

    @Test
    public void startWithTheCameraGrantedDoesNotAsk() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void tapTurnsTheTorchOnOnlyWithAFlash() {
        button.performClick();
        assertEquals(activity.getString(R.string.turn_on), button.getText().toString());
        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());

        Camera camera = turnOnTorch();

        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertTrue(shadowOf(camera).isPreviewing());
        Notification notification = shadowOf(notificationManager).getNotification(3);
        assertEquals(activity.getString(R.string.notify_title), shadowOf(notification).getContentTitle());
        assertEquals(activity.getString(R.string.turn_off), button.getText().toString());
    }

    @Test
    public void notificationTapClosesTheAppAndClearsTheNotification() throws Exception {
        turnOnTorch();
        shadowOf(notificationManager).getNotification(3).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());
    }

    @Test
    public void batteryReadoutFollowsBroadcastsWhileResumed() {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 254)
                .putExtra(BatteryManager.EXTRA_LEVEL, 3)
                .putExtra(BatteryManager.EXTRA_SCALE, 4);
        activity.sendBroadcast(battery);
        shadowOf(Looper.getMainLooper()).idle();

        TextView temp = activity.findViewById(R.id.battery_temp);
        TextView percent = activity.findViewById(R.id.battery_percent);
        assertEquals("25 C", temp.getText().toString());
        assertEquals("75 %", percent.getText().toString());

        controller.pause();
        activity.sendBroadcast(battery.putExtra(BatteryManager.EXTRA_LEVEL, 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("75 %", percent.getText().toString());
    }

    @Test
    public void leavingWithTheTorchOnReleasesAndClearsEverything() {
        Camera camera = turnOnTorch();

        controller.pause().stop().destroy();

        assertTrue(shadowOf(camera).isReleased());
        assertEquals(activity.getString(R.string.turn_on), button.getText().toString());
        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());
        assertFalse(shadowOf(RuntimeEnvironment.getApplication())
                .hasReceiverForIntent(new Intent("android.intent.com.qualanex.myflashlight.MainActivity")));
    }
}
