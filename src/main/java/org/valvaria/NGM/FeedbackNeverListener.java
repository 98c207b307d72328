/*
 * Button handler for the feedback dialog: it stores dontshowagain as true through the given
 * editor, commits it synchronously, closes the dialog and reports a "never" click.
 */
package org.valvaria.NGM;

import android.content.DialogInterface;
import android.content.SharedPreferences;

class FeedbackNeverListener implements DialogInterface.OnClickListener
{
	final MainActivity 			activity;
	final SharedPreferences.Editor editor;

	FeedbackNeverListener (MainActivity a, SharedPreferences.Editor e)
	{
		activity = a;
		editor = e;
	}

    public void onClick (DialogInterface dialog, int id)
	{
		editor.putBoolean ("dontshowagain", true);
		editor.commit();
		dialog.dismiss();
		activity.trackEvent ("Feedback", "click", "never");
	}
}
