/*
 * Drives the control screen against a BoosterPeer on loopback. Each test that needs a booster
 * creates a peer first, which sets geda.host and geda.port. It then steps from the launcher
 * through EstablishConnectionActivity to ElevatorControlActivity, building each screen by hand
 * from the intent the previous one started. The app's commands are read from the peer's queue in
 * the order they were sent, and answers are pushed with send. The screen's timed steps run by
 * moving the main looper's clock with idleFor. MainController.getInstance() keeps its socket and
 * observers beyond a test, so every test ends by disconnecting it and closing the peer.
 */
package com.quatelio.gedacontrol.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;

import com.quatelio.gedacontrol.Controlling.MainController;
import com.quatelio.gedacontrol.R;
import com.quatelio.gedacontrol.StartApp;
import com.quatelio.gedacontrol.WiFi.SocketConnection;
import com.quatelio.gedacontrol.WiFi.events.ConnectionEvent;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ElevatorControlActivityTest {

    /**
     * The peer stays null in a test that needs no booster, which is why disconnect checks it.
     */
    private BoosterPeer peer;

    @After
    public void disconnect() throws IOException {
        // Clearing geda.host and geda.port here keeps a later test from connecting to this test's
        // closed port.
        BoosterPeer.disconnectApp();
        if (peer != null) peer.close();
    }

    /** Opens the launcher, then EstablishConnectionActivity as Connect does, and returns the next screen's intent. */
    static Intent establishConnection() throws Exception {
        StartApp.launch();
        // startedBy polls up to 200 times, 50 ms apart, about 10 s in all, running the main looper
        // each time. It fails with "timed out" if the connecting screen never starts another one.
        return StartApp.startedBy(Robolectric.buildActivity(EstablishConnectionActivity.class).setup().get());
    }

    static ActivityController<ElevatorControlActivity> openControlScreen() throws Exception {
        Intent next = establishConnection();
        // Asserting the target first makes a refused or failed connection fail here, instead of
        // building the control screen from the wrong intent.
        assertEquals(ElevatorControlActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(ElevatorControlActivity.class, next).setup();
    }

    @Test
    public void connectingReachesTheControlScreen() throws Exception {
        peer = new BoosterPeer();
        openControlScreen();
        assertTrue(MainController.getInstance().isConnected());
    }

    @Test
    public void noBoosterShowsConnectionRefusedAndReturnsToTheLauncher() throws Exception {
        // The port comes from a socket that is opened and closed at once, so nothing listens on it
        // when the app connects and the attempt is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            BoosterPeer.pointAppAt(closed.getLocalPort());
        }
        Intent next = establishConnection();
        // A refused connection sends the app back to the launcher, with the refusal shown as a
        // toast.
        assertEquals(LauncherActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Connection refused.", ShadowToast.getTextOfLatestToast());
    }

    private void slideToActivate(ElevatorControlActivity control) throws InterruptedException {
        // The slider passes 50 before it reaches 100, as a drag would. peer.next waits up to 5 s
        // and returns null on timeout, so a missing command fails as a mismatch with null.
        control.sb.setProgress(50);
        control.sb.setProgress(100);
        assertEquals("$01a%", peer.next());
    }

    @Test
    public void slidingActivatesUpStopsAndStopDeactivates() throws Exception {
        peer = new BoosterPeer();
        ElevatorControlActivity control = openControlScreen().get();

        slideToActivate(control);
        // Up stays disabled right after activation; only after 2500 ms of looper time are Up and
        // Down both enabled.
        assertFalse(control.buttonUp.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertTrue(control.buttonUp.isEnabled() && control.buttonDown.isEnabled());
        // getCreatedFromResId tells which drawable resource the button shows, here the enabled
        // arrow.
        assertEquals(R.drawable.green_up_full_transparent, shadowOf(control.buttonUp.getDrawable()).getCreatedFromResId());

        StartApp.touch(control.buttonUp, MotionEvent.ACTION_DOWN);
        assertEquals("$01u%", peer.next());
        StartApp.touch(control.buttonUp, MotionEvent.ACTION_UP);
        // Releasing Up makes the app send the same line twice. Both are taken from the queue; a
        // leftover copy would be returned by the next next() in place of the Down command.
        assertEquals("$01s%", peer.next());
        assertEquals("$01s%", peer.next());

        StartApp.touch(control.buttonDown, MotionEvent.ACTION_DOWN);
        assertEquals("$01d%", peer.next());
        // ACTION_CANCEL is handled like a release, giving the same two lines.
        StartApp.touch(control.buttonDown, MotionEvent.ACTION_CANCEL);
        assertEquals("$01s%", peer.next());
        assertEquals("$01s%", peer.next());

        // Stop acts on touch down. It sends a line of its own, disables Up, resets the slider to 0
        // and switches Up to its deactivated drawable.
        StartApp.touch(control.buttonStop, MotionEvent.ACTION_DOWN);
        assertEquals("$01c%", peer.next());
        assertFalse(control.buttonUp.isEnabled());
        assertEquals(0, control.sb.getProgress());
        assertEquals(R.drawable.green_up_full_transparent_deactiviert, shadowOf(control.buttonUp.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void countdownEndDeactivates() throws Exception {
        peer = new BoosterPeer();
        ElevatorControlActivity control = openControlScreen().get();
        slideToActivate(control);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertTrue(control.buttonUp.isEnabled());

        // A further 15 s of looper time, 17.5 s after activation, lets the countdown run out. The
        // app then sends the same line as Stop and enables the slider again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals("$01c%", peer.next());
        assertFalse(control.buttonUp.isEnabled());
        assertTrue(control.sb.isEnabled());
    }

    @Test
    public void alreadyActivatedResetsTheScreen() throws Exception {
        peer = new BoosterPeer();
        ElevatorControlActivity control = openControlScreen().get();
        slideToActivate(control);

        // The peer writes this single character without a newline, as the booster's answer.
        peer.send('f');
        // The answer is read on the app's socket thread and reaches the toast only once it is
        // posted to the main looper, so the test polls instead of idling once.
        StartApp.waitFor(() -> "The elevator is already activated.".equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertTrue(control.sb.isEnabled());
        assertFalse(control.buttonUp.isEnabled());
    }

    @Test
    public void defaultPasswordOpensThePasswordScreen() throws Exception {
        peer = new BoosterPeer();
        ElevatorControlActivity control = openControlScreen().get();

        // The 'q' answer makes the control screen finish and start SetWifiPasswordActivity.
        peer.send('q');
        StartApp.waitFor(control::isFinishing);
        assertEquals(SetWifiPasswordActivity.class.getName(), shadowOf(control).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void silentBoosterCountsAsLostConnection() throws Exception {
        peer = new BoosterPeer();
        ElevatorControlActivity control = openControlScreen().get();

        // With keep-alive answers stopped, the screen must finish on its own within waitFor's 10 s
        // and show "Connection lost."
        peer.answerKeepAlive = false;
        StartApp.waitFor(control::isFinishing);
        assertEquals("Connection lost.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void keepAliveTimeoutDisconnectsAndReportsTheLossOnce() throws Exception {
        peer = new BoosterPeer();
        establishConnection();
        AtomicInteger lost = new AtomicInteger();
        // The observer is added after connecting, and it counts only SOCKET_CONNECTION_LOST
        // events, so just the loss caused below is counted.
        MainController.getInstance().addObserver((controller, event) -> {
            if (event instanceof ConnectionEvent && ((ConnectionEvent) event).getConnectionEventType() == ConnectionEvent.ConnectionEventType.SOCKET_CONNECTION_LOST)
                lost.incrementAndGet();
        });

        // The controller's connection is read by reflection, so renaming elevatorConnection makes
        // this test throw NoSuchFieldException.
        SocketConnection connection = (SocketConnection) field(MainController.class, "elevatorConnection").get(MainController.getInstance());
        connection.connectionLost(); // as its keep-alive check does after 5 s without an answer
        // The event may be delivered from another thread, so the test waits 500 ms before
        // expecting exactly one loss and a disconnected controller.
        Thread.sleep(500);
        assertEquals(1, lost.get());
        assertFalse(MainController.getInstance().isConnected());
    }

    @Test
    public void pauseAndResumeLeaveOneConnectionCheckRunning() throws Exception {
        peer = new BoosterPeer();
        ActivityController<ElevatorControlActivity> screen = openControlScreen();
        // The executor from the first resume is kept, so it can be compared with the one that is
        // there after pause and resume.
        ScheduledThreadPoolExecutor first = connectionCheck(screen.get());

        // Pausing must shut the first executor down and resuming must put a new, running one in
        // the field, so only one check runs at a time.
        screen.pause().resume();
        assertTrue(first.isShutdown());
        assertFalse(connectionCheck(screen.get()).isShutdown());
    }

    private static ScheduledThreadPoolExecutor connectionCheck(ElevatorControlActivity control) throws ReflectiveOperationException {
        // Reflection ties this to the field name executorKeepAlive; a rename throws
        // NoSuchFieldException.
        return (ScheduledThreadPoolExecutor) field(ElevatorControlActivity.class, "executorKeepAlive").get(control);
    }

    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        Field field = owner.getDeclaredField(name);
        // setAccessible lets get read the field whatever its access modifier.
        field.setAccessible(true);
        return field;
    }
}
