/*
 * Copies the "text1" and "text2" string extras of a received broadcast into the two TextViews
 * given at construction. An absent extra leaves its view unchanged. Any exception, such as from an
 * intent with no extras, is swallowed, so onReceive never throws.
 */
package org.galnelia.hiro7216.telandpc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

public class TextUpdateReceiver extends BroadcastReceiver {
	private TextView firstTextView = null;
	private TextView secondTextView = null;

	public TextUpdateReceiver(TextView firstTV, TextView secondTV) {
		firstTextView = firstTV;
		secondTextView = secondTV;
	}    

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			Bundle extras = intent.getExtras();
			String settingsCommand = extras.getString("text1");
			if (settingsCommand != null) {
				firstTextView.setText(settingsCommand);
			}
			settingsCommand = extras.getString("text2");
			if (settingsCommand != null) {
				secondTextView.setText(settingsCommand);
			}
		}
		catch (Exception e) {
			//無視
		}
	}

}
