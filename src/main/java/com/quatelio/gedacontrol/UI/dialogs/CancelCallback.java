/*
 * Callback run when the user presses a progress dialog's cancel button.
 */
package com.quatelio.gedacontrol.UI.dialogs;

public interface CancelCallback {
    void onCancel();
}
