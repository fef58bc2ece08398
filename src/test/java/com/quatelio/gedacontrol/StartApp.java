package com.quatelio.gedacontrol;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The start: runs the app in its host, Robolectric, from the manifest's launcher intent for the
 * package, and prints what the screen shows ([...] marks what can be pressed). With -Dgeda.host
 * and -Dgeda.port pointing at the booster, it goes on as a user does: the phone is on the
 * elevator's Wi-Fi, Connect, slide to activate, hold Up, hold Down, Stop, Back. When the booster
 * asks for a new password, it sets -Dgeda.password instead.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity launcher = launch().get();
        print(launcher);
        if (System.getProperty("geda.host") == null) return;

        onElevatorNetwork();
        launcher.findViewById(R.id.buttonConnectToElevator).performClick();
        Activity control = next(next(launcher));
        SeekBar slider = control.findViewById(R.id.seekBarActivation);
        if (slider == null) return;
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        if (shadowOf(control).peekNextStartedActivity() != null) {
            setPassword(next(control));
            return;
        }
        slider.setProgress(50);
        slider.setProgress(100);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        printToast();
        for (int button : new int[] {R.id.imageButtonUp, R.id.imageButtonDown, R.id.imageButtonStop}) {
            touch(control.findViewById(button), MotionEvent.ACTION_DOWN);
            Thread.sleep(500);
            touch(control.findViewById(button), MotionEvent.ACTION_UP);
            Thread.sleep(500);
        }
        control.onBackPressed();
    }

    /** The booster asked for a new password ('q'): enters -Dgeda.password twice and sets it. */
    private static void setPassword(Activity screen) throws InterruptedException {
        String password = System.getProperty("geda.password", "");
        submitPassword(screen, password, password);
        print(screen);
        Thread.sleep(500);
        AlertDialog confirmation = ShadowAlertDialog.getLatestAlertDialog();
        if (confirmation != null) print(confirmation.getWindow().getDecorView());
    }

    /** Types the two passwords into the password screen and presses Set password. */
    public static void submitPassword(Activity screen, String password1, String password2) {
        ((TextView) screen.findViewById(R.id.editTextPassword1)).setText(password1);
        ((TextView) screen.findViewById(R.id.editTextPassword2)).setText(password2);
        screen.findViewById(R.id.buttonSetPassword).performClick();
    }

    /** Starts the activity that the launcher intent for the package names. */
    public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        return open(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    /** Builds and shows the activity that the intent names. */
    private static ActivityController<? extends Activity> open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** The phone's state on the elevator's Wi-Fi: location granted and on, joined to GEDA_Elevator. */
    public static void onElevatorNetwork() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("GEDA_Elevator");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
    }

    /** Waits for the screen that this one starts, opens it and prints it. */
    private static Activity next(Activity activity) throws Exception {
        Activity opened = open(startedBy(activity)).get();
        printToast();
        print(opened);
        return opened;
    }

    private static void printToast() {
        if (ShadowToast.getLatestToast() != null) System.out.println("(" + ShadowToast.getTextOfLatestToast() + ")");
    }

    /** Waits for the intent of the next screen that this one starts. */
    public static Intent startedBy(Activity activity) throws InterruptedException {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    public static void touch(View view, int action) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    /** Lets the app's threads work and runs what they post to the main thread, until done. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out", i < 200);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        CharSequence shown = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        if (shown != null && shown.length() > 0) System.out.println(view.isClickable() ? "[" + shown + "]" : shown);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
