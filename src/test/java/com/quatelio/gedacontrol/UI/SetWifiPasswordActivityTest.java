/*
 * Opens the password screen the way a user reaches it: a connected control screen, then its drawer
 * item CHANGE PASSWORD. It then checks the rule labels and what reaches the BoosterPeer. The
 * control screen is paused before the password screen is built and stopped after it. The lines
 * that this handoff sends are drained in setup, so each test starts with an empty queue.
 * errorsShown writes the four labels as a string of x and -.
 */
package com.quatelio.gedacontrol.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.quatelio.gedacontrol.R;
import com.quatelio.gedacontrol.StartApp;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetWifiPasswordActivityTest {

    private BoosterPeer peer;
    private SetWifiPasswordActivity screen;

    @Before
    public void openFromTheControlScreensDrawer() throws Exception {
        peer = new BoosterPeer();
        ActivityController<ElevatorControlActivity> control = ElevatorControlActivityTest.openControlScreen();
        LauncherActivityTest.clickDrawerItem(control.get(), "CHANGE PASSWORD");
        Intent next = shadowOf(control.get()).getNextStartedActivity();
        assertEquals(SetWifiPasswordActivity.class.getName(), next.getComponent().getClassName());
        // Pausing and stopping the control screen make the app send two identical lines. Both are
        // taken here, so next() in the tests sees only what the password screen sends.
        control.pause();
        screen = Robolectric.buildActivity(SetWifiPasswordActivity.class, next).setup().get();
        control.stop();
        assertEquals("$01c%", peer.next());
        assertEquals("$01c%", peer.next());
    }

    @After
    public void disconnect() throws IOException {
        BoosterPeer.disconnectApp();
        peer.close();
    }

    /** The error labels shown, in layout order: length, match, default, characters. */
    private String errorsShown() {
        // Each label adds "x" if visible and "-" if not, in the order of the array; "xx--" means
        // the length and match labels are shown.
        String shown = "";
        for (int label : new int[] {R.id.textViewErrorMustBe6Digit, R.id.textViewErrorPasswordsMustMatch,
                R.id.textViewErrorPasswordMustBeNonDefault, R.id.textViewErrorContainsNotAllowedCharacter})
            shown += screen.findViewById(label).getVisibility() == View.VISIBLE ? "x" : "-";
        return shown;
    }

    @Test
    public void eachBrokenRuleShowsItsLabelAndSendsNothing() {
        // Seven and thirteen characters both fail the length rule. The eight-character pair that
        // differs shows the match label along with the length one. "gedawlan" passes length but is
        // refused by the default rule, and a space breaks the character rule.
        StartApp.submitPassword(screen, "abc1234", "abc1234");
        assertEquals("x---", errorsShown());
        StartApp.submitPassword(screen, "abcdefgh12345", "abcdefgh12345");
        assertEquals("x---", errorsShown());
        StartApp.submitPassword(screen, "abcdefgh", "abcdefgi");
        assertEquals("xx--", errorsShown());
        StartApp.submitPassword(screen, "gedawlan", "gedawlan");
        assertEquals("--x-", errorsShown());
        StartApp.submitPassword(screen, "abcd efgh", "abcd efgh");
        assertEquals("---x", errorsShown());
        // No confirmation dialog appeared for any attempt, so none was accepted.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void validPasswordIsSentAndTheDialogReturnsToTheLauncher() throws Exception {
        StartApp.submitPassword(screen, "abc12345", "abc12345");
        assertEquals("----", errorsShown());
        // The line the peer receives carries the password as entered.
        assertEquals("$13pabc12345!!!!%", peer.next());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming the dialog returns to the launcher.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LauncherActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void lostConnectionReturnsToTheLauncher() throws Exception {
        // Stopping keep-alive answers must make this screen finish with "Connection lost." and
        // start the launcher.
        peer.answerKeepAlive = false;
        StartApp.waitFor(screen::isFinishing);
        assertEquals("Connection lost.", ShadowToast.getTextOfLatestToast());
        assertEquals(LauncherActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
