package com.quatelio.gedacontrol.UI.dialogs;

/**
 * ProgressDialogHandler that is notified when the user clicks the dialog's button.
 */
public interface ProgressDialogHandler {
    /**
     * Called when the dialog's button is clicked by the user.
     *
     * @param success whether the last run was considered as success
     */
    void onSubmit(boolean success);
}
