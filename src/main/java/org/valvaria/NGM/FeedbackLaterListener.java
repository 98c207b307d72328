/*
 * Button handler for the feedback dialog: it closes the dialog and reports a "later" click through
 * the activity's trackEvent, and stores no preference.
 */
package org.valvaria.NGM;

import android.content.DialogInterface;

class FeedbackLaterListener implements DialogInterface.OnClickListener
{
	final MainActivity activity;

	FeedbackLaterListener (MainActivity a)
	{
		activity = a;
	}

    public void onClick (DialogInterface dialog, int id)
	{
		dialog.dismiss();
		activity.trackEvent ("Feedback", "click", "later");
	}
}
