/*
 * Base screen that installs the toolbar as action bar and can build a side drawer whose one added
 * item sends a bug report. Choosing it runs reportError, which shows a progress dialog, zips the
 * app's log file with zipLogFile and, from the dialog's finished callback, passes the zip to
 * openEmailClient. That method shares the zip with an email app through a FileProvider content
 * URI. A second menu id leads to changePassword, which does nothing here.
 */
package com.quatelio.gedacontrol.UI;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.quatelio.gedacontrol.R;
import com.quatelio.gedacontrol.UI.customviews.CustomDrawer;
import com.quatelio.gedacontrol.UI.dialogs.ProgressDialog;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseActivity extends AppCompatActivity {

    /**
     * Drawer item identifiers that the click listener in buildDrawer switches on, so each must be
     * unique among the items.
     */
    protected static final int MENU_ID_REPORT_ERROR = 50;
    protected static final int MENU_ID_CHANGE_PWD = 51;

    Toolbar toolbar;

    Drawer drawer;


    private static final Logger logger = LoggerFactory.getLogger(BaseActivity.class);

    /**
     * findViewById only finds the toolbar if a layout is already set, so a subclass must call
     * setContentView before super.onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

    }

    @Override
    protected void onResume() {
        super.onResume();
        logger.error("Logging to fill file");
    }


    /**
     * The drawer is attached inside drawerContainer instead of the whole window, and the current
     * layout must contain kebab_menu_icon or the listener setup below fails.
     */
    protected void buildDrawer(final FrameLayout drawerContainer) {
        logger.info("creating the drawer");

        (drawer = new DrawerBuilder()
                .withActivity(this)
                .withRootView(drawerContainer)
                .withDisplayBelowStatusBar(true)
                .withHeaderPadding(false)
                .withActionBarDrawerToggle(true)
                .withOnDrawerListener(new Drawer.OnDrawerListener() {
                    @Override
                    public void onDrawerSlide(View drawerView, float slideOffset) {
                        // raise the container while the drawer is sliding open
                        if (!drawer.isDrawerOpen()) {
                            // Lifted only at the start of an opening slide so the drawer draws
                            // above sibling views; onDrawerClosed drops it back to 0.
                            drawerContainer.setTranslationZ(100f);
                        }
                    }

                    @Override
                    public void onDrawerOpened(View drawerView) {

                    }

                    @Override
                    public void onDrawerClosed(View drawerView) {
                        drawerContainer.setTranslationZ(0f);
                    }
                })
                .withHeaderDivider(false)
                .withFooterDivider(false)
                .addDrawerItems(
                        createMenuItem(MENU_ID_REPORT_ERROR, R.string.report_error)
                )
                .withOnDrawerItemClickListener((view, i, drawerItem) -> {
                    // getIdentifier returns a long, so it is cast back to the int ids given to
                    // createMenuItem. Returning false leaves the click unconsumed for the library.
                    switch ((int) drawerItem.getIdentifier()) {
                        case MENU_ID_REPORT_ERROR:
                            reportError();
                            break;
                        case MENU_ID_CHANGE_PWD:
                            changePassword();
                            break;
                    }
                    return false;
                })
                .build()).deselect();

        ImageView kebabMenu = findViewById(R.id.kebab_menu_icon);
        // One icon both opens and closes the drawer, depending on its current state.
        kebabMenu.setOnClickListener(view -> {
            if (drawer.isDrawerOpen()) {
                drawer.closeDrawer();
            } else {
                drawer.openDrawer();
            }
        });

    }

    /**
     * Captions are upper-cased from the string resource, and items are not selectable, so a click
     * acts as a command without leaving a highlight.
     */
    protected IDrawerItem createMenuItem(int identifier, final int caption) {
        return new CustomDrawer().withName(getString(caption).toUpperCase())
                .withSelectable(false)
                .withTypeface(Typeface.DEFAULT_BOLD)
                .withIdentifier(identifier)
                .withTextColor(getResources().getColor(R.color.md_black_1000));
    }

    protected void changePassword() {
    }


    void reportError() {

        String emailAddress = "bug@reports.example";
        String emailSubject = getString(R.string.report_error);
        String emailText = getString(R.string.report_error);
        // No screenshots are attached; openEmailClient skips a null list.
        List<Uri> imageUris = null;

        final ProgressDialog dialog = ProgressDialog.newInstance(false);
        dialog.setTitle(R.string.report_error);
        dialog.setDescription(R.string.report_error_description);
        dialog.setStatusText(R.string.report_error_inprogess);
        // Shown before the work is posted, so the dialog is on screen while the log is zipped.
        dialog.show(getSupportFragmentManager(), "dialog");

        dialog.setCancelable(true);

        // Compress log file to ZIP and attach it to an e-mail
        Handler handler = new Handler();

        handler.post(() -> {
            runOnUiThread(() -> {
                // The zip is written to the root of the app's external files folder.
                File file = zipLogFile(getApplicationContext(), new File(this.getExternalFilesDir(null), ""));
                // The email client opens only from the callback given to setFinished, not as soon
                // as zipping returns.
                dialog.setFinished(dialog1 -> {

                    List<File> attachments = new ArrayList<File>();
                    attachments.add(file);
                    openEmailClient(this, emailSubject, emailText, imageUris, attachments, new String[]{emailAddress}, null);

                }, true, R.string.report_error, R.string.report_error_description, R.string.report_error_done, R.string.report_error_send);
            });
        });

    }


    /**
     * Returns the File for outputFolder/geda_log.zip whether or not zipping worked: errors are
     * logged and swallowed, so a caller may get a path to a missing or partial archive.
     */
    public static File zipLogFile(Context context, File outputFolder) {
        File zipFile = null;
        try {
            zipFile = new File(outputFolder, "/geda_log.zip");

            // Deleting the old archive first means the new one holds only the current log.
            if (zipFile.exists()) {
                zipFile.delete();
            }


            ZipFile zip = new ZipFile(zipFile);

            // The log is read as geda_log.log from the app's internal files folder.
            String LogPathLog = String.format(context.getFilesDir().getPath() + "/geda_log.log", context.getPackageName());
            File LogFile_Log = new File(LogPathLog);

            // A missing log is only logged; addFile still runs, and whatever it throws is caught
            // below.
            if (LogFile_Log.exists()) {
                logger.debug("LOG FILE EXIST: " + LogFile_Log.getAbsolutePath());
            } else {
                logger.error("LOG FILE DOESN'T EXIST AT: " + LogFile_Log.getAbsolutePath());
            }
            ZipParameters zipParameters = new ZipParameters();
            zipParameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
            zipParameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
            zip.addFile(LogFile_Log, zipParameters);


            logger.debug("Zip File for logs has been created.");

        } catch (ZipException e) {
            logger.error("Error creating zip-file", e);
            e.printStackTrace();
        } catch (Exception e) {
            logger.error("Unexpected error: " + e.getMessage());
        }

        return zipFile;
    }

    /**
     * imageUris, attachments and ccEmail may each be null and are then skipped; null entries in
     * attachments are skipped too.
     */
    void openEmailClient(Activity activity, String subject, String text, List<Uri> imageUris, List<File> attachments, String[] emails, String ccEmail) {

        Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        // setFlags replaces every flag, so it must come before addFlags below or it would wipe the
        // read grant.
        emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // message/rfc822 narrows the chooser to apps that handle email.
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, emails);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, text);
        if (ccEmail != null) {
            emailIntent.putExtra(Intent.EXTRA_CC, new String[]{ccEmail});
        }

        ArrayList<Uri> uris = new ArrayList<Uri>();
        if (imageUris != null) {
            uris.addAll(imageUris);
        }
        if (attachments != null) {
            for (File file : attachments) {
                // getUriForFile needs the authority to match the app's declared provider and the
                // file to lie under one of its configured paths, otherwise it throws
                // IllegalArgumentException.
                if (file != null) {
                    // attachments are shared through the FileProvider
                    Uri attachmentUri = FileProvider.getUriForFile(activity, "com.quatelio.gedacontrol.provider", file);
                    uris.add(attachmentUri);
                }
            }
        }
        // All URIs travel in one EXTRA_STREAM list, as ACTION_SEND_MULTIPLE expects.
        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        // Without this read grant the receiving app could not open the content URIs.
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // If no app handles this intent, startActivity throws ActivityNotFoundException, which
        // this method does not catch.
        activity.startActivity(emailIntent);
    }
}
