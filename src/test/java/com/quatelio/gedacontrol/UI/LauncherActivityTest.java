/*
 * Checks the start screen's controls and each check that stands before Connect. Each test launches
 * LauncherActivity fresh from the manifest through StartApp. It then shapes the phone's state
 * through Robolectric shadows before pressing: Wi-Fi state, location permission, GPS provider,
 * connection info and saved networks. Started screens are only read back from the shadow as
 * intents and never built, so each test stays on the launcher. The static helpers openDrawer,
 * clickDrawerItem and findText are also used by the other screen tests to press drawer items by
 * caption.
 */
package com.quatelio.gedacontrol.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.quatelio.gedacontrol.R;
import com.quatelio.gedacontrol.StartApp;

import java.time.Duration;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Test
    public void launcherIntentOpensTheStartScreenAndTheKebabOpensTheDrawer() throws Exception {
        LauncherActivity launcher = (LauncherActivity) StartApp.launch().get();

        // The version text is compared literally, so any change to the version string shown fails
        // here.
        assertEquals("V2.2 R885", ((TextView) launcher.findViewById(R.id.textViewVersionStringDisplay)).getText().toString());
        assertEquals("Connect", launcher.buttonConnectToElevator.getText().toString());
        assertEquals("News", launcher.buttonGEDANews.getText().toString());

        // openDrawer is needed because a click alone leaves the drawer mid-slide when nothing is
        // drawn.
        openDrawer(launcher);
        assertTrue(launcher.drawer.isDrawerOpen());
        assertNotNull(findText(launcher.drawer.getSlider(), "REPORT ERROR"));
    }

    @Test
    public void wifiOffAtStartOffersToEnableIt() throws Exception {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is turned off before launch, so the launcher's first check already sees it off.
        wifi.setWifiEnabled(false);
        StartApp.launch();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Wi-Fi is off", shadowOf(dialog).getTitle().toString());
        // The dialog's positive button must turn Wi-Fi on; idling runs what the click posts.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void connectWaitsUntilTheWifiCheckSeesWifiEnabled() throws Exception {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        LauncherActivity launcher = (LauncherActivity) StartApp.launch().get();
        StartApp.onElevatorNetwork();
        // ENABLING is not yet enabled, so the check thread clears wifiIsEnabled, and waitFor holds
        // until it has.
        shadowOf(wifi).setWifiState(WifiManager.WIFI_STATE_ENABLING);
        WiFiEnabledCheckThread check = new WiFiEnabledCheckThread(wifi, launcher);
        check.start();
        StartApp.waitFor(() -> !launcher.wifiIsEnabled);

        launcher.buttonConnectToElevator.performClick();
        // While the flag is clear, Connect starts nothing.
        assertNull(shadowOf(launcher).getNextStartedActivity());
        shadowOf(wifi).setWifiState(WifiManager.WIFI_STATE_ENABLED);
        // join waits for the thread to end after it sees ENABLED, so the flag is set again before
        // the second press.
        check.join();
        launcher.buttonConnectToElevator.performClick();
        assertEquals(EstablishConnectionActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void connectAsksForTheLocationPermissionAndTriesAgainWhenGranted() throws Exception {
        LauncherActivity launcher = (LauncherActivity) StartApp.launch().get();
        StartApp.onElevatorNetwork();
        // The permission is denied after onElevatorNetwork, since that helper grants it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        launcher.buttonConnectToElevator.performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(launcher).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        // Robolectric records a permission request as a started activity with this action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(launcher).getNextStartedActivity().getAction());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The result is delivered by hand, because Robolectric does not answer the request. The
        // grant is set first, so Connect's check passes when it runs again.
        launcher.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(EstablishConnectionActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void connectWithGpsOffOffersTheLocationSettings() throws Exception {
        LauncherActivity launcher = (LauncherActivity) StartApp.launch().get();
        StartApp.onElevatorNetwork();
        LocationManager location = (LocationManager) launcher.getSystemService(Context.LOCATION_SERVICE);
        // GPS is switched off after onElevatorNetwork, which switches it on.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);

        launcher.buttonConnectToElevator.performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Location is off", dialog.getTitleView().getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(launcher).getNextStartedActivity().getAction());
    }

    @Test
    public void connectJoinsTheElevatorNetworkAndOpensEstablishConnectionOnlyOnIt() throws Exception {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration elevator = new WifiConfiguration();
        // WifiConfiguration keeps the SSID in double quotes; addNetwork returns the id that the
        // Connect press must enable.
        elevator.SSID = "\"GEDA_Elevator\"";
        int elevatorId = wifi.addNetwork(elevator);
        LauncherActivity launcher = (LauncherActivity) StartApp.launch().get();
        StartApp.onElevatorNetwork();

        launcher.buttonConnectToElevator.performClick();
        // Connect enables the saved network whose SSID matches, here the one added above.
        assertEquals(elevatorId, (int) shadowOf(wifi).getLastEnabledNetwork().first);
        assertEquals(EstablishConnectionActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());

        WifiInfo other = ShadowWifiInfo.newInstance();
        shadowOf(other).setSSID("Office");
        // Once the phone is joined to another SSID, Connect shows "Not connected" and starts
        // nothing.
        shadowOf(wifi).setConnectionInfo(other);
        launcher.buttonConnectToElevator.performClick();
        assertEquals("Not connected", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    public void newsOpensTheGermanSiteForGermanElseTheInternationalOne() throws Exception {
        LauncherActivity launcher = (LauncherActivity) StartApp.launch().get();
        // The default Locale is shared by the whole JVM, so it is saved and restored in finally to
        // keep it from leaking into later tests.
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(Locale.US);
            launcher.buttonGEDANews.performClick();
            // The site is chosen from the default locale at press time, not at launch: US picks
            // the international address and GERMANY the German one.
            assertEquals("http://www.vendor-home.example/", shadowOf(launcher).getNextStartedActivity().getDataString());
            Locale.setDefault(Locale.GERMANY);
            launcher.buttonGEDANews.performClick();
            assertEquals("http://www.vendor-home-de.example/", shadowOf(launcher).getNextStartedActivity().getDataString());
        } finally {
            Locale.setDefault(locale);
        }
    }

    /** Presses the kebab icon and lets the drawer slide open (Robolectric does not draw, so it scrolls it). */
    static void openDrawer(BaseActivity activity) {
        activity.findViewById(R.id.kebab_menu_icon).performClick();
        // Fifty rounds of 20 ms give 1 s of looper time. computeScroll after each round moves the
        // drawer's slide on, since no frames are drawn.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            activity.drawer.getDrawerLayout().computeScroll();
        }
    }

    /** Opens the drawer and presses the item with this caption. */
    static void clickDrawerItem(BaseActivity activity, String caption) {
        openDrawer(activity);
        // findText returns null when no caption matches exactly, and the loop that climbs the
        // parents then throws. It stops at the row that is a direct child of the RecyclerView,
        // because the row handles the click, not its text.
        View item = findText(activity.drawer.getSlider(), caption);
        while (!(item.getParent() instanceof RecyclerView)) item = (View) item.getParent();
        item.performClick();
        // Idling runs what the item's click posts, such as showing a dialog or starting a screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View findText(View view, String text) {
        // contentEquals compares with any CharSequence, including styled text, exactly and
        // case-sensitively. The search is depth-first and returns the first match in child order.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }
}
