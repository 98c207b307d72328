package org.valvaria.NGM;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * "Rate" button. It stores the same opt-out flag as "never".
 */
class FeedbackRateListener implements DialogInterface.OnClickListener
{
	final MainActivity 					activity;
	final SharedPreferences.Editor 		editor;

	FeedbackRateListener (MainActivity a, SharedPreferences.Editor e)
	{
		activity = a;
		editor = e;
	}

    public void onClick (DialogInterface dialog, int id)
	{
		dialog.dismiss();
		editor.putBoolean ("dontshowagain", true);
		editor.commit();
		activity.trackEvent ("Feedback", "click", "rate");
		// Opens the store page for getGamePackage(); the market scheme needs a store app to handle
		// it, and without one nothing opens.
		try
		{
			activity.startActivity (new Intent (Intent.ACTION_VIEW, Uri.parse ("market://details?id=" + activity.getGamePackage())));
		}
		catch (ActivityNotFoundException e)
		{
		}
	}
}
