/*
 * Start screen activity. onCreate builds the drawer, shows the version string, hands the system
 * WifiManager to the MainController singleton, wires the two buttons and checks that Wi-Fi is on.
 * The connect button runs a chain of gates in onConnect: location permission, then GPS provider,
 * then Wi-Fi state, then the current SSID. Only when all of them pass does connectToElevator start
 * EstablishConnectionActivity. The permission callback re-enters onConnect after a grant, and the
 * enable-Wi-Fi dialog starts WiFiEnabledCheckThread, which writes the shared wifiIsEnabled flag
 * that connectToElevator reads.
 */
package com.quatelio.gedacontrol.UI;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.quatelio.gedacontrol.Controlling.MainController;
import com.quatelio.gedacontrol.Controlling.Properties;
import com.quatelio.gedacontrol.R;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This activity provides the start menu of the app:
 * - Connect button: it leads to the EstablishConnectionActivity, by this the connection to the elevator is established
 * - News button: it opens the vendor website in a browser, the German or the international one depending on the device language
 */

public class LauncherActivity extends BaseActivity {
	private static final Logger logger = LoggerFactory.getLogger(LauncherActivity.class);

	private final String logTag = "LancherActivity";

	Button buttonConnectToElevator;
	Button buttonGEDANews;

	/**
	 * Written by WiFiEnabledCheckThread on a background thread and read on the UI thread, hence
	 * volatile. It is false while that thread polls and stays false if its 60 polls never see
	 * Wi-Fi enabled, so connectToElevator then neither navigates nor shows its toast.
	 */
	volatile boolean wifiIsEnabled;
	/**
	 * Request code that onRequestPermissionsResult matches to recognise the answer to the location
	 * request made in onConnect.
	 */
	private static final int LOCATION_PERMISSION_REQUEST = 110;
	/**
	 * Set when the user chooses to open the location settings and cleared by the dialog's cancel
	 * button or the next onResume, which is the only place it is read.
	 */
	private boolean isSettingsOpened = false;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_launcher);
		Iconify.with(new FontAwesomeModule());
		logger.info("OnCreate called");
		// Starts true so connectToElevator can proceed when the check thread has never run.
		wifiIsEnabled = true;
		//Inflate the drawer
		FrameLayout frame = findViewById(R.id.drawer_container);
		buildDrawer(frame);
		TextView versionStringDisplay = findViewById(R.id.textViewVersionStringDisplay);
		versionStringDisplay.setText(Properties.AppVersionString);
		versionStringDisplay.setVisibility(View.VISIBLE);

		//Assign Button/TextView-ID from layout to a variable
		buttonConnectToElevator = this.findViewById(R.id.buttonConnectToElevator);
		buttonGEDANews = this.findViewById(R.id.buttonGedaNews);

		//hand the WifiManager over to the Main Controller
		MainController.getInstance().setWifiManager((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE));

		initialiseButtons();

		//Check WiFi Connectivity at Smartphone
		this.checkWiFiEnabled();
	}

	private void initialiseButtons() {
		buttonConnectToElevator.setOnClickListener(v -> this.onConnect());

		//Action for NewsButton
		buttonGEDANews.setOnClickListener(new View.OnClickListener() {

			@Override public void onClick(View v) {
				// ISO 639-2 three-letter code, so every German locale maps to "deu" regardless of
				// region: de_DE, de_AT and de_CH all take the first branch.
				String language = Locale.getDefault().getISO3Language();
				logger.debug("DisplayLanguage: " + language);
				if (language.equals("deu")) {
					Intent lIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor-home-de.example/"));

					startActivity(lIntent);

				} else {
					Intent lIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor-home.example/"));

					startActivity(lIntent);
				}
			}
		});

	}

	private void onConnect() {
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Gate order matters. Without the fine location grant and an enabled location provider,
		// Android does not report the real SSID that the last gate compares. A missing grant only
		// starts the request, and the permission callback calls onConnect again.
		if (ActivityCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {
			logger.debug("requesting gps permission");
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST);
		} else if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			logger.debug("Location permission is given but gps is off. Asking to open gps.");
			locationServiceDescription();
		} else if (checkWiFiEnabled()) {
			// Connection info is read before the controller is asked to start its Wi-Fi
			// connection, so the SSID check reflects the network at tap time.
			WifiInfo connectionInfo = MainController.getInstance().getWifiManager().getConnectionInfo();
			MainController.getInstance().triggerWiFIconnetionToElevator();
			String connectedBssid = connectionInfo.getSSID();
			logger.debug("Currently connected to wifi BSSID: " + connectedBssid);

			// getSSID wraps a UTF-8 network name in double quotes, which is why the literal
			// includes the escaped quotes; an unquoted name would never match.
			if (connectionInfo.getSSID().equals("\"GEDA_Elevator\"")) {
				connectToElevator();
			} else {
				// A wrong network only gets the informational dialog; the user must switch
				// networks and tap connect again.
				buildNotConnectedToGEDAElevatorDialogue();
			}
		}
	}

	private void locationServiceDescription() {
		new MaterialDialog.Builder(this).title(getString(R.string.location_dialog_title))
		                                .content(getString(R.string.location_dialog_description))
		                                .positiveText(getString(R.string.LauncherActivity_buildNotConnectedToGEDAElevatorDialogue_PositiveButton))
		                                .onPositive((dialog, which) -> {
			                                // Records that the user went to settings; onResume
			                                // clears the flag when the activity comes back.
			                                isSettingsOpened = true;
			                                try {
				                                // Guarded because a device may have no activity for
				                                // this settings action. A failure is only logged and
				                                // the dialog simply closes.
				                                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			                                }
			                                catch (ActivityNotFoundException e) {
				                                logger.error("failed to open the location panel when asking for location to be turned on");
			                                }
		                                })
		                                .negativeText(getString(R.string.cancel_dialog))
		                                .onNegative((dialog, which) -> isSettingsOpened = false)
		                                .show();
	}

	/** Result of the runtime request for the location permission; on success the connection attempt is repeated
	 */
	@Override public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case LOCATION_PERMISSION_REQUEST:
				// An empty result array occurs when the request is interrupted, and it is treated
				// like a denial. A denial only logs, leaving the connect button to ask again.
				if (grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_DENIED) {
					logger.debug("Permission is not granted!");
				} else {
					logger.debug("location permission was granted");
					// Re-runs the whole gate chain, so after a grant the GPS and Wi-Fi checks
					// follow without a second tap.
					onConnect();
				}
				break;
		}
	}

	@Override public void onRestart() {
		super.onRestart();
		logger.debug("onRestart called");
	}

	@Override public void onStart() {
		super.onStart();
		logger.debug("onStart called");
	}

	@Override public void onResume() {
		super.onResume();
		// Runs on every resume, so the password-change entry never stays in this screen's drawer.
		drawer.removeItem(MENU_ID_CHANGE_PWD);
		// Returning here from later screens drops any open elevator socket, so the next connect
		// starts from a fresh connection.
		MainController.getInstance().disconnectElevatorSocketConnection();
		//Assign Button/TextView-ID from layout to a variable
		buttonConnectToElevator = this.findViewById(R.id.buttonConnectToElevator);
		initialiseButtons();

		// Also runs on the first resume right after onCreate, so the controller's Wi-Fi connection
		// is triggered on each appearance of this screen.
		MainController.getInstance().triggerWiFIconnetionToElevator();

		logger.debug("onResume called");

		if (this.isSettingsOpened) {
			this.isSettingsOpened = false;
		}
	}

	@Override public void onPause() {
		super.onPause();
		logger.debug("onPause called");
	}

	@Override public void onStop() {
		super.onStop();
		logger.debug("onStop called");
	}

	@Override public void onDestroy() {
		super.onDestroy();
		logger.debug("onDestroy called");
	}

	@Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}


	/**
	 * This method is called when the phone is connected to the elevator wifi. It first does a wifi check,
	 * if all is fine it switches to the establish connection activity, otherwise it shows a toast
	 */
	private void connectToElevator() {
		// Wi-Fi is checked again because it may have changed since onConnect; a false result also
		// raises the enable-Wi-Fi dialog.
		if (checkWiFiEnabled() && wifiIsEnabled) {

			switchToEstablishConnectionActivity();
		} else {
			// With Wi-Fi disabled and no check thread running (flag still true), the user gets
			// both the dialog and this toast. While the thread is polling, both stay silent.
			if (wifiIsEnabled) {
				Toast toast = Toast.makeText(getApplicationContext(), R.string.Toast_WLAN_Not_Ready, Toast.LENGTH_LONG);
				// Pinned to the top edge, 135 pixels down, the same placement UiHelper.showToast
				// uses.
				toast.setGravity(Gravity.TOP, 0, 135);
				toast.show();
			}

		}
	}

	@Override public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
		super.onCreateContextMenu(menu, view, info);
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.context_menu_favorites_list, menu);
	}

	/**
	 * This method checks the Wi-Fi state of the smartphone. If the Wi-Fi is disabled it asks the customer to activate it for the app to be usable
	 *
	 * @return false if the Wi-Fi is disabled, else true
	 */
	private boolean checkWiFiEnabled() {
		// Only WIFI_STATE_DISABLED yields false. ENABLING, DISABLING and UNKNOWN fall into default
		// and return true, e.g. a phone still switching Wi-Fi on passes this check.
		int wifistate = MainController.getInstance().getWifiManager().getWifiState();
		switch (wifistate) {
			default:
				return true;

			case WifiManager.WIFI_STATE_DISABLED:
				logger.debug("Wifi State Disabled observed");
				// Every call in the disabled state opens a new dialog, including the calls from
				// onCreate, onConnect and connectToElevator.
				this.buildForceWifiDialogue();
				return false;

			case WifiManager.WIFI_STATE_ENABLED:
				logger.debug("Wifi State Enabled observed");
				return true;
		}
	}

	/**
	 * This method builds a dialogue telling the customer that the wi-fi connectivity on the smartphone is disabled
	 */
	private void buildForceWifiDialogue() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(R.string.ForceWifiDialogue_Message).setTitle(R.string.ForceWifiDialogue_Title);

		builder.setPositiveButton(R.string.ForceWifiDialogue_Enable_Wifi, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {
				// After requesting Wi-Fi on, the thread polls for up to about six seconds and
				// updates wifiIsEnabled in this activity.
				MainController.getInstance().getWifiManager().setWifiEnabled(true);
				(new WiFiEnabledCheckThread(MainController.getInstance().getWifiManager(), LauncherActivity.this)).start();
			}
		});

		builder.setNegativeButton(R.string.ForceWifiDialogue_Exit_App, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {
				/**
				 * User clicked exit button so exit application
				 **/
				System.exit(0);
			}
		});


		AlertDialog dialog = builder.create();

		dialog.show();
	}

	private void buildNotConnectedToGEDAElevatorDialogue() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.LauncherActivity_buildNotConnectedToGEDAElevatorDialogue_Title);
		builder.setMessage(R.string.LauncherActivity_buildNotConnectedToGEDAElevatorDialogue_Message);
		// The empty listener only dismisses the dialog; no reconnect is attempted.
		builder.setPositiveButton(R.string.LauncherActivity_buildNotConnectedToGEDAElevatorDialogue_PositiveButton, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {

			}
		});
		AlertDialog dialog = builder.create();

		dialog.show();

	}

	private void switchToEstablishConnectionActivity() {
		Intent intent = new Intent(this, EstablishConnectionActivity.class);
		// The launcher is not finished, so it stays on the back stack and its onResume runs when
		// the user returns.
		startActivity(intent);
	}

}
