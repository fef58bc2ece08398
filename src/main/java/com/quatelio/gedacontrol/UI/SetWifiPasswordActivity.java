/*
 * Screen for choosing a new elevator Wi-Fi password. A button click runs four independent checks
 * (match, length, not the default value, ASCII letters and digits only), and each check toggles
 * its own error label. Only when all pass and the controller reports a connection is the password
 * sent on a background thread while a success dialog appears. The activity observes MainController
 * and returns to the launcher on SOCKET_CONNECTION_LOST, with the stopProcessingEvents flag muting
 * events once it is leaving. Any pause resets the controller's default-password state, disconnects
 * Wi-Fi and finishes the screen, so it never survives being backgrounded.
 */
package com.quatelio.gedacontrol.UI;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quatelio.gedacontrol.Controlling.MainController;
import com.quatelio.gedacontrol.Controlling.Properties;
import com.quatelio.gedacontrol.R;
import com.quatelio.gedacontrol.WiFi.events.ConnectionEvent;
import com.quatelio.gedacontrol.WiFi.events.ConnectionIsStillAliveEvent;

import java.util.Observable;
import java.util.Observer;
import java.util.regex.Pattern;

public class SetWifiPasswordActivity extends AppCompatActivity implements Observer {
	private final String logTag = "SetWifiPasswordActivity";

	private TextView textViewErrorMustBe8To12Digit;
	private TextView textViewErrorPasswordsMustMatch;
	private TextView textViewErrorPasswordMustBeNonDefault;
	private TextView textViewErrorPasswordContainsNotAllowedCharacter;

	private Button buttonSetPassword;

	private EditText editTextPassword1;
	private EditText editTextPassword2;

	/**
	 * Set just before going back to the launcher so that late controller events are only logged.
	 * It is cleared again on each resume.
	 */
	private boolean stopProcessingEvents;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_wifi_password);

		this.textViewErrorPasswordsMustMatch = this.findViewById(R.id.textViewErrorPasswordsMustMatch);
		this.textViewErrorMustBe8To12Digit = this.findViewById(R.id.textViewErrorMustBe6Digit);
		this.textViewErrorPasswordMustBeNonDefault = this.findViewById(R.id.textViewErrorPasswordMustBeNonDefault);
		this.textViewErrorPasswordContainsNotAllowedCharacter = this.findViewById(R.id.textViewErrorContainsNotAllowedCharacter);

		this.textViewErrorMustBe8To12Digit.setVisibility(View.INVISIBLE);
		this.textViewErrorPasswordsMustMatch.setVisibility(View.INVISIBLE);
		this.textViewErrorPasswordMustBeNonDefault.setVisibility(View.INVISIBLE);
		this.textViewErrorPasswordContainsNotAllowedCharacter.setVisibility(View.INVISIBLE);

		this.editTextPassword1 = this.findViewById(R.id.editTextPassword1);
		this.editTextPassword2 = this.findViewById(R.id.editTextPassword2);

		this.buttonSetPassword = this.findViewById(R.id.buttonSetPassword);

		// Registered here and removed in onDestroy. update may run on whichever thread the
		// controller notifies from, which is why its UI work goes through runOnUiThread.
		MainController.getInstance().addObserver(this);

		this.initButtons();
	}

	@Override public void onRestart() {
		super.onRestart();
		Log.d(this.logTag, "onRestart called");
	}

	@Override public void onStart() {
		super.onStart();
		Log.d(this.logTag, "onStart called");
	}

	@Override public void onResume() {
		super.onResume();
		Log.d(this.logTag, "onResume called");
		// Re-enables event handling whenever the screen is in the foreground again.
		this.stopProcessingEvents = false;
	}

	@Override public void onPause() {
		super.onPause();
		// Runs on every pause, including the one caused by switchToLauncherActivity, so leaving
		// this screen by any route resets the controller's default-password state and drops the
		// Wi-Fi link.
		MainController.getInstance().resetESP8266DefaultPasswordSet();
		MainController.getInstance().getWifiManager().disconnect();
		Log.d(this.logTag, "onPause called");
		// Finishing here means the screen is rebuilt from scratch rather than resumed if the user
		// comes back.
		this.finish();
	}

	@Override public void onStop() {
		super.onStop();
		Log.d(this.logTag, "onStop called");
	}

	@Override public void onDestroy() {
		Log.d(this.logTag, "onDestroy called");
		MainController.getInstance().deleteObserver(this);
		MainController.getInstance().getWifiManager().disconnect();
		super.onDestroy();
	}

	@Override public void onBackPressed() {
		// The socket is dropped before the default back handling finishes this activity.
		// switchToLauncherActivity then starts a launcher instance explicitly.
		MainController.getInstance().disconnectElevatorSocketConnection();
		super.onBackPressed();
		this.switchToLauncherActivity();
	}

	private void initButtons() {

		this.buttonSetPassword.setOnClickListener(new View.OnClickListener() {

			@Override public void onClick(View v) {
				boolean blPasswordsMatch;
				boolean blLengthBetween8And12digit;
				boolean blIsPasswordNonDefault;
				boolean blContainsNoNotAllowedCharacters;

				Log.d("Set Password Button", "------------------------------ Set Password Button pressed ----------------------------------");

				// All four checks are always computed, so every error label reflects the current
				// input, not just the first failing rule.
				blPasswordsMatch = SetWifiPasswordActivity.this.passwordsMatching(SetWifiPasswordActivity.this.editTextPassword1.getText().toString(),
				                                                                  SetWifiPasswordActivity.this.editTextPassword2.getText().toString());
				// The length rule also requires both entries to match, so mismatched input shows
				// the length error as well as the match error.
				blLengthBetween8And12digit = SetWifiPasswordActivity.this.lengthBetween8And12digit(SetWifiPasswordActivity.this.editTextPassword1
						                                                                                   .getText().toString(),
				                                                                                   SetWifiPasswordActivity.this.editTextPassword2.getText()
				                                                                                                                                 .toString());
				// Only the first field is checked for the default value and the allowed
				// characters, which is enough because success also requires both fields to match.
				blIsPasswordNonDefault = SetWifiPasswordActivity.this.isPasswordNonDefault(SetWifiPasswordActivity.this.editTextPassword1.getText()
				                                                                                                          .toString());
				blContainsNoNotAllowedCharacters = SetWifiPasswordActivity.this.containsNoNotAllowedCharacters(SetWifiPasswordActivity.this
						                                                                                               .editTextPassword1.getText()
				                                                                                                                                 .toString());

				Log.d(SetWifiPasswordActivity.this.logTag, "PasswordNonDefault: " + blIsPasswordNonDefault);

				if (blLengthBetween8And12digit == false) {
					SetWifiPasswordActivity.this.textViewErrorMustBe8To12Digit.setVisibility(View.VISIBLE);
				} else {
					SetWifiPasswordActivity.this.textViewErrorMustBe8To12Digit.setVisibility(View.INVISIBLE);

				}

				if (blPasswordsMatch == false) {
					SetWifiPasswordActivity.this.textViewErrorPasswordsMustMatch.setVisibility(View.VISIBLE);
				} else {
					SetWifiPasswordActivity.this.textViewErrorPasswordsMustMatch.setVisibility(View.INVISIBLE);

				}

				if (blIsPasswordNonDefault == false) {
					SetWifiPasswordActivity.this.textViewErrorPasswordMustBeNonDefault.setVisibility(View.VISIBLE);
				} else {
					SetWifiPasswordActivity.this.textViewErrorPasswordMustBeNonDefault.setVisibility(View.INVISIBLE);
				}

				if (blContainsNoNotAllowedCharacters == false) {
					SetWifiPasswordActivity.this.textViewErrorPasswordContainsNotAllowedCharacter.setVisibility(View.VISIBLE);
				} else {
					SetWifiPasswordActivity.this.textViewErrorPasswordContainsNotAllowedCharacter.setVisibility(View.INVISIBLE);
				}
				if (blPasswordsMatch && blLengthBetween8And12digit && blIsPasswordNonDefault && blContainsNoNotAllowedCharacters) {
					final String passwordWhichShallBeSet = SetWifiPasswordActivity.this.editTextPassword1.getText().toString();

					// When the controller reports no connection, the click does nothing visible:
					// no label and no dialog.
					if (MainController.getInstance().isConnected()) {

						// The password is sent off the UI thread, and the success dialog is shown
						// right after the thread starts, not after setElevatorPassword returns.
						new Thread() {

							@Override public void run() {
								Log.d("SetPasswordActivity", "setElevator Password triggered by MainController");
								MainController.getInstance().setElevatorPassword(passwordWhichShallBeSet);
								Log.d(SetWifiPasswordActivity.this.logTag, "Set new password");
							}
						}.start();

						SetWifiPasswordActivity.this.buildPasswordChangeSuccessfulDialogue();

					}
				}
			}
		});

	}

	/**
	 * This method compares two Strings to be equal. Character case is respected
	 *
	 * @param passwordA
	 * 		Password 1 (usually the string in editTextPassword1)
	 * @param passwordB
	 * 		Password 2 (usually the string in editTextPassword2)
	 *
	 * @return true if equal, false if the strings are not equal or one of them is null
	 */
	private boolean passwordsMatching(String passwordA, String passwordB) {
		// A null on either side counts as a mismatch; otherwise the comparison is case-sensitive,
		// e.g. "Abc12345" and "abc12345" differ.
		if (passwordA != null && passwordB != null) {
			if (passwordA.equals(passwordB)) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}


	/**
	 * This method compares the password input to the default password, if they match then this method returns false
	 *
	 * @param password
	 * 		password to be used for WLAN connectivity
	 *
	 * @return true if the password differs from the default password. False if it is null or equal to the default password
	 */
	private boolean isPasswordNonDefault(String password) {
		if (password == null) {
			return false;
		} else if (password.equals(Properties.DEFAULT_PASSWORD)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * This method checks the length of the two string to match and be between 8 and 12 digits
	 *
	 * @param passwordA
	 * 		password to be used for WLAN connectivity
	 * @param passwordB
	 * 		password to be used for WLAN connectivity
	 *
	 * @return true if the length of the two passwords are ok, else false
	 */
	private boolean lengthBetween8And12digit(String passwordA, String passwordB) {
		if (passwordA != null && passwordB != null) {
			if (passwordsMatching(passwordA, passwordB)) {
				// Length is counted in chars, inclusive at both ends: "abcd1234" (8) and
				// "abcd12345678" (12) pass, while "abc1234" (7) fails.
				if (passwordA.length() >= 8 && passwordA.length() <= 12) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * This method checks for not allowed keyboard characters.
	 *
	 * @param password
	 * 		to be checked for not allowed characters
	 *
	 * @return true if password contains only alpha-numeric characters
	 */
	private boolean containsNoNotAllowedCharacters(String password) {
		// matches tests the whole string. The star lets an empty string pass here, which the
		// length rule then rejects. Only ASCII letters and digits are accepted, so "abc-1234" or
		// an umlaut fails.
		return Pattern.matches("[0-9a-zA-Z]*", password);
	}

	private void switchToLauncherActivity() {
		// Raised before startActivity so controller events arriving during the transition are
		// ignored.
		this.stopProcessingEvents = true;
		Log.d(this.logTag, "!!!!!!!!!!!! Attention: STOP EVENT Processing !!!!!!!!!!!!");
		Log.d(this.logTag, "switchToLauncherActivity called");
		Intent intent = new Intent(this, LauncherActivity.class);
		this.startActivity(intent);
		// Finishing prevents a stale password screen from staying under the new launcher on the
		// back stack.
		this.finish();
	}

	private void buildPasswordChangeSuccessfulDialogue() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.SetWiFiPasswordActivity_Dialogue_Password_Change_Title);
		builder.setMessage(R.string.SetWiFiPasswordActivity_Dialogue_Password_Change_Successful);
		builder.setPositiveButton(R.string.SetWiFiPasswordActivity_Dialogue_Password_Change_OK, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				// Returning to the launcher pauses this screen, which then disconnects Wi-Fi
				// through onPause.
				SetWifiPasswordActivity.this.switchToLauncherActivity();
			}
		});
		AlertDialog dialog = builder.create();

		dialog.show();
	}

	@Override public void update(Observable observable, Object incomingMessage) {

		// Heartbeat ConnectionIsStillAliveEvent messages are dropped silently. Only
		// SOCKET_CONNECTION_LOST triggers an action, other ConnectionEvent types are logged, and
		// any other message type is logged as unexpected.
		if (this.stopProcessingEvents == false) {
			if ((incomingMessage instanceof ConnectionIsStillAliveEvent) == false) {
				if (incomingMessage instanceof ConnectionEvent) {
					ConnectionEvent.ConnectionEventType connectionEvent = ((ConnectionEvent) incomingMessage).getConnectionEventType();
					Log.d(this.logTag, "ConnectionEvent received. Type: " + connectionEvent.toString());
					if (connectionEvent == ConnectionEvent.ConnectionEventType.SOCKET_CONNECTION_LOST) {
						// The toast and the activity switch touch the UI, so they are posted to
						// the main thread.
						this.runOnUiThread(new Runnable() {

							@Override public void run() {
								UiHelper.showToast(SetWifiPasswordActivity.this.getApplicationContext(), SetWifiPasswordActivity.this.getString(R
										                                                                                                               .string.Toast_Wifi_Connection_Lost));
								SetWifiPasswordActivity.this.switchToLauncherActivity();
							}
						});


					} else {
						Log.d(this.logTag, "ERROR: ConnectionEvent Received with undefined Connection Event Type");
					}

				} else {
					Log.d(this.logTag, "!!! Unexpected Event received. InstanceOf: " + incomingMessage.getClass().getName());
				}
			}
		} else {
			Log.d(this.logTag, "Following event not processed: " + incomingMessage.getClass().getName());
		}
	}
}
