/*
 * Tests the error report that the shared activity base offers from its drawer, and the
 * ProgressDialog it uses, on the launcher that StartApp opens from the manifest. Before each test
 * the logback context is rebuilt so that logging lands in this sandbox's files. The first test
 * presses REPORT ERROR, sends, and then checks both the mail intent and the zipped log it points
 * at. The second test shows a dialog by hand, marks it finished with a handler, and checks that
 * its button reaches that handler.
 */
package com.quatelio.gedacontrol.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;

import com.quatelio.gedacontrol.R;
import com.quatelio.gedacontrol.StartApp;
import com.quatelio.gedacontrol.UI.dialogs.ProgressDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipFile;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.util.ContextInitializer;
import ch.qos.logback.core.android.AndroidContextUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.slf4j.LoggerFactory;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    /** logback reads assets/logback.xml and sets ${DATA_DIR} once per sandbox; redo both for this test's filesDir. */
    @Before
    public void configureLogbackForThisApp() throws Exception {
        // The cast only holds while logback is the backend bound to SLF4J; with any other binding
        // this line throws ClassCastException before a test runs.
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        // Resetting drops the appenders and properties left by the earlier configuration, so
        // autoConfig below builds a fresh setup instead of adding to the old one.
        context.reset();
        // The properties are set before autoConfig, so they are already there when the
        // configuration file that uses them is parsed.
        new AndroidContextUtil().setupProperties(context);
        new ContextInitializer(context).autoConfig();
    }

    @Test
    public void reportErrorMailsTheZippedLogThroughTheFileProvider() throws Exception {
        // The cast holds only while the manifest's launcher intent names LauncherActivity.
        LauncherActivity launcher = (LauncherActivity) StartApp.launch().get();

        LauncherActivityTest.clickDrawerItem(launcher, "REPORT ERROR");
        // The drawer item shows its dialog under the tag "dialog"; with any other tag this returns
        // null and the next line throws.
        ProgressDialog dialog = (ProgressDialog) launcher.getSupportFragmentManager().findFragmentByTag("dialog");
        assertTrue(dialog.isAdded());
        Button send = dialog.getView().findViewById(R.id.dialog_progress_button);
        assertEquals("Send", send.getText().toString());

        send.performClick();
        // Running the main looper lets the work that Send posted finish; only then has the mail
        // intent been started.
        shadowOf(Looper.getMainLooper()).idle();
        Intent mail = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        List<Uri> stream = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The attachment is a content URI from the app's provider authority, not a file path.
        assertEquals("content://com.quatelio.gedacontrol.provider/external_files/geda_log.zip", stream.get(0).toString());

        // The zip is opened from the external files directory, the place the URI names. It must
        // hold geda_log.log with the launcher's creation line, which is there only because the
        // setup pointed logging at this sandbox.
        try (ZipFile zip = new ZipFile(new File(launcher.getExternalFilesDir(null), "geda_log.zip"))) {
            String log = new String(zip.getInputStream(zip.getEntry("geda_log.log")).readAllBytes(), StandardCharsets.UTF_8);
            // The log text is the failure message, so a failed run prints what was written.
            assertTrue(log, log.contains("LauncherActivity - OnCreate called"));
        }
    }

    @Test
    public void finishedDialogWithItsBackgroundButtonSubmitsToItsHandler() throws Exception {
        LauncherActivity launcher = (LauncherActivity) StartApp.launch().get();
        ProgressDialog dialog = ProgressDialog.newInstance(false);
        dialog.setTitle(R.string.report_error);
        dialog.setDescription(R.string.report_error_description);
        dialog.setStatusText(R.string.report_error_inprogess);
        // Background execution is allowed here, so the button that setFinished labels is the one
        // pressed below.
        dialog.setAllowExecuteInBackground(true);
        dialog.show(launcher.getSupportFragmentManager(), "dialog");
        shadowOf(Looper.getMainLooper()).idle();

        boolean[] submitted = new boolean[1];
        // The handler stores the flag it is given in a one-element array, because a lambda can
        // only capture effectively final locals.
        dialog.setFinished(success -> submitted[0] = success, true, R.string.report_error, R.string.report_error_description, R.string.report_error_done, R.string.report_error_send);
        shadowOf(Looper.getMainLooper()).idle();
        // Pressing after finishing must call the handler with true and leave the dialog no longer
        // running in the background.
        dialog.getView().findViewById(R.id.dialog_progress_button).performClick();
        assertTrue(submitted[0]);
        assertFalse(dialog.isBackgroundExecuting());
    }
}
