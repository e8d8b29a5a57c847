/*
 * Shows a yes/no dialog that, on yes, broadcasts TELL_AND_PC_IP_CHANGE so the connection service
 * reconnects to the newly announced address. The activity exists only to host the dialog.
 */
package org.galnelia.hiro7216.telandpc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

/**
 * Asks whether to switch to the address that the PC announced while connected. Yes tells the
 * connection service (TELL_AND_PC_IP_CHANGE), which reconnects; either answer closes this screen.
 */
public class CallUdpReceiveDialogActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle("IPアドレスの変更");
		adb.setMessage("PCから新しいIPアドレスを受信しました。\n新しいIPアドレスに接続し直しますか？");
		adb.setPositiveButton("はい", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				sendBroadcast(new Intent("TELL_AND_PC_IP_CHANGE"));
			}
		});
		// No listener is needed on "No": dismissing the dialog is enough, and the dismiss listener
		// below closes the screen.
		adb.setNegativeButton("いいえ", null);
		// Dismiss fires after either button and also after a back press, so every way out finishes
		// the activity and leaves no empty screen behind.
		adb.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
		adb.show();
	}
}
