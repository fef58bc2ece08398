/*
 * Shows a short toast placed near the top of the screen, 135 pixels below the edge.
 */
package com.quatelio.gedacontrol.UI;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class UiHelper {

	public static void showToast(Context context, String message) {
		Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.TOP, 0, 135);
		toast.show();
	}
}
