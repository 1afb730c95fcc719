/*
 * Drives MainActivity under Robolectric and checks the flashlight from outside: the camera
 * permission request, the button label, the fragment's camera, notification id 3, the battery
 * readout and teardown. Each test gets a freshly created and resumed activity from setUp, with no
 * camera permission granted and no flash feature declared. The helpers grant the permission and
 * declare the flash before tapping, since the tests show a tap without the permission opens no
 * camera and one without a flash posts no notification.
 */
package com.qualanex.myflashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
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
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private Button button;
    private NotificationManager notificationManager;

    @Before // a camera with a flash reports "off"
    public void setUp() {
        Camera.open().getParameters().setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        // setup() runs create, start, resume and makes the activity visible, so the button and
        // receivers exist before any test step.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        button = activity.findViewById(R.id.flash_button);
        notificationManager = activity.getSystemService(NotificationManager.class);
    }

    private void grantTheCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    private Camera camera() {
        // Reads the fragment's private field named camera by reflection; it stays null until a
        // permitted tap opens the camera, and renaming the field breaks this helper.
        return ReflectionHelpers.getField(activity.getFragmentManager().findFragmentById(android.R.id.content), "camera");
    }

    private Camera turnOnTorch() {
        grantTheCamera();
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        button.performClick();
        return camera();
    }

    @Test
    public void startAsksForTheCameraUntilItIsGranted() {
        assertEquals("Turn on", button.getText().toString());
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With a rationale to show, the activity still requests the permission, but with request
        // code 3.
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);

        grantTheCamera();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A fresh activity with the permission already granted must ask for nothing.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void tapsTurnTheTorchOnAndOff() {
        button.performClick(); // without the camera permission
        assertNull(camera());

        Camera camera = turnOnTorch();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals("My Flashlight", shadowOf(shadowOf(notificationManager).getNotification(3)).getContentTitle());
        assertEquals("Turn off", button.getText().toString());

        button.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());
        assertEquals("Turn on", button.getText().toString());
    }

    @Test
    public void tapAndLeaveWithoutAFlashChangeNothing() {
        grantTheCamera();
        button.performClick();
        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());
        // Teardown after a tap that lit no torch must not throw.
        controller.pause().stop().destroy();
    }

    @Test
    public void notificationTapClosesTheAppAndClearsTheNotification() throws Exception {
        turnOnTorch();
        // Sending the notification's PendingIntent only queues its delivery, so the main looper is
        // idled before checking that the activity finishes.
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

        TextView percent = activity.findViewById(R.id.battery_percent);
        // EXTRA_TEMPERATURE is in tenths of a degree, so 254 is expected to read as 25 C with the
        // fraction dropped, and level 3 of scale 4 as 75 %.
        assertEquals("25 C", ((TextView) activity.findViewById(R.id.battery_temp)).getText().toString());
        assertEquals("75 %", percent.getText().toString());

        controller.pause();
        // putExtra changes the same Intent, so this broadcast has level 1, which would read 25 %;
        // the readout staying 75 % shows the receiver is gone once paused.
        activity.sendBroadcast(battery.putExtra(BatteryManager.EXTRA_LEVEL, 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("75 %", percent.getText().toString());
    }

    @Test
    public void leavingWithTheTorchOnReleasesAndClearsEverything() {
        Camera camera = turnOnTorch();

        controller.pause().stop().destroy();

        assertTrue(shadowOf(camera).isReleased());
        assertEquals("Turn on", button.getText().toString());
        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());
        // No receiver may remain registered for the activity's own action after destroy.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication())
                .hasReceiverForIntent(new Intent("android.intent.com.qualanex.myflashlight.MainActivity")));
    }
}
