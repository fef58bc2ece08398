package com.quatelio.gedacontrol.UI;

import com.quatelio.gedacontrol.Controlling.MainController;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The booster's side of the socket for the tests, on 127.0.0.1: geda.host and geda.port point the
 * app at it. It answers each "k" while answerKeepAlive is set, queues every other line and sends
 * bytes on demand.
 */
class BoosterPeer implements Closeable {

    private final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    private final BlockingQueue<String> commands = new LinkedBlockingQueue<>();
    private volatile OutputStream phone;
    volatile boolean answerKeepAlive = true;

    BoosterPeer() throws IOException {
        pointAppAt(server.getLocalPort());
        new Thread(this::serve).start();
    }

    static void pointAppAt(int port) {
        System.setProperty("geda.host", "127.0.0.1");
        System.setProperty("geda.port", String.valueOf(port));
    }

    private void serve() {
        try {
            while (true) {
                Socket socket = server.accept();
                phone = socket.getOutputStream();
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                for (String line; (line = in.readLine()) != null; ) {
                    if (!line.equals("k")) commands.add(line);
                    else if (answerKeepAlive) phone.write('k');
                }
            }
        } catch (IOException closed) {
            // the test is over
        }
    }

    void send(char answer) throws IOException {
        phone.write(answer);
    }

    /** The next command the app sent, other than "k". */
    String next() throws InterruptedException {
        return commands.poll(5, TimeUnit.SECONDS);
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    /** Ends what a test left running: the app's socket, the screens observing the controller, the setting. */
    static void disconnectApp() {
        MainController.getInstance().deleteObservers();
        MainController.getInstance().disconnectElevatorSocketConnection();
        System.clearProperty("geda.host");
        System.clearProperty("geda.port");
    }
}
