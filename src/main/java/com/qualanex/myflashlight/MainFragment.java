/*
 * Turns the camera flash into a torch with one button, shows battery charge and temperature, and
 * posts a notification while the torch is on. onCreate registers mReceiver for a custom action,
 * and the notification's PendingIntent broadcasts that same action, so tapping the notification
 * finishes the activity. Each click obtains or reconnects the legacy Camera and then flips the
 * flash mode between torch and off, based on the mode the camera reports. Battery updates arrive
 * only between onResume and onPause. The camera is released when the fragment is destroyed or
 * detached.
 */
package com.qualanex.myflashlight;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.IOException;

public class MainFragment extends Fragment {
    /**
     * Request code passed to requestPermissions so the camera request can be told apart from other
     * permission results.
     */
    private static final int CAMERA_PERMISSION = 3;

    private Button flashButton;
    private TextView batteryTemp;
    private TextView batteryPercent;
    private SurfaceView surfaceView;

    private int batteryTemps;
    private Camera camera;
    private Camera.Parameters parameters;

    private SurfaceHolder surfaceHolder;
    private NotificationCompat.Builder mBuilder;
    private NotificationManager notificationManager;
    /**
     * Same id for notify and cancel, so cancelling removes exactly the torch notification.
     */
    private int notId = 3;
    private AdView mAdView;
    private BatteryManager batteryManager;
    private int percent;
    private IntentFilter batteryFilter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is kept across configuration changes, so camera, parameters and
        // notificationManager survive a rotation.
        setRetainInstance(true);

        // The action must match the Intent built for the notification's PendingIntent, or tapping
        // the notification never reaches mReceiver.
        IntentFilter filter = new IntentFilter("android.intent.com.qualanex.myflashlight.MainActivity");
        getActivity().registerReceiver(mReceiver, filter);
        requestPermission();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.main, container, false);
        setRetainInstance(true);
        MobileAds.initialize(getActivity(), getString(R.string.admob_idunit));
        mAdView = (AdView) v.findViewById(R.id.admobView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        batteryManager = (BatteryManager) getActivity().getSystemService(Context.BATTERY_SERVICE);
        batteryTemp = (TextView) v.findViewById(R.id.battery_temp);
        batteryPercent = (TextView) v.findViewById(R.id.battery_percent);
        flashButton = (Button) v.findViewById(R.id.flash_button);
        flashButton.setBackgroundResource(R.drawable.button_picture);
        flashButton.setBackgroundColor(Color.DKGRAY);
        flashButton.setText(getString(R.string.turn_on));
        flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without permission, this click only asks for it; camera stays null, so the flash
                // block below is skipped until a later click.
                if (ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    requestPermission();
                } else if (camera == null) {
                    camera = Camera.open();
                } else {
                    // An existing camera is reconnected to re-lock it; an IOException is swallowed
                    // and the toggle still runs on the current object.
                    try {
                        camera.reconnect();
                    } catch (IOException e) {
                    }
                }
                if (isFlashAvailable() && camera != null) {
                    parameters = camera.getParameters();
                    // Choosing the branch from the camera's reported mode rather than a local flag
                    // keeps the button in step with the hardware: a freshly opened camera reports
                    // a non-torch mode, so the first click turns the torch on.
                    if (!parameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH)) {
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        camera.setParameters(parameters);
                        camera.startPreview();

                        // notificationManager is assigned only here, on the turn-on path; the
                        // turn-off branch relies on it having been set by an earlier turn-on.
                        notificationManager = (NotificationManager)
                                getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                        Intent intent = new Intent("android.intent.com.qualanex.myflashlight.MainActivity");
                        // Request code 0 and no flags; the broadcast carries only the custom
                        // action.
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), 0, intent, 0);
                        // Auto-cancel is off, so tapping leaves the notification in place and
                        // mReceiver cancels it explicitly.
                        mBuilder = new NotificationCompat.Builder(getActivity())
                                .setSmallIcon(R.drawable.flash_light)
                                .setAutoCancel(false)
                                .setContentTitle(getString(R.string.notify_title))
                                .setContentText(getString(R.string.notify_text));

                        mBuilder.setContentIntent(pendingIntent);

                        notificationManager.notify(notId, mBuilder.build());

                        ((Button) v).setBackgroundColor(Color.CYAN);
                        ((Button) v).setText(getString(R.string.turn_off));
                    } else {
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        camera.setParameters(parameters);
                        notificationManager.cancel(notId);
                        ((Button) v).setBackgroundColor(Color.DKGRAY);
                        ((Button) v).setText(getString(R.string.turn_on));
                    }
                }
            }
        });

        return v;
    }

    private boolean isFlashAvailable() {
        // Reports whether the device has flash hardware, not whether the camera is open or the
        // flash is lit.
        if (getActivity().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH))
            return true;
        return false;
    }

    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context pContext, Intent pIntent) {
            // Finishes the hosting activity first, then removes the torch notification.
            getActivity().finish();
            notificationManager.cancel(notId);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // ACTION_BATTERY_CHANGED is sticky, so registering delivers the last known battery state
        // at once and the labels fill in without waiting for a change.
        batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        getActivity().registerReceiver(battery, batteryFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(battery);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the button's own view state under "state", which onViewStateRestored hands back to
        // the same button.
        outState.putParcelable("state", flashButton.onSaveInstanceState());
    }

    BroadcastReceiver battery = new BroadcastReceiver() {

        @Override
        public void onReceive(Context c, Intent i) {

            // Multiplying before the integer division keeps precision: level 57 with scale 100
            // gives 57, and level 1 with scale 3 gives 33.
            percent = i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100
                    / i.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // The extra is in tenths of a degree Celsius and integer division truncates, so 312 is
            // shown as "31 C".
            batteryTemps = (i.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1) / 10);
            batteryTemp.setText(String.valueOf(batteryTemps) + " C");
            batteryPercent.setText(String.valueOf(percent) + " %");
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (camera != null) {
            camera.release();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // With an open camera, detaching releases it, resets the button to its off look, removes
        // the notification, unregisters mReceiver and clears the reference, so a later click opens
        // a fresh camera.
        if (camera != null) {
            camera.release();
            flashButton.setBackgroundColor(Color.DKGRAY);
            flashButton.setText(getString(R.string.turn_on));
            if (notificationManager != null)
                notificationManager.cancel(notId);
            getActivity().unregisterReceiver(mReceiver);
            camera = null;

        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            // A null state only happens on first creation; after a restore, the button regains the
            // state saved under "state".
            Parcelable state = savedInstanceState.getParcelable("state");
            flashButton.onRestoreInstanceState(state);
        }
    }

    // Asks for the camera permission at runtime
    private void requestPermission() {
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // The rationale toast appears only after the user has declined once, and the request
            // is issued whether or not it shows.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.CAMERA))
                Toast.makeText(getActivity(), R.string.camera_rationale, Toast.LENGTH_LONG).show();
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION);
        }
    }

}
