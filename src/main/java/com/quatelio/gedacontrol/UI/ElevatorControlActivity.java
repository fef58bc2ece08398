/*
 * Runs a two-step elevator control screen. A slide-to-activate seek bar asks MainController to
 * activate control, and after a short delay the up and down buttons become active. An inactivity
 * countdown then returns the screen to the deactivated state. Commands to MainController go out on
 * short-lived worker threads, while UI changes are posted to the main thread. onResume registers
 * as an observer, clears the hold and switch flags and starts a periodic check task. onPause and
 * onStop undo this, and onStop closes the elevator socket unless the screen is handing over to the
 * password activity.
 */
package com.quatelio.gedacontrol.UI;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quatelio.gedacontrol.Controlling.MainController;
import com.quatelio.gedacontrol.Controlling.Properties;
import com.quatelio.gedacontrol.R;
import com.quatelio.gedacontrol.WiFi.events.ConnectionEvent;
import com.quatelio.gedacontrol.WiFi.events.ESP8266AlreadyActivatedEvent;
import com.quatelio.gedacontrol.WiFi.events.ESP8266DefaultPasswordSetNoElevatorControlEvent;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An activity class that manages the elevator control, handles button clicks, and updates the UI.
 */
public class ElevatorControlActivity extends BaseActivity implements Observer {

	private static final Logger logger = LoggerFactory.getLogger(ElevatorControlActivity.class);
	private final String	logTag = "ElevatorControlActivity";

	SeekBar	sb;
	ImageButton	buttonDown;
	ImageButton	buttonUp;
	ImageButton	buttonStop;
	TextView	textViewActivate;
	ImageView	imageViewWindeAuf;
	ImageView	imageViewWindeAb;
	TextView	textViewActivationCountdown;

	private boolean	 upDownButtonHold;
	/**
	 * upButtonHold and downButtonHold let each button's handler see whether the other is held. For
	 * example, if up is held and then down is pressed, down sends nothing. Releasing down sends no
	 * stop, because up is still held. Only releasing up, with down no longer held, sends the stop.
	 */
	private boolean	 upButtonHold;
	private boolean	 downButtonHold;
	
	/**
	 * Once set, update ignores further events and switchToSetPasswordActivity returns early.
	 * onResume clears it.
	 */
	private boolean	stopProcessingEvents;
	/**
	 * Set just before starting the password activity, so onStop leaves the elevator socket open
	 * for it. onResume clears it.
	 */
	private boolean	switchToPasswordSet;

	Toast		toastWaitForActivation;
	private ScheduledThreadPoolExecutor	executorKeepAlive;
	
	private Vibrator	vibe;  

	/**
	 * With seekBarLastprogress, this makes one slide fire activation only once. A change above 95
	 * triggers only when the previous progress was non-zero and the bar was not already at the
	 * top. A jump straight from 0, such as a tap at the far end, does not activate.
	 */
	boolean				seekBarAlreadyActivated = false;
	int					seekBarLastprogress = 0;
	
	// ##################    Activation Timer Start  ####################
	private final int	activationTime = 15000;
	CountDownTimer		activationTimer;

	/**
	 * Milliseconds between the activation request and the buttons becoming active, counted by
	 * activationDelayTimer.
	 */
	private final int	activationDelay = 2500;
	CountDownTimer		activationDelayTimer;
	//## Activation Timer End ##
		
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_elevator_control);
		
		logger.debug("onCreate called");

		FrameLayout contentFrame = findViewById(R.id.drawer_container); // get content frame reference  
		buildDrawer(contentFrame);

		vibe = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
		sb = findViewById(R.id.seekBarActivation);
		buttonDown = findViewById(R.id.imageButtonDown);
		buttonUp = findViewById(R.id.imageButtonUp);
		buttonStop = findViewById(R.id.imageButtonStop);
		textViewActivate = findViewById(R.id.textViewActivate);
		imageViewWindeAuf = findViewById(R.id.imageViewWindeAuf);
		imageViewWindeAb = findViewById(R.id.imageViewWindeAb);
		textViewActivationCountdown = findViewById(R.id.textViewActivationCountdown);

		// Adds the change-password entry to the drawer. changePassword, overridden below, leads to
		// the password screen.
		drawer.addItem(createMenuItem(MENU_ID_CHANGE_PWD, R.string.action_settings)); 

		initSeekBar();
		initStopButton();
		initUpDownButtons();
		// Starts with the buttons disabled and the seek bar at zero, so control needs a fresh
		// slide.
		setStateDeactivated();
	}
	
	
	@Override
	public void onRestart() {
		super.onRestart();
		logger.debug("onRestart called");
	}
	
	@Override
	public void onStart() {
		super.onStart();
		logger.debug("onStart called");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		logger.debug("onResume called");
		
		// Paired with deleteObserver in onPause, so events are handled only while the screen is in
		// the foreground.
		MainController.getInstance().addObserver(this);
		
		stopProcessingEvents = false;
		switchToPasswordSet = false;

		seekBarAlreadyActivated = false;
		upDownButtonHold = false;
		upButtonHold = false;
		downButtonHold = false;
		
		// Check if Web-Page DefaultPassword was already set before
		if( MainController.getInstance().isESP8266DefaultPasswordSet() ) {
			// That method posts the switch to the UI thread, so it runs after onResume returns.
			ESP8266DefaultPasswordSetDetected();
		}
		// Sicherheitshalber Timestamp löschen, damit sofort bei Verbindung der eigene Timestamp wieder erstellt wird.
		MainController.getInstance().setCurrentKeepAliveTimeStampForActivity( 0 );
		
		// A new single-thread executor is built on every resume. One left by a pause without a
		// stop is shut down first, and onStop shuts it down and drops it, so at most one
		// keep-alive check runs at a time.
		if( executorKeepAlive != null ) {
			executorKeepAlive.shutdownNow();
		}
		executorKeepAlive = new ScheduledThreadPoolExecutor(1);
		// Checks the socket connection at a regular interval of 500msec
		executorKeepAlive.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);

		// An initial delay of 0 runs the first check at once. Later runs follow at the Properties
		// interval, read as milliseconds.
		executorKeepAlive.scheduleAtFixedRate(
				new CheckSocketConnectionIsAlive(), 
				0, /* initial Delay */ 
				Properties.connectionKeepAliveActivitySocketConnectionInterval, 
				TimeUnit.MILLISECONDS);
	}
	
	
	@Override
	public void onPause() {
		super.onPause();
		logger.debug("onPause called");
		// Leaving the foreground sends deactivation and resets the UI, so the buttons are not left
		// active behind another screen.
		triggerAllStopActions();
		MainController.getInstance().deleteObserver(this);
	}
	
	
	@Override
	public void onStop() {
		super.onStop();
		logger.debug("onStop called");
		
		stopResetActivationTime();
		// Clears the flag so the next onResume of this screen does not jump straight to the
		// password screen again.
		MainController.getInstance().resetESP8266DefaultPasswordSet();
		// When switching to the password screen, the socket stays open for that activity to use.
		if( !switchToPasswordSet ) {
			MainController.getInstance().disconnectElevatorSocketConnection();
		}
		try {
			if( executorKeepAlive != null ) {
				executorKeepAlive.shutdownNow();
				executorKeepAlive = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		// Finishing here means a later visit creates a new instance, which runs onCreate and
		// starts deactivated.
		finish(); // activity is no longer visible
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		logger.debug("onDestroy called");
		// The activity is about to be destroyed.
	}

	
	@Override
	public void onBackPressed () {
		
	    // Closes the socket before the default back handling finishes the activity.
	    MainController.getInstance().disconnectElevatorSocketConnection();

	    super.onBackPressed();
		
	    return;
	}

	
	// ## onRestoreInstanceState Start ##
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restore state members from saved instance
		vibe = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
	}
	// ## onRestoreInstanceState End ##


	private void stopResetActivationTime() {
		// activationTimer stays null until the buttons have first been activated, so before then
		// this does nothing.
		if( activationTimer != null ) {
			activationTimer.cancel();							
			textViewActivationCountdown.setText("15");			
		}
	}
	
	
	private void initSeekBar() {
		
		sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onStopTrackingTouch(SeekBar seekBar) {}

			public void onStartTrackingTouch(SeekBar seekBar) {}

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Anything above 95 counts as a full slide. For example, 97 is snapped to 100 and
				// treated as the end.
				if( progress > 95 ) {
					sb.setProgress(100);
					if (seekBarLastprogress != 0 && seekBarAlreadyActivated == false) {
						// The activation request runs on a worker thread. activationProcessStarted
						// starts the local delay at the same time, without waiting for a reply.
						Thread thread = new Thread() {
							public void run() {
								MainController.getInstance().setElevatorControlActivated();
							}
						};
						thread.start();

						activationProcessStarted();
					}
					seekBarAlreadyActivated = true;
					// The bar stays locked at the top until setStateDeactivated re-enables it and
					// resets it to 0.
					sb.setEnabled(false);
				} else {
					// Sliding back below the threshold allows a new activation on the next slide
					// to the end.
					seekBarAlreadyActivated = false;
				}
				seekBarLastprogress = progress;

			}
		});

	}


	private void initStopButton() {

		buttonStop.setEnabled(true);

		buttonStop.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {

				// Acts on ACTION_DOWN, so stopping happens at the touch rather than on release.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					triggerAllStopActions();
				}

				// Returning false leaves the event unconsumed, so the button's default touch
				// handling still runs.
				return false;
			}
		});
	}


	private void initUpDownButtons() {

		ElevatorControlActivity.this.buttonUp.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {

					upDownButtonHold = true;
					upButtonHold = true;

					// stop Activation Timer (canceling an inactive CountDownTimer instance is allowed))
					stopResetActivationTime();

					if (downButtonHold == false) {

						Thread thread = new Thread() {
							public void run() {
								MainController.getInstance().elevatorUp();
							}
						};
						thread.start();

						// Vibrate for 50 milliseconds
						ElevatorControlActivity.this.vibe.vibrate(50);
					}
				} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					upDownButtonHold = false;
					upButtonHold = false;

					// restart the activation timer
					ElevatorControlActivity.this.activationTimer.start();
					

					if( downButtonHold == false ) {

						// Stop is sent a second time after 30 ms. The sleep runs on this worker
						// thread, so the UI thread is not blocked.
						Thread thread = new Thread(){
							public void run() {
								MainController.getInstance().elevatorStop();
								try {
									sleep(30);
									MainController.getInstance().elevatorStop();
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						};
						thread.start();

						// Vibrate for 50 milliseconds
						ElevatorControlActivity.this.vibe.vibrate(50);
					}
				}
				// Not consuming the event keeps the button's pressed state and default handling
				// working.
				return false;
			}
		});

		ElevatorControlActivity.this.buttonDown
				.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {

						if (event.getAction() == MotionEvent.ACTION_DOWN) {

							upDownButtonHold = true;
							downButtonHold = true;

							// stop Activation Timer (canceling an inactive CountDownTimer instance is allowed))
							stopResetActivationTime();

							// Mirrors the up handler: no down command while up is held, and no
							// stop on release while up is still held.
							if( upButtonHold == false ) {

								Thread thread = new Thread() {
									public void run() {
										MainController.getInstance().elevatorDown();
									}
								};
								thread.start();

								// Vibrate for 50 milliseconds
								ElevatorControlActivity.this.vibe.vibrate(50);
							}
						} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
							upDownButtonHold = false;
							downButtonHold = false;

							// restart the activation timer
							ElevatorControlActivity.this.activationTimer.start();
							

							if( upButtonHold == false ) {

								Thread thread = new Thread(){
									public void run() {
										MainController.getInstance().elevatorStop();
										try {
											sleep(30);
											MainController.getInstance().elevatorStop();
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}
								};
								thread.start();

								// Vibrate for 50 milliseconds
								ElevatorControlActivity.this.vibe.vibrate(50);
							}
						}
						return false;
					}
				});
	}


	private void activationProcessStarted() {
		// Locks the bar during the delay so a second slide cannot send another activation request.
		sb.setEnabled(false);
		
		UiHelper.showToast(getApplicationContext(), getString(R.string.Toast_Wait_ForActivation));
		
		// Timer to start Activation Delay Period
		activationDelayTimer = new CountDownTimer(activationDelay, 500) {

			public void onTick(long millisUntilFinished) { 			}

			public void onFinish() {
				setStateActivated();
			}
		};
		activationDelayTimer.start();
	}


	private void triggerAllStopActions() {
		// send stop command
		Thread thread = new Thread(){
			public void run() {
				MainController.getInstance().setElevatorControlDeactivated();
			}
		};
		thread.start();
		
		// Disable delay activation
		if( activationDelayTimer != null ) {
			activationDelayTimer.cancel();
		}

		setStateDeactivated();				
	}

	
	// 	Actions for state: Activatios Period
	private void setStateActivated() {
		buttonDown.setEnabled(true);
		buttonUp.setEnabled(true);
		
		buttonDown.setImageResource(R.drawable.green_down_full_transparent);  
		buttonUp.setImageResource(R.drawable.green_up_full_transparent);  
		
		// Timer zum zurücksetzen des Buttons nach Inaktivität
		activationTimer = new CountDownTimer(activationTime, 1000) { 

			public void onTick(long millisUntilFinished) {
				// called every 1000 or provided milliseconds.
				textViewActivationCountdown.setText("" + (millisUntilFinished / 1000));
			}


			// When the time runs out, this sends deactivation and returns the UI to the
			// deactivated state, just as a stop would.
			public void onFinish() {
				Thread thread = new Thread(){
					public void run() {
						MainController.getInstance().setElevatorControlDeactivated();
					}
				};
				thread.start();

				setStateDeactivated();
			}
		}.start();
		
		
	}


	// Actions for state: Deactivated
	private void setStateDeactivated() {
		logger.debug("setStateDeactivated called");
			
		sb.setEnabled(true);
		buttonDown.setEnabled(false);
		buttonUp.setEnabled(false);
		
		buttonDown.setImageResource(R.drawable.green_down_full_transparent_deactiviert);  
		buttonUp.setImageResource(R.drawable.green_up_full_transparent_deactiviert);  
		
		// stop Activation Timer (canceling an inactive CountDownTimer instance is allowed))
		stopResetActivationTime();
		// Overwrites the "15" that stopResetActivationTime may have written, so no number shows
		// while deactivated.
		textViewActivationCountdown.setText("");

		// Resetting to 0 fires onProgressChanged, which clears seekBarAlreadyActivated and sets
		// seekBarLastprogress to 0 for the next slide.
		sb.setProgress(0);
	}


	private void showToastAlreadyActivated() {
		
		// Posting to the UI thread lets this be called from update regardless of the caller's
		// thread.
		runOnUiThread(new Runnable() {
			public void run() {
				UiHelper.showToast(getApplicationContext(), getString(R.string.Toast_Already_Activated) );
			}
		});
	}


	private void switchToLauncherActivity() {		

		// stop receiving messages
		stopProcessingEvents = true;
		logger.debug("!!!!!!!!!!!! Attention: STOP EVENT Processing !!!!!!!!!!!!");
		
		logger.debug("switchToLauncherActivity called");
		
		// Only finishes the activity. No new activity is started here, so the back stack decides
		// what shows next.
		finish(); // activity is no longer visible
	}
	
	
	@Override
	protected void changePassword() {
			
		switchToSetPasswordActivity();
	}


	private void switchToSetPasswordActivity() {
		
		// A switch that an earlier event already posted has run.
		if( stopProcessingEvents ) return;
	    // stop receiving messages

		stopProcessingEvents = true;
		logger.debug("!!!!!!!!!!!! Attention: STOP EVENT Processing !!!!!!!!!!!!");

		logger.debug("switchToSetPasswordActivity called");
		
		// Sends deactivation and resets the UI before leaving, so control is not left active.
		triggerAllStopActions();
		
		// start SetPasswordActivity Activity
		switchToPasswordSet = true;
		startActivity(new Intent(this, SetWifiPasswordActivity.class));
		finish();
	}
	

	private void processKeepAlive() {

		// MainController internal
		MainController.getInstance().setCurrentKeepAliveTimeStampForActivity( System.currentTimeMillis() );

	}

	

	private void connectionLost() {

		// Set Timestamp to 0, to prevent repeated call of this method
		MainController.getInstance().setCurrentKeepAliveTimeStampForActivity( 0 );

		// Toast and finish are UI work, so they are posted to the main thread.
		runOnUiThread(new Runnable() {
		    public void run() {		    	
		    	UiHelper.showToast(getApplicationContext(), getString(R.string.Toast_Wifi_Connection_Lost) );

		    	switchToLauncherActivity();
		    }
		});

	}
	

	/**
	 * Switches to the password setup activity on the UI thread,
	 * stopping the elevator control on the way.
	 */
	private void ESP8266DefaultPasswordSetDetected() {
			// A detection from onResume and one from an event can both arrive. The
			// stopProcessingEvents guard in switchToSetPasswordActivity lets only the first one
			// switch.
			runOnUiThread(new Runnable () {	
				public void run() {		
					
					logger.debug("ESP8266DefaultPasswordSetNoElevatorControlEvent received");

					switchToSetPasswordActivity();
	            }
	        });
	}

	
	@Override
	public void update(Observable observable, Object data) {
		// Events coming from MainController
		if( stopProcessingEvents == false ) {
		
			// Handle different Event Types
			if (data instanceof ConnectionEvent) {

				ConnectionEvent.ConnectionEventType connectionEventType = ((ConnectionEvent) data).getConnectionEventType();

				logger.debug("ConnectionEvent received. Type: " + connectionEventType.toString()  );

				if( connectionEventType ==  ConnectionEvent.ConnectionEventType.SOCKET_CONNECTION_LOST ) {
			    	System.out.println("$$$$$$$$$$$$$$$$$$$$$$ Connection Lost in ElevatorControlActivity !!!! $$$$$$$$$$$$$$$$$$$$$$$");
			    	
			    	// connectionLost posts its own UI work too; when run on the UI thread,
			    	// runOnUiThread executes at once.
			    	runOnUiThread(new Runnable() {
			    	   public void run() {
			    		   connectionLost();
			    	   }
			    	});

				} else {
					logger.debug("ERROR: ConnectionEvent Received with undefined Connection Event Type" );
				}
			} else if (data instanceof ESP8266AlreadyActivatedEvent) {
				logger.debug("ESP8266AlreadyActivatedEvent received" );

				// Deactivate Timer, because the App and the ESP8266 Module are out of sync
				runOnUiThread(new Runnable() {	
					public void run() {	

						if( activationDelayTimer != null ) {
							activationDelayTimer.cancel();
						}
						setStateDeactivated();
		            }
		        });
				
				if( toastWaitForActivation != null ) { toastWaitForActivation.cancel(); }
				
				// Tells the user that control is already active.
				showToastAlreadyActivated();

			} else if (data instanceof ESP8266DefaultPasswordSetNoElevatorControlEvent) {
									
				// The controller reports that the default password is set, so control moves to the
				// password screen.
				ESP8266DefaultPasswordSetDetected();
	
	        } else {
	        	logger.debug("!!! Unexpected Event received. InstanceOf: " + data.getClass().getName() );
	        }
		} else {
        	// Logs events that arrive after a switch has begun, by class name only.
        	logger.debug("Following event not processed: " + data.getClass().getName() );			
		}	
		
	}
	

}
