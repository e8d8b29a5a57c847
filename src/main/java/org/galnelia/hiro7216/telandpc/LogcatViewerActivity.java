/*
 * Shows the lines collected by LogcatViewerService in a list and lets the user refresh them, save
 * them to a named file, and start or stop collection. The activity both starts and binds the
 * service, so the service keeps running after this screen unbinds, and onResume binds again
 * whenever no binding is held. The logService field is set and cleared only through the inner
 * connection. startPending and stopPending carry a user's start or stop request over to the
 * connection callbacks, so the matching toast is shown once. The typed file name survives across
 * instances through a static field.
 */
package org.galnelia.hiro7216.telandpc;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.util.List;

public class LogcatViewerActivity extends ListActivity implements View.OnClickListener {

	/**
	 * Null while unbound. refreshLog and saveLog check it and show a warning toast instead of
	 * calling the service.
	 */
	private ILogcatViewerService logService = null;
	private boolean startPending = false;
	private boolean stopPending = false;
	private final LogcatServiceConnection serviceConnection = new LogcatServiceConnection();
	/**
	 * Static, so the text outlives this activity instance for as long as the process lives;
	 * onPause writes it and onResume puts it back.
	 */
	private static String savedFileName = "";
	
	//ログをファイルに書き込む
	private void saveLog() {
		if (logService == null) {
			Toast.makeText(getApplicationContext(), R.string.logcat_viewer_service_warning, Toast.LENGTH_SHORT).show();
			return;
		}

		EditText edtFileName = findViewById(R.id.edtFileName);

		try {
			// The service returns the number of lines written, or -1 when writing failed, so
			// writing zero lines still counts as a success.
			int result = logService.saveLogs(edtFileName.getText().toString());
			int messageId = result >= 0 ? R.string.logcat_viewer_save_complete : R.string.logcat_viewer_save_failed;
			Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	//サービス開始
	private void bindLogService() {
		Intent intent = new Intent(this, LogcatViewerService.class);
		// Starting the service before binding keeps it alive after unbindService. Its
		// onStartCommand is also what launches the logcat reader, so binding alone would collect
		// nothing.
		startService(intent);
		bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	//サービス終了
	private void unbindLogService() {
		try {
			//停止要求中ならログ蓄積を止める
			if (stopPending) {
				// This only ends the service's reader loop; the service itself stays started.
				logService.stopCollecting();
			}
			if (logService != null) {
				// The system does not call onServiceDisconnected for a normal unbind, so it is
				// called here to clear logService and, when stopPending is set, show the stopped
				// toast.
				serviceConnection.onServiceDisconnected(null);
				unbindService(serviceConnection);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	//ログの更新
	private void refreshLog() {
		if (logService == null) {
			Toast.makeText(getApplicationContext(), R.string.logcat_viewer_service_warning, Toast.LENGTH_SHORT).show();
			return;
		}

		try {
			List<String> logLines = logService.getLogs();
			// Each refresh replaces the old adapter with a new one over the service's copy of at
			// most the newest 1000 lines.
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.list_row, logLines);
			setListAdapter(adapter);

			//最新のログが表示されるようにする
			getListView().setSelection(getListView().getCount() - 1);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void onClick(View view) {
		// Buttons are told apart by comparing the clicked view with each looked-up view by
		// identity.
		if (view == findViewById(R.id.btnUpdate)) {
			refreshLog();	//ログ表示更新
		} else if (view == findViewById(R.id.btnSave)) {
			saveLog();	//ログファイル保存
		} else if (view == findViewById(R.id.btnLogcatViewerStartservice)) {
			//ログ蓄積のスタート
			if (logService == null) {
				// Start is ignored while bound. The flag makes onServiceConnected show the started
				// toast.
				startPending = true;
				bindLogService();
			}
		} else if (view == findViewById(R.id.btnLogcatViewerStopservice)) {
			//ログ蓄積のストップ
			if (logService != null) {
				stopPending = true;
				unbindLogService();
			}
		} else if (view == findViewById(R.id.btnLogcatViewerClose)) {
			//ログ蓄積の終了
			if (logService != null) {
				stopPending = true;
				unbindLogService();
			}
			// The activity finishes even when unbound, and onDestroy then calls unbindLogService
			// again.
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    //レイアウトの適用
	    setContentView(R.layout.activity_log_cat_viewer);
	    
	    //リスナーの設定
	    findViewById(R.id.btnSave).setOnClickListener(this);
	    findViewById(R.id.btnUpdate).setOnClickListener(this);
	    findViewById(R.id.btnLogcatViewerStartservice).setOnClickListener(this);
	    findViewById(R.id.btnLogcatViewerStopservice).setOnClickListener(this);
	    findViewById(R.id.btnLogcatViewerClose).setOnClickListener(this);
	    
	    findViewById(R.id.btnUpdate).requestFocus();
	}
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    unbindLogService();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Tapping a row shows that line's full text in a dialog whose single OK button just
		// dismisses it.
		String item = (String)getListAdapter().getItem(position);
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setMessage(item);
		dlg.setPositiveButton("OK", null);
		dlg.create().show();
	}

	@Override
	protected final void onPause() {
		super.onPause();
    	savedFileName = ((EditText)findViewById(R.id.edtFileName)).getText().toString();
	}

	@Override
	protected final void onResume() {
		super.onResume();
    	((EditText)findViewById(R.id.edtFileName)).setText(savedFileName);
		// Binding here also calls startService, so the service starts a new reader when none is
		// running.
		if (logService == null) {
			bindLogService();
		}
	}

	private class LogcatServiceConnection implements ServiceConnection {

		//サービス開始
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
	    	// Connection callbacks arrive on the main thread, so both the half-second pause below
	    	// and refreshLog run there.
	    	logService = ILogcatViewerService.Stub.asInterface(service);

			//少し待ってからログを表示する
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}

			refreshLog();	//画面のログを更新

	    	if (startPending) {
				Toast.makeText(LogcatViewerActivity.this, R.string.logcat_viewer_service_started, Toast.LENGTH_SHORT).show();
				startPending = false;
	    	}
		}

		//サービス停止
		@Override
		public void onServiceDisconnected(ComponentName name) {
	    	logService = null;
			if (stopPending) {
				Toast.makeText(LogcatViewerActivity.this, R.string.logcat_viewer_service_stopped, Toast.LENGTH_SHORT).show();
				stopPending = false;
	    	}
		}
	}
}
