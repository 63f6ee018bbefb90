/*
 * Builds, configures and shows a message dialog in one call; nothing is kept afterwards.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.jalvalin.randomneighborchatEnglish.R;

/**
 * Shows a message dialog with one OK button that closes it.
 */
public class AlertHelper {

	/**
	 * status picks the icon: true for information, false for a warning, null for none.
	 */
	public void showAlertDialog(Context context, String title, String message, Boolean status) {
		// create() builds the dialog without showing it, so the title, message, icon and button
		// are all set before show() at the end.
		AlertDialog alertDialog = new AlertDialog.Builder(context, R.style.MyDialogTheme).create();
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		if (status != null) {
			alertDialog.setIcon(status ? android.R.drawable.ic_dialog_info : android.R.drawable.ic_dialog_alert);
		}
		// The button only dismisses the dialog; no result goes back to the caller.
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.OK),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		alertDialog.show();
	}
}
