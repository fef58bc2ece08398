/*
 * Keeps one TCP connection to the elevator host on the local network, sends single-line text
 * commands and turns incoming bytes into events. connect schedules a connection attempt on a retry
 * executor, and the attempt reports back through update. On failure update schedules further
 * attempts. On success it starts a byte-reading thread and a keep-alive task that sends a
 * keep-alive every 40 ms and declares the connection lost when no keep-alive has come back for 5
 * s. Connection, failure, loss and device notices are passed on to this object's own observers.
 * The listener thread, the executor tasks and callers share the socket, its streams and the
 * keep-alive timestamp.
 */
package com.quatelio.gedacontrol.WiFi;

import android.util.Log;

import com.quatelio.gedacontrol.Controlling.MainController;
import com.quatelio.gedacontrol.Controlling.Properties;
import com.quatelio.gedacontrol.WiFi.events.ConnectionEvent;
import com.quatelio.gedacontrol.WiFi.events.ESP8266AlreadyActivatedEvent;
import com.quatelio.gedacontrol.WiFi.events.ESP8266DefaultPasswordSetNoElevatorControlEvent;
import com.quatelio.gedacontrol.esp8266Protocol.ESP8266ProtocolBuilder;
import com.quatelio.gedacontrol.esp8266Protocol.ESP8266ProtocolParser;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SocketConnection extends Observable implements Observer {

    private final String logTag = "SocketConnection";
    /**
     * Created on the connection thread once the socket opens and null before that, so sendCommand
     * checks it.
     */
    PrintWriter socketOutputStream;
    BufferedInputStream socketInputStream;
    private Socket socket;
    /**
     * Time in ms of the last keep-alive seen; 0 means the timeout check is not armed.
     */
    private long timestampOfLastKeepAlive;
    /**
     * Volatile because it is written on other threads and polled by the listener loop.
     */
    private volatile boolean connectionEstablished = false;
    private Thread listenToConnectionTread;

    /**
     * Milliseconds without a keep-alive after which the connection counts as lost.
     */
    private final int connectionTimeOut = 5000;

    private ScheduledThreadPoolExecutor executorServiceRetry;
    private ScheduledThreadPoolExecutor executorKeepAlive;

    private final int numberOfConnectionRetries = 25; // means there are 25+1 connection tries!
    private int connectionRetryAttempts = 0;

    public SocketConnection() {
        // Empty constructor!
    }


    /**
     * Starts a fresh sequence of attempts: the retry counter goes back to 0 and the first attempt
     * runs after 500 ms on a new executor.
     */
    public void connect() {
        connectionRetryAttempts = 0;
        executorServiceRetry = new ScheduledThreadPoolExecutor(2);
        executorServiceRetry.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);

        EstablishConnectionRunnbale establishConnectionRunnable = new EstablishConnectionRunnbale();
        // This object observes the attempt, and Observable notifies synchronously, so the result
        // arrives in update on the executor thread.
        establishConnectionRunnable.addObserver(this);
        executorServiceRetry.schedule(establishConnectionRunnable, 500, TimeUnit.MILLISECONDS);
    }

    /**
     * Schedules one more attempt after 100 ms, creating the executor if a shutdown left it null.
     */
    public void retryConnection() {

        if (executorServiceRetry == null) {
            Log.e(logTag, "executorServiceRetry is NULL!!! -> executorServiceRetry new created");
            executorServiceRetry = new ScheduledThreadPoolExecutor(2);
            executorServiceRetry.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
        }

        EstablishConnectionRunnbale establishConnectionRunnable = new EstablishConnectionRunnbale();
        establishConnectionRunnable.addObserver(this);
        executorServiceRetry.schedule(establishConnectionRunnable, 100, TimeUnit.MILLISECONDS);
    }

    //######################### Commands from here on ###################################

    public void sendElevatorControlActivated() {
        sendCommand("$01a%");
        Log.d(logTag, "########################## Activated sent ########################## ");
    }

    public void sendElevatorControlDeactivated() {
        sendCommand("$01c%");
        Log.d(logTag, "########################## Deactivated sent ########################## ");
    }

    public void sendUpCommand() {
        sendCommand("$01u%");
    }

    public void sendCloseConnectionCommand() {
        sendCommand("$01e%");
    }

    public void sendDownCommand() {
        sendCommand("$01d%");
    }

    public void sendStopCommand() {
        sendCommand("$01s%");
    }

    /**
     * Sent every 40 ms by the keep-alive task; sendCommand leaves it out of the log.
     */
    public void sendKeepAlive() {
        sendCommand("k");
    }

    public void sendSetPasswordCommand(String newPW) {
        sendCommand(ESP8266ProtocolBuilder.buildSetPasswordCommand(newPW));
    }

    //###########################################################

    private void keepAliveReceived() {

        // The same timestamp is also handed to the MainController singleton.
        timestampOfLastKeepAlive = System.currentTimeMillis();
        MainController.getInstance().setCurrentKeepAliveTimeStampForActivity(timestampOfLastKeepAlive);

    }

    public void checkConnectionStillActive() {

        // The connection counts as lost once more than 5000 ms have passed since the last
        // keep-alive; for example, last at 10000 and now 15001 gives 15000 < 15001. The nonzero
        // test keeps a reset timestamp from counting as a timeout.
        if (timestampOfLastKeepAlive + connectionTimeOut < System.currentTimeMillis() && timestampOfLastKeepAlive != 0) {
            Log.d(logTag, "%%%  Disconected by connection time out! Time difference : " + (timestampOfLastKeepAlive - System.currentTimeMillis()));
            connectionLost();
        }
    }

    /**
     * This method is called before the start of the KeepAlvie sending threat to ensure the
     * check of the connection is done correctly!
     */
    public void resetTimeStampOfLastKeepAlive() {
        Log.d(logTag, "resetTimeStampOfLastKeepAlive called");
        this.timestampOfLastKeepAlive = 0;
    }

    /**
     * Sends the close command while the writer is still open, then closes everything. Exceptions,
     * such as null streams when no socket was ever opened, are only printed. connectionLost runs
     * either way, so observers get a loss event.
     */
    public void disconnect() {
        Log.d(logTag, "Disconnect called");

        try {
            sendCloseConnectionCommand();

            connectionEstablished = false;
            socketOutputStream.close();
            socketInputStream.close();

            socket.close();

            if (executorKeepAlive != null) {
                executorKeepAlive.shutdownNow();
                executorKeepAlive = null;
            }

            if (executorServiceRetry != null) {
                executorServiceRetry.shutdownNow();
                executorServiceRetry = null;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        connectionLost();

    }

    /**
     * Each command goes out as one line, and the writer flushes on println. With no writer yet,
     * the timestamp is reset to 0, which disarms the timeout check until a keep-alive is seen.
     */
    public void sendCommand(String commandToSend) {
        if (!commandToSend.equals("k"))
            Log.d(logTag, "Command send: " + commandToSend);
        if (socketOutputStream != null)
            socketOutputStream.println(commandToSend);
        else
            resetTimeStampOfLastKeepAlive();
    }

    /**
     * Each received byte is parsed on its own. Only keep-alive, already-activated and
     * default-password bytes have an effect, and the latter two are forwarded to observers as
     * events.
     */
    public void handleReceivedCommand(Byte receivedByte) {

        ESP8266ProtocolParser.ESP8266ProtolCMDs incomingCMD = ESP8266ProtocolParser.parseCommand(receivedByte);

        if (incomingCMD == ESP8266ProtocolParser.ESP8266ProtolCMDs.KEEPT_ALIVE) {
            keepAliveReceived();
        } else if (incomingCMD == ESP8266ProtocolParser.ESP8266ProtolCMDs.ALREADY_ACTIVATED) {
            Log.d(logTag, "Already Activated Command from ESP8266 received");
            setChanged();
            notifyObservers(new ESP8266AlreadyActivatedEvent(this));
        } else if (incomingCMD == ESP8266ProtocolParser.ESP8266ProtolCMDs.DEFAULT_PW_SET) {
            Log.d(logTag, "Received ESP8266 INFO: NO ELEVATOR CONTORL -> Default PW is used");
            setChanged();
            notifyObservers(new ESP8266DefaultPasswordSetNoElevatorControlEvent(this));
        } else {
            Log.d(logTag, "NOT supported command received from ESP8266");
        }
    }

    @Override
    public void update(Observable o, Object arg) {

        if (arg instanceof ConnectionEvent) {

            ConnectionEvent.ConnectionEventType connectionEventType = ((ConnectionEvent) arg).getConnectionEventType();
            Log.d(logTag, "ConnectionEvent received. Type: " + connectionEventType.toString());
            if (connectionEventType == ConnectionEvent.ConnectionEventType.SOCKET_CONNECTED_SUCCESSFUL) {
                listenToConnectionTread = new listenToSocketTread();
                listenToConnectionTread.start();
                startConnectionObervation();
                setChanged();
                notifyObservers(arg);
            } else if (connectionEventType == ConnectionEvent.ConnectionEventType.SOCKET_CONNECT_FAILED) {

                // With the limit of 25, the counter runs from 1 to 25 over the retries. The
                // failure that finds it at 25 shuts the retry executor down and reports a final
                // failure.
                if (connectionRetryAttempts < numberOfConnectionRetries) {
                    connectionRetryAttempts++;
                    retryConnection();
                } else {
                    // stop retrying terminally
                    executorServiceRetry.shutdownNow();
                    executorServiceRetry = null;
                    setChanged();
                    notifyObservers(new ConnectionEvent(this, ConnectionEvent.ConnectionEventType.SOCKET_CONNECT_FAILED));
                }
                // Every failed attempt, the last one included, is also passed on to observers.
                setChanged();
                notifyObservers(arg);
            } else {
                Log.d(logTag, "ERROR: ConnectionEvent Received with undefined Connection Event Type");
            }

        } else {
            Log.d(logTag, "!!! Unexpected Event received. InstanceOf: " + arg.getClass().getName());
        }
    }

    /**
     * Reached from disconnect, from the timeout check on the keep-alive thread, or from a caller.
     * It closes the socket, reports SOCKET_CONNECTION_LOST and then stops both executors.
     */
    public void connectionLost() {
        Log.d(logTag, "!!!!!!!!!!!!!!!!!!!!!!! Connection Lost called !!!!!!!!!!!!!!!!!!!!!!!");
        // Cleared before the streams close, so the listener thread ends instead of reporting the
        // loss again.
        connectionEstablished = false;
        try {
            socketInputStream.close();
            socketOutputStream.close();
            socket.close();
        } catch (Exception e) {
            Log.d(logTag, e.getMessage());
        }
        this.setChanged();
        this.notifyObservers(new ConnectionEvent(this, ConnectionEvent.ConnectionEventType.SOCKET_CONNECTION_LOST));

        if (executorKeepAlive != null) {
            executorKeepAlive.shutdownNow();
            executorKeepAlive = null;
        }

        if (executorServiceRetry != null) {
            executorServiceRetry.shutdownNow();
            executorServiceRetry = null;
        }
    }


    /**
     * Clears the timestamp, then runs the keep-alive task at once and every 40 ms after that on a
     * new two-thread executor.
     */
    public void startConnectionObervation() {
        timestampOfLastKeepAlive = 0;
        executorKeepAlive = new ScheduledThreadPoolExecutor(2);
        executorKeepAlive.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
        executorKeepAlive.scheduleAtFixedRate(new SendKeepAliveAndCheckConnectionRunnable(this), 0, 40, TimeUnit.MILLISECONDS);

        Log.d(logTag, "Start Connection Observation!!!");
    }


    /**
     * One connection attempt, run on the retry executor; it reports success or failure only
     * through its own observers.
     */
    class EstablishConnectionRunnbale extends Observable implements Runnable {

        @Override
        public void run() {

            Log.d(logTag, "EstablishConnection via EstablishConnectionRunnbale started");

            try {

                // Every address of every interface is checked, and the last one whose text
                // contains the host's network prefix is kept as the local end.
                Enumeration en = NetworkInterface.getNetworkInterfaces();
                InetAddress locaHost = null;
                String host = Properties.getElevatorHost();
                // The booster's network shares the host's first three parts, e.g. 192.168.4
                String network = host.substring(0, host.lastIndexOf('.'));


                while (en.hasMoreElements()) {
                    NetworkInterface ni = (NetworkInterface) en.nextElement();
                    if (ni != null) {

                        Enumeration en2 = ni.getInetAddresses();
                        while (en2.hasMoreElements()) {
                            InetAddress curInetAddress = (InetAddress) en2.nextElement();
                            Log.d(logTag, "Current InetAddess: " + curInetAddress.getHostAddress());
                            if (curInetAddress.getHostAddress().contains(network)) {
                                locaHost = curInetAddress;
                            }
                        }

                    }
                }

                // No matching local address counts as a failed attempt, which update answers with
                // a retry.
                if (locaHost == null) {
                    Log.e(logTag, "ERROR: Connection can not be established! InetAddress containing " + network + " not found!");
                    setChanged();
                    notifyObservers(new ConnectionEvent(this, ConnectionEvent.ConnectionEventType.SOCKET_CONNECT_FAILED));
                    return;
                }


                // The socket is bound to the matching local address with an ephemeral port, so
                // traffic leaves through that interface.
                socket = new Socket(host, Properties.getElevatorControlPort(), locaHost, 0);

                Log.d(logTag, "Socket was opened successfully at Interface: " + locaHost.getHostAddress());
                // The writer flushes on each println, so each command is sent as soon as it is
                // written.
                socketOutputStream = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
                socketInputStream = new BufferedInputStream(socket.getInputStream());
                // Set before the success event, so the listener thread started from update finds
                // its loop condition true.
                connectionEstablished = true;
                setChanged();
                notifyObservers(new ConnectionEvent(this, ConnectionEvent.ConnectionEventType.SOCKET_CONNECTED_SUCCESSFUL));

            } catch (UnknownHostException e) {
                setChanged();
                notifyObservers(new ConnectionEvent(this, ConnectionEvent.ConnectionEventType.SOCKET_CONNECT_FAILED));
                e.printStackTrace();
            } catch (IOException e) {
                setChanged();
                notifyObservers(new ConnectionEvent(this, ConnectionEvent.ConnectionEventType.SOCKET_CONNECT_FAILED));
                e.printStackTrace();
            }

        }
    }


    /**
     * Periodic task that sends a keep-alive, then checks the timeout. Its constructor resets the
     * timestamp so the first checks cannot report a stale timeout.
     */
    class SendKeepAliveAndCheckConnectionRunnable implements Runnable {

        private SocketConnection socketConnection;

        public SendKeepAliveAndCheckConnectionRunnable(SocketConnection socketConnection) {
            this.socketConnection = socketConnection;
            socketConnection.resetTimeStampOfLastKeepAlive();
        }

        @Override
        public void run() {
            socketConnection.sendKeepAlive();
            socketConnection.checkConnectionStillActive();
        }
    }


    /**
     * Reads the socket one byte at a time while the connection flag holds. It stamps the
     * keep-alive time on start, which arms the timeout check, so the device must answer within 5
     * s.
     */
    private class listenToSocketTread extends Thread {

        @Override
        public void run() {
            int incomingByte;

            Log.d(logTag, "Connection listening started");

            timestampOfLastKeepAlive = System.currentTimeMillis();

            while (connectionEstablished) {
                try {
                    // Reads only when bytes are waiting, so the loop polls instead of blocking in
                    // read.
                    if (socketInputStream.available() > 0) {
                        incomingByte = socketInputStream.read();

                        // -1 marks the end of the stream and is skipped.
                        if (incomingByte != -1)
                            handleReceivedCommand((byte) incomingByte);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    Log.d(logTag, "!!!!!!!!!!!!!!!!!! disconnect called in listenToSocketTread !!!!!!!!!!!!!!!!!!");
                    // disconnect() clears connectionEstablished, which ends this loop. A stream that
                    // connectionLost() closed has already cleared it.
                    if (connectionEstablished)
                        disconnect();
                }
            }
        }
    }


}
