package com.quatelio.gedacontrol.UI;

import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.quatelio.gedacontrol.Controlling.MainController;
import com.quatelio.gedacontrol.R;
import com.quatelio.gedacontrol.WiFi.events.ConnectionEvent;

import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An activity that displays a screen which shows all the actions needed to establish the connection to the elevator.
 */
public class EstablishConnectionActivity extends BaseActivity implements Observer {

	private static final Logger logger = LoggerFactory.getLogger(EstablishConnectionActivity.class);
	private final String	logTag = "EstablishConnectionActi";
	
	public static final String STOP_PROCESSING_EVENTS = "STOP_PROCESSING_EVENTS";
	
	private boolean	stopProcessingEvents;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_establish_connection);
		
	    FrameLayout contentFrame = findViewById(R.id.drawer_container); // get content frame reference  
	    buildDrawer(contentFrame);
	}

	
	@Override
	public void onRestart() {
		logger.debug("onRestart called");
		super.onRestart();
	}
	
	
	@Override
	public void onStart() {
		logger.debug("onStart called");
		super.onStart();
	}
	
	
	@Override
	public void onResume() {
		logger.debug("onResume called");
				
		super.onResume();
		
		// Drops the change-password drawer item that ElevatorControlActivity adds.
		drawer.removeItem(MENU_ID_CHANGE_PWD);
		
		MainController.getInstance().addObserver(this);
		
		stopProcessingEvents = false;

		// The keep-alive timestamp is cleared before connecting, as ElevatorControlActivity does
		// on resume.
		MainController.getInstance().setCurrentKeepAliveTimeStampForActivity( 0 );
		
		// A new connection attempt starts on every resume, and its outcome arrives as a
		// ConnectionEvent in update().
		connectToElevator();

	}

	
	@Override
	public void onPause() {
		logger.debug("onPause called");
		
		super.onPause();

		MainController.getInstance().deleteObserver(this);

		// The screen finishes as soon as it loses the foreground, so it is never resumed. A return
		// goes through a new instance and a new connect.
		finish();
	}
	
	
	@Override
	public void onStop() {
		logger.debug("onStop called");
		
		super.onStop();
	}
	
	
	@Override
	public void onDestroy() {		
		logger.debug("onDestroy called");
		super.onDestroy();
		// The activity is about to be destroyed.

	}

	
	@Override
	public void onBackPressed () {
		MainController.getInstance().disconnectElevatorSocketConnection();
		super.onBackPressed();
		
		// After the default back handling, the launcher is started explicitly.
		// switchToLauncherActivity also sets stopProcessingEvents, so later connection events are
		// ignored.
		this.switchToLauncherActivity();
	    return;
	}
	

	// ## onSaveInstanceState Start ##
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
	  super.onSaveInstanceState(savedInstanceState);
	  savedInstanceState.putBoolean( STOP_PROCESSING_EVENTS, stopProcessingEvents);
	}
	// ## onSaveInstanceState End ##
	

	// ## onRestoreInstanceState Start ##
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restore state members from saved instance

		stopProcessingEvents = savedInstanceState.getBoolean( STOP_PROCESSING_EVENTS );
	}
	// ## onRestoreInstanceState End ##
	

	private void connectToElevator() {

		// Connecting runs off the UI thread, and the result comes back only through update().
		Thread thread = new Thread(){
			public void run() {
				MainController.getInstance().connectToElevator();
				logger.debug("connect to Elevator was called.");
			}
		};
	    thread.start();
		
	}
	

	private void switchToElevatorControlActivity() {
		
		// A switch that an earlier event already posted has run.
		if( stopProcessingEvents ) return;
		// stop receiving messages
		stopProcessingEvents = true;
		// The flag is set before switching, so events checked after this point cannot start a
		// second switch.
		logger.debug("!!!!!!!!!!!! Attention: STOP EVENT Processing !!!!!!!!!!!!");
		
		logger.debug("switchToElevatorControlActivity was called.");

		// switch to Elevator Control Activity
		startActivity(new Intent(this, ElevatorControlActivity.class));
		finish(); // activity is no longer visible
		
	}


	private void switchToLauncherActivity() {		

		// A switch that an earlier event already posted has run.
		if( stopProcessingEvents ) return;
		// stop receiving messages
		stopProcessingEvents = true;
		logger.debug("!!!!!!!!!!!! Attention: STOP EVENT Processing !!!!!!!!!!!!");
		
		logger.debug("switchToLauncherActivity called");
		
		// switch back to Launcher Activity
		startActivity(new Intent(this, LauncherActivity.class));
		finish(); // activity is no longer visible
	}
	
	
	@Override
	public void update(Observable observable, Object data) {
		// Events coming from MainController
		if( stopProcessingEvents == false ) {
		
			// Handle different Event Types
			if (data instanceof ConnectionEvent) {
	
				ConnectionEvent.ConnectionEventType connectionEventType = ((ConnectionEvent) data).getConnectionEventType();

				logger.debug("ConnectionEvent received. Type: " + connectionEventType.toString()  );

				if( connectionEventType ==  ConnectionEvent.ConnectionEventType.SOCKET_CONNECTED_SUCCESSFUL ) {

					// Posted to the UI thread because update() runs on the thread that notifies
					// the observers.
					runOnUiThread(new Runnable() {
					    public void run() {
							switchToElevatorControlActivity();
					    }
					});

				} else if( connectionEventType ==  ConnectionEvent.ConnectionEventType.SOCKET_CONNECT_FAILED ) {
					// A failed connect and a lost connection both end at the launcher with a
					// toast.
					runOnUiThread(new Runnable() {
					    public void run() {		 	
					    	UiHelper.showToast(getApplicationContext(), getString(R.string.Toast_Connection_Refused) );
							switchToLauncherActivity();
					    }
					});	

				} else if( connectionEventType ==  ConnectionEvent.ConnectionEventType.SOCKET_CONNECTION_LOST ) {
					// Connection was lost
					// One reason could be that Wi-Fi Connection was lost
					runOnUiThread(new Runnable() {
					    public void run() {		    	
					    	UiHelper.showToast(getApplicationContext(), getString(R.string.Toast_Wifi_Connection_Lost) );

							switchToLauncherActivity();

					    }
					});
					
				} else {
					logger.debug("ERROR: ConnectionEvent Received with undefined Connection Event Type" );
				}
			
	        } else {
	        	logger.debug("!!! Unexpected Event received. InstanceOf: " + data.getClass().getName() );
	        }
		} else {
        	logger.debug("Following event not processed: " + data.getClass().getName() );			
		}	
		
   }
}
