/*
 * A non-cancelable dialog fragment that shows a title, description, status line and progress bar
 * while a task runs, then switches to a result view with an icon and one button. Callers set text
 * resource ids before the view exists, push progress with setProgress, and end with setFinished or
 * setFinishedWithString. Those methods store the handler and success flag that the button's click
 * listener hands to onSubmit before it dismisses the dialog. In background mode the button shows
 * before the task ends, and pressing it early only raises the flag that isBackgroundExecuting
 * reports.
 */
package com.quatelio.gedacontrol.UI.dialogs;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.quatelio.gedacontrol.R;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProgressDialog extends DialogFragment {
    private static final Logger logger = LoggerFactory.getLogger(ProgressDialog.class);
    private static final int MAX_PROGRESS = 100;
    public TextView title;
    public Button cancelButton;
    /**
     * Stays null until setCancelCallback is called; until then the cancel button does nothing when
     * pressed.
     */
    private CancelCallback cancelCallback = null;
    /**
     * The handler and success flag are filled in by the finish methods and read only when the
     * result button is clicked.
     */
    private ProgressDialogHandler handler;
    private boolean success;
    /**
     * String resource ids for the title, description and status lines, kept so that init and
     * updateTexts can apply them once the views exist.
     */
    private int titleText;
    private int description;
    private int status;
    private int progress;
    private boolean allowExecuteInBackground = false;
    private boolean backgroundExecute = false;
    private boolean showPictogram = false;
    TextView text;
    TextView statusText;
    Button button;
    ProgressBar progressBar;
    TextView resultIcon;

    public ProgressDialog() {
        this.progress = 0;
    }

    /**
     * Builds a dialog that back press or an outside touch cannot close, so only its buttons end
     * it.
     */
    public static ProgressDialog newInstance(boolean showPictogram) {
        ProgressDialog dialog = new ProgressDialog();
        dialog.setCancelable(false);
        dialog.setShowsDialog(true);
        dialog.setShowPictogram(showPictogram);
        return dialog;
    }

    /**
     * The system calls this to get the DialogFragment's layout, regardless
     * of whether it's being displayed as a dialog or an embedded fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout to use as dialog or embedded fragment
        View v = inflater.inflate(R.layout.dialog_progress, container, false);
        title = v.findViewById(R.id.dialog_progress_title);
        text = v.findViewById(R.id.dialog_progress_text);
        statusText = v.findViewById(R.id.dialog_progress_text_status);
        button = v.findViewById(R.id.dialog_progress_button);
        cancelButton = v.findViewById(R.id.dialog_progress_cancel);
        progressBar = v.findViewById(R.id.dialog_progress_bar);
        resultIcon = v.findViewById(R.id.dialog_progress_result_icon);
        init();
        return v;
    }

    /**
     * Resets the views to the running state, with the result icon and both buttons hidden and the
     * texts and progress taken from the stored values. The stored ids are looked up as string
     * resources, so valid ids must be set before the view is inflated.
     */
    public void init() {
        resultIcon.setVisibility(View.GONE);
        button.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        title.setText(titleText);
        text.setText(description);
        statusText.setText(status);
        progressBar.setProgress(progress);

        // Throws if the fragment is not attached to an activity. The color is multiplied into the
        // bar's indeterminate drawable.
        int color = Objects.requireNonNull(getActivity()).getResources().getColor(android.R.color.holo_blue_bright);
        progressBar.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        // Submits first, then dismisses; isAdded keeps a fragment that is already detached from
        // being dismissed.
        button.setOnClickListener(view -> {
            if (this.handler != null) {
                this.handler.onSubmit(this.success);
            }
            if (isAdded())
                dismiss();
        });
        cancelButton.setOnClickListener(view -> {
            if (this.cancelCallback != null)
                cancelCallback.onCancel();
        });

        // This must stay after the submit listener above, because it replaces that listener. The
        // replacement calls onSubmit too once setFinished has handed in a handler.
        if (allowExecuteInBackground)
            setButtonTextBackgroundDownload();
    }

    public void setProgressCancelable(boolean cancelable) {
        if (cancelable)
            cancelButton.setVisibility(View.VISIBLE);
        else
            cancelButton.setVisibility(View.GONE);
    }

    public void setCancelCallback(CancelCallback callback) {
        this.cancelCallback = callback;
    }

    void setShowPictogram(boolean enabled) {
        this.showPictogram = enabled;
    }

    /**
     * Makes the button visible during the run and swaps its listener. Without a handler, a press
     * marks background execution and only dismisses the dialog.
     */
    private void setButtonTextBackgroundDownload() {
        button.setText("hc");
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(view -> {
            if (this.handler != null)
                this.handler.onSubmit(this.success);
            else
                backgroundExecute = true;
            if (isAdded())
                dismiss();
        });
    }

    public void setTitle(int title) {
        this.titleText = title;
    }

    public void setDescription(int description) {
        this.description = description;
    }

    /**
     * Before the view exists only the stored value changes, and init applies it later.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        if (progressBar != null)
            progressBar.setProgress(progress);
    }

    public void setStatusText(int status) {
        this.status = status;
    }

    public void updateStatusText(String text) {
        statusText.setText(text);
    }

    public void updateTexts() {
        title.setText(titleText);
        text.setText(description);
        statusText.setText(status);
    }

    public void setFinished(ProgressDialogHandler handler, boolean success, int title, int text, int status, int button) {
        // Returns early when the fragment is detached or any view is missing, so a call before
        // onCreateView or after the dialog is gone only logs.
        if (!isAdded() || progressBar == null || resultIcon == null || this.button == null || cancelButton == null || this.title == null || this.text == null || statusText == null) {
            // the fragment may be called while not added, so only an error is logged
            logger.error("Unable to set finished state: the fragment is not added to an activity anymore.");
            return;
        }

        this.handler = handler;
        this.success = success;

        try {
            // The view changes are posted to the activity's UI thread, so this method can be
            // called from a worker thread.
            Objects.requireNonNull(getActivity()).runOnUiThread(() -> {
                // On success the bar is forced to 100 and the icon gets the primary color. On
                // failure the bar stays where it was and the icon turns red.
                if (success) {
                    this.progress = MAX_PROGRESS;
                    progressBar.setProgress(progress);
                    resultIcon.setText("{fa-check}");
                    resultIcon.setTextColor(getResources().getColor(R.color.primary));
                } else {
                    resultIcon.setText("{fa-times}");
                    resultIcon.setTextColor(getResources().getColor(R.color.md_red_500));
                }
                resultIcon.setVisibility(View.VISIBLE);
                this.button.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.GONE);
                this.title.setText(title);
                this.button.setText(button);
                this.text.setText(text);
                statusText.setText(status);
            });
        } catch (Exception e) {
            logger.error("Unable to update the UI due to the missing activity");
        }
    }

    /**
     * Builds the same result view as setFinished, but with literal description text and without
     * the attachment check or UI-thread posting. It must therefore be called on the UI thread
     * after the view exists.
     */
    public void setFinishedWithString(ProgressDialogHandler handler, boolean success, int title, String text, int status, int button) {

        this.handler = handler;
        this.success = success;

        if (success) {
            this.progress = MAX_PROGRESS;
            progressBar.setProgress(MAX_PROGRESS);
            resultIcon.setText("{fa-check}");
            resultIcon.setTextColor(getResources().getColor(R.color.primary));
        } else {
            resultIcon.setText("{fa-times}");
            resultIcon.setTextColor(getResources().getColor(R.color.md_red_500));
        }
        resultIcon.setVisibility(View.VISIBLE);
        this.button.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.GONE);
        this.title.setText(title);
        this.button.setText(button);
        this.text.setText(text);
        statusText.setText(status);
    }

    public void setAllowExecuteInBackground(boolean allow) {
        this.allowExecuteInBackground = allow;
    }

    public boolean isBackgroundExecuting() {
        return this.backgroundExecute;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
