/*
 * Process-wide hub between the screens and the elevator link: it owns a SocketConnection and a
 * WifiConnectionHelper, observes both, and passes each recognised event on to its own observers
 * after updating its state. Command methods go through ensureConnection, which forwards a command
 * only while the connected flag is set, and that flag turns true only on a
 * SOCKET_CONNECTED_SUCCESSFUL event or a call to setStateConneted. connectToElevator starts a
 * fresh socket and blocks further attempts until a connected, failed or lost event clears the
 * in-progress flag. The keep-alive time stamp and default-password flag are shared with the UI,
 * and a lost connection resets both.
 */
package com.quatelio.gedacontrol.Controlling;

import android.net.wifi.WifiManager;
import android.util.Log;

import com.quatelio.gedacontrol.WiFi.SocketConnection;
import com.quatelio.gedacontrol.WiFi.WifiConnectionHelper;
import com.quatelio.gedacontrol.WiFi.events.ConnectionEvent;
import com.quatelio.gedacontrol.WiFi.events.ConnectionIsStillAliveEvent;
import com.quatelio.gedacontrol.WiFi.events.ESP8266AlreadyActivatedEvent;
import com.quatelio.gedacontrol.WiFi.events.ESP8266DefaultPasswordSetNoElevatorControlEvent;

import java.util.Observable;
import java.util.Observer;

public class MainController extends Observable implements Observer {

    private static MainController mainControllerInstance;

    private final String logTag="MainController";

    /**
     * Replaced on each connectToElevator attempt; the command methods send through whichever
     * instance is current.
     */
    SocketConnection elevatorConnection;
    WifiConnectionHelper wifiConnectionHelper;
    /**
     * Gate for every command method; cleared by setStateDisconnected, which ensureConnection and
     * the lost-connection event both call.
     */
    private boolean isConnected;
    /**
     * Set when the booster reports its default password; cleared on disconnect, failed connect and
     * lost connection.
     */
    private boolean isESP8266DefaultPasswordSet;

    /**
     * Milliseconds of the last keep-alive accepted by the UI check; 0 means none yet, and
     * CheckSocketConnectionIsAlive then stamps the current time.
     */
    private long currentKeepAliveTimeStampForActivity;

    /**
     * True from a connectToElevator call until a connected, failed or lost ConnectionEvent
     * arrives; while true, further connect calls do nothing.
     */
    private boolean ConnectionAttemptCurrentlyInProgress;
    WifiManager wifiManager;

    private MainController() {
        isConnected=false;
        elevatorConnection = new SocketConnection();
        ConnectionAttemptCurrentlyInProgress = false;
        elevatorConnection.addObserver(this);
        wifiConnectionHelper = new WifiConnectionHelper();
        wifiConnectionHelper.addObserver(this);
        currentKeepAliveTimeStampForActivity=0;
        isESP8266DefaultPasswordSet =false;
        Log.d(logTag,"MainController created");
    }


    /**
     * The second null check inside the lock stops a thread that waited on it from building a
     * second controller.
     */
    public static MainController getInstance() {
        if (mainControllerInstance == null) {
            synchronized (MainController.class) {
                if (mainControllerInstance == null) {
                    Log.d("MainController","!!!!!!!!!!!!!!!!!!! Attention New MainController Instance created !!!!!!!!!!!!!!!!!!!!!!!!");
                    mainControllerInstance =new MainController();
                }
            }
        }
        return mainControllerInstance;
    }

    /**
     * synchronized so two callers cannot both see no attempt in progress and open two sockets.
     */
    public synchronized void connectToElevator(){
        Log.d(logTag,"MainController: connectToElevator called");
        if (!ConnectionAttemptCurrentlyInProgress) {
            // A new socket per attempt; registering before connect() lets the result event reach
            // update.
            elevatorConnection = new SocketConnection();
            elevatorConnection.addObserver(this);
            elevatorConnection.connect();
        }
        else {
            Log.d(logTag, " Connection Attempt Currently in Progress");
        }
        // Set even when the attempt was skipped; only update clears it again.
        ConnectionAttemptCurrentlyInProgress = true;

    }



    public void setWifiManager(WifiManager wifiMan){
        wifiManager =wifiMan;
    }

    public WifiManager getWifiManager(){
        return  wifiManager;
    }

    /**
     * setWifiManager must be called first, as wifiManager is null until then. Passing true to
     * enableNetwork also asks Android to disable the other configured networks so this one is
     * joined.
     */
    public void triggerWiFIconnetionToElevator(){

        int networkID= wifiConnectionHelper.getGEDA_ElevatorNetworkID(wifiManager);
        Log.d(logTag,"triggerWiFIconnetionToElevator got NetworkID: " + networkID);
        wifiManager.enableNetwork(networkID,true);

    }

    /**
     * Sends the elevator control activation.
     * If connection missing, set state to disconnected.
     */
    public void setElevatorControlActivated(){
        Log.d(logTag,"setElevatorControlActivated called");
        if (ensureConnection()) {
            elevatorConnection.sendElevatorControlActivated();
        }
    }

    /**
     * Sends the elevator control deactivation.
     * If connection missing, set state to disconnected.
     */
    public void setElevatorControlDeactivated(){
        if (ensureConnection()) {
            elevatorConnection.sendElevatorControlDeactivated();
        }
    }


    /**
     * Sends the up command.
     * If connection missing, set state to disconnected.
     */
    public void elevatorUp(){
        if (ensureConnection()) {
            elevatorConnection.sendUpCommand();
        }
    }

    /**
     * Sends the down command.
     * If connection missing, set state to disconnected.
     */
    public void elevatorDown(){
        if (ensureConnection()) {
            elevatorConnection.sendDownCommand();
        }
    }

    /**
     * Sends the stop command.
     * If connection missing, set state to disconnected.
     */
    public void elevatorStop(){
        if (ensureConnection()) {
            elevatorConnection.sendStopCommand();
        }
    }


    public void setElevatorPassword(String NewPassword){
        if (ensureConnection()) {
            elevatorConnection.sendSetPasswordCommand(NewPassword);
        }
    }

    public boolean isESP8266DefaultPasswordSet() {
        return isESP8266DefaultPasswordSet;
    }

    public void resetESP8266DefaultPasswordSet(){
        isESP8266DefaultPasswordSet =false;
    }

    public void setCurrentKeepAliveTimeStampForActivity(long currentTimeStamp) {
        this.currentKeepAliveTimeStampForActivity = currentTimeStamp;
    }

    public long getCurrentKeepAliveTimeStampForActivity() {
        return this.currentKeepAliveTimeStampForActivity ;
    }


    /**
     * If connection missing, set state to disconnected.
     * @return True if Connection is still present.
     */
    private boolean ensureConnection(){
        if (isConnected==true && elevatorConnection != null) {
            return true;
        }
        else {
           setStateDisconnected();
            return false;
        }

    }

    /**
     * Called to disconnect the Socket Connection to the Wi-Fi booster.
     */
    public void disconnectElevatorSocketConnection(){
        Log.d(logTag,"disconnectElevatorSocketConnection called");
        resetESP8266DefaultPasswordSet();
        if(elevatorConnection!=null){
            elevatorConnection.disconnect();
        }
    }

    /**
     * set the current State to disconnected
     */
    public void setStateDisconnected(){
        isConnected=false;
    }

    public void setStateConneted(){
        isConnected=true;
    }

    public boolean isConnected(){
        return isConnected;
    }

    /**
     * Each branch updates local state before re-publishing the same event object, so the
     * controller's observers already see the new state when notified.
     */
    @Override
    public void update(Observable o, Object arg) {
        // General update method for all Elevator-Objects

        if (arg instanceof ConnectionEvent) {
            ConnectionEvent connevent = (ConnectionEvent)arg;
            ConnectionEvent.ConnectionEventType eventType = connevent.getConnectionEventType();
            Log.d(logTag,"ConnectionEvent received. Type: "+ eventType.toString());

            if(eventType==ConnectionEvent.ConnectionEventType.SOCKET_CONNECTED_SUCCESSFUL ){
                ConnectionAttemptCurrentlyInProgress= false;
                setStateConneted();
                // java.util.Observable ignores notifyObservers unless setChanged was called just
                // before.
                setChanged();
                notifyObservers(connevent);
            }
            else if(eventType==ConnectionEvent.ConnectionEventType.SOCKET_CONNECT_FAILED ){
                ConnectionAttemptCurrentlyInProgress= false;
                resetESP8266DefaultPasswordSet();
                setChanged();
                notifyObservers(connevent);
            }
            else if(eventType== ConnectionEvent.ConnectionEventType.SOCKET_CONNECTION_LOST){
                ConnectionAttemptCurrentlyInProgress= false;
                setStateDisconnected();
                resetESP8266DefaultPasswordSet();
                setCurrentKeepAliveTimeStampForActivity(0);
                setChanged();
                notifyObservers(connevent);
            }
            else { //should not happen, all Connection Events should be handled above.
                Log.d(logTag,"ERROR: ConnectionEvent Received with undefined Connection Event Type");
            }
        }
        else if ( arg instanceof ConnectionIsStillAliveEvent) {
            setChanged();
            notifyObservers(arg);
        }
        else if (arg instanceof ESP8266AlreadyActivatedEvent) {
            Log.d(logTag,"ESP8266AlreadyActivatedEvent received");
            setChanged();
            notifyObservers(arg);
        }
        else if (arg instanceof ESP8266DefaultPasswordSetNoElevatorControlEvent) {
            Log.d(logTag,"ESP8266DefaultPasswordSetNoElevatorControlEvent received");
            isESP8266DefaultPasswordSet =true;
            setChanged();
            notifyObservers(arg);
        }
        else {
            // Any other payload is only logged, never forwarded.
            Log.d(logTag,"!!! Unexpected Event received. InstanceOf: " + arg.getClass().getName());
        }


    }
}
