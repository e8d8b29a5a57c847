/*
 * Main screen of the app: it keeps a SQLite log table (LogTable) trimmed and periodically
 * optimized on start, lists its newest rows, and copies or exports them from a context menu. It
 * also starts and stops TelAndPcConnectionService with a snapshot of the preferences, and exports
 * or imports those preferences as an XML properties file. Loading the log list is a two-step
 * hand-off: a button shows a progress dialog and starts LogLoadThread, which posts an empty
 * message to uiHandler so showLogList runs on the main thread before the dialog is dismissed.
 * Writes go through the database helper, while listDatabase stays open for the list's cursor until
 * onDestroy.
 */
package org.galnelia.hiro7216.telandpc;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * The lint suppression covers inflating the list header in onCreate with a null parent.
 */
@SuppressLint("InflateParams")
public class TelAndPc extends AppCompatActivity {

	// 処理中プログレスダイアログ
	private ProgressDialog progressDialog;
	/** データベースヘルパー */
	private LogDatabaseHelper database = null;
	/** ログ一覧用データベースヘルパー（一覧がカーソルを読む間は開いたまま、onDestroyで閉じる） */
	private LogDatabaseHelper listDatabase = null;

	/**
	 * Receives "TELL_AND_PC_TEXT_ACTION" broadcasts and updates the two text views; it is
	 * registered in onCreate and unregistered in onDestroy.
	 */
	private TextUpdateReceiver logReceiver;
	private IntentFilter logFilter;

	/**
	 * Built with the no-argument Handler constructor while the activity is being created, so it is
	 * bound to the main thread's looper; a message sent from LogLoadThread therefore runs
	 * showLogList on the UI thread.
	 */
	private final Handler uiHandler = new LogListHandler(this);

	/**
	 * ログファイル保存
	 */
	private void saveLogToFile() {
		// Writes every LogTable row, ordered by No, to a new file in the app's external Downloads
		// folder.
		final File dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		if (!dir.exists()) {
			dir.mkdir();
		}
		final Date currentDate = new Date();
		// The locale date instance is cast only to reach applyPattern; the pattern then replaces
		// the locale format, giving a 14-digit year-to-second stamp plus ".log".
		SimpleDateFormat dateFormat = (SimpleDateFormat) SimpleDateFormat.getDateInstance();
		String formatType = "yyyyMMddHHmmss";
		dateFormat.applyPattern(formatType);
		String dateString = dateFormat.format(currentDate);
		final String fileName = dateString + ".log";
		final File file = new File(dir, fileName);

		// "rowid _id" exposes SQLite's rowid under the _id name that cursor adapters expect; it is
		// selected here but not written out.
		final String[] columns = {
			"rowid _id",
			"No",
			"DateTime",
			"Level",
			"Log"
		};

		SQLiteDatabase sqliteDb = database.getWritableDatabase();
		try {
			final Cursor cursor = sqliteDb.query(
				"LogTable",
				columns,
				null,
				null,
				null, // non group by.
				null, // non having clause.
				"No"
			);

			file.getParentFile().mkdir();
			// The file is opened in append mode, so two exports within the same second add to one
			// file instead of replacing it.
			FileOutputStream outStream = new FileOutputStream(file, true);
			OutputStreamWriter writer = new OutputStreamWriter(outStream, "UTF-8");
			BufferedWriter bw = new BufferedWriter(writer);

			// The cursor is closed, and the writer flushed and closed, even if reading the cursor
			// fails, so the lines already read are kept. Failures are recorded in LogTable as Error.
			try {
				if (cursor.moveToFirst()) {
					do {
						// Each row becomes one comma-separated line, for example
						// "5,<DateTime>,Info,text"; Log text is written unchanged, so a multi-line
						// entry such as a stack trace spans several lines of the file.
						String logLine = cursor.getInt(cursor.getColumnIndex("No")) + ","
							+ cursor.getString(cursor.getColumnIndex("DateTime")) + ","
							+ cursor.getString(cursor.getColumnIndex("Level")) + ","
							+ cursor.getString(cursor.getColumnIndex("Log"));
						bw.write(logLine);
						bw.newLine();
					} while (cursor.moveToNext());
				}
			} finally {
				cursor.close();
				bw.flush();
				bw.close();
			}
		} catch (Exception ex) {
			writeLog("Error", ex.getMessage());
		} finally {
			sqliteDb.close();
		}
	}

	// 　過去ログを削除
	private void deleteOldLogs(SQLiteDatabase sqliteDb) {
		String sql = "";
		sql += "delete from LogTable ";
		// The subquery orders by No descending and skips the first 1000 rows (LIMIT -1 means no
		// limit in SQLite), so only rows beyond the 1000 highest No values are deleted; with 1250
		// rows the 250 lowest are removed, and with 1000 or fewer nothing is.
		sql += "where No IN (select No from LogTable order by No desc LIMIT -1 OFFSET 1000)";
		// If execSQL throws, endTransaction runs without setTransactionSuccessful and the delete
		// is rolled back.
		sqliteDb.beginTransaction();
		try {
			sqliteDb.execSQL(sql);
			sqliteDb.setTransactionSuccessful();
		} finally {
			sqliteDb.endTransaction();
		}
	}

	// 　画面へログを表示
	private void showLogList() {
		// SimpleCursorAdapter requires a column named _id, supplied here by aliasing rowid.
		final String[] columns = {
			"rowid _id",
			"No",
			"DateTime",
			"Level",
			"Log"
		};
		// The limit is appended to the ORDER BY text because this query overload has no limit
		// argument; it yields at most 200 rows, newest DateTime first, with equal times ordered by
		// No descending.
		final String orderBy = "DateTime desc, No desc limit " + 200;

		SQLiteDatabase sqliteDb = listDatabase.getReadableDatabase();
		// 過去ログを表示
		try {
			Cursor cursor = sqliteDb.query(
				"LogTable",
				columns,
				null,
				null,
				null, // non group by.
				null, // non having clause.
				orderBy
			);

			String[] from = {
				"No",
				"DateTime",
				"Level",
				"Log"
			};
			int[] to = {
				R.id.no,
				R.id.datetime,
				R.id.level,
				R.id.log
			};
			SimpleCursorAdapter sca = new SimpleCursorAdapter(this, R.layout.log_row, cursor, from, to);
			ListView logList = findViewById(R.id.listViewLog);
			// Since onCreate adds a header view, the list wraps the adapter in a
			// HeaderViewListAdapter, and this cast chain unwraps it to reach the earlier cursor;
			// on the first load getAdapter is null and nothing is closed.
			if (logList.getAdapter() != null) {
				// 前回表示したカーソルを閉じる
				((SimpleCursorAdapter) ((HeaderViewListAdapter) logList.getAdapter()).getWrappedAdapter()).getCursor().close();
			}
			logList.setAdapter(sca);
			// The list is set INVISIBLE in onCreate and becomes visible only after a successful
			// load.
			logList.setVisibility(View.VISIBLE);

		} catch (IllegalArgumentException ex) {
			// On a failed query or adapter setup the error goes only to logcat and the list's
			// visibility is left unchanged.
			Log.e("TelAndPc", ex.getMessage());
			return;
		} catch (SQLiteException ex) {
			Log.e("TelAndPc", ex.getMessage());
			return;
		}

	}

	// ログ出力
	private void writeLog(String loglevel, String logMessage) {
		database.insertLog(loglevel, logMessage);
	}

	// 現在日時取得
	private static String currentDateTimeText() {
		// Used only in onCreate to build the "last optimized" text saved under
		// optimizedatabasefinaldate, formatted as yyyy/MM/dd HH:mm:ss after a fixed label.
		final Date currentDate = new Date();
		SimpleDateFormat dateFormat = (SimpleDateFormat) SimpleDateFormat.getDateInstance();
		String formatType = "yyyy/MM/dd HH:mm:ss";
		dateFormat.applyPattern(formatType);
		return "最適化最終実行日時 " + dateFormat.format(currentDate);
	}

	/**
	 * Holds the activity weakly so a queued message does not keep a destroyed activity alive; if
	 * the activity has been collected, the message is dropped.
	 */
	private static class LogListHandler extends Handler {
		private final WeakReference<TelAndPc> activityRef;

		LogListHandler(TelAndPc activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message message) {
			TelAndPc activity = activityRef.get();
			if (activity == null) {
				return;
			}
			// Any exception from loading is swallowed so that the progress dialog below is still
			// dismissed.
			try {
				// 過去ログ取得処理
				activity.showLogList();
			} catch (Exception ignored) {
			}
			// プログレスダイアログ表示の終了
			activity.dismissProgressDialog();
		}
	}


	// プログレスダイアログ表示
	private ProgressDialog showProgressDialog(String title, String message) {
		// Returns a spinner dialog that the user cannot cancel; the caller stores it in
		// progressDialog so dismissProgressDialog can close it.
		ProgressDialog pd = new ProgressDialog(this);
		pd.setTitle(title);
		// ProgressDialogにメッセージを設定します
		pd.setMessage(message);
		// ProgressDialogのスタイルを設定します
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// キャンセルの可否を設定します
		pd.setCancelable(false);
		// ProgressDialogを表示します
		pd.show();
		return pd;
	}

	// プログレスダイアログ非表示
	private void dismissProgressDialog() {
		// Relies on onClick_btnDisplayLog having set progressDialog before starting LogLoadThread;
		// clearing the field afterwards lets the next load create a fresh dialog.
		progressDialog.dismiss();
		progressDialog = null;
	}

	// 過去ログ取得処理
	private class LogLoadThread extends Thread {

		@Override
		public void run() {
			try {
				// The thread only waits 100 ms and then posts message 0; the database query itself
				// runs on the main thread in LogListHandler.
				sleep(100);
			} catch (InterruptedException ignored) {
			}
			uiHandler.sendEmptyMessage(0);
		}
	}

	// オーバーレイ許可有無確認
	private boolean hasOverlayPermission() {
		// Before API 23 the overlay permission is granted at install, so it counts as held; from
		// API 23 on, the current state comes from Settings.canDrawOverlays.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		} else if (Settings.canDrawOverlays(this)) {
			return true;
		}
		return false;
	}

	// 設定情報エクスポート
	private void exportSettings() {
		//エクスポート情報の設定
		Properties props = new Properties();
		// Stores the same " Ver"-prefixed text that importSettings later compares against the
		// running app.
		props.setProperty("version", getAppVersion());
		// TelAndPcSettingsFragment.exportSettings receives props to add the settings before they
		// are written out.
		TelAndPcSettingsFragment.exportSettings(getApplicationContext(), props);
		// エクスポート
		try {
			final String filePath = getSettingFilePath();
			// try-with-resources closes the stream even if storeToXML fails; an IOException is
			// only logged, and no dialog is shown.
			try (FileOutputStream out = new FileOutputStream(filePath)) {
				props.storeToXML(out, "TelAndPc Setting Export File");
			}
			showMessageDialog("エクスポート終了", "設定情報を以下のファイルに出力しました。\n" + filePath);
		} catch (IOException e) {
			writeLog("Error", e.getMessage());
		}
	}


	// 設定取得呼び出し
	public static SettingsValues loadSettings(Context context) {
		// Reads the default preferences into a SettingsValues, which onClick_btnServiceStart
		// passes to the service. Keys are used exactly as spelled (for example
		// "bluetoothDeviceAdress"), so changing one here without the code that writes it makes
		// this read return its default.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SettingsValues settings = new SettingsValues();
		settings.bluetoothDeviceAddress = prefs.getString("bluetoothDeviceAdress", "");
		settings.selectDevice = prefs.getString("selectDevice", "noconnect");
		settings.udpMulticastPortNo = prefs.getString("udpMulticastPortNo", "0");
		// This value comes from the separate "sharedSetting" preference file, not from the default
		// preferences.
		settings.ipAddressFromUdp = context.getSharedPreferences("sharedSetting", Context.MODE_PRIVATE).getString("ipAddressFromUdpKey", "");
		settings.wifiIpAddress = prefs.getString("wifiIpAddress", "");
		settings.wifiPortNo = prefs.getString("wifiPortNo", "0");
		settings.productType = prefs.getString("producttype", "CODE");
		settings.productCode = prefs.getString("productcode", "");
		settings.webAuthUrl = prefs.getString("webauthurl", "");
		settings.webProductCode = prefs.getString("webproductcode", "");
		settings.telInfoAccess = prefs.getBoolean("telInfoAccess", false);
		settings.telInfoAccessUrl = prefs.getString("telInfoAccessUrl", "");
		settings.telInfoAccessAuthIdParam = prefs.getString("telInfoAccessAuthIdParam", "auth_id");
		settings.telInfoAccessAuthIdValue = prefs.getString("telInfoAccessAuthIdValue", "");
		settings.telInfoAccessIncomParam = prefs.getString("telInfoAccessIncomParam", "incom_tel");
		settings.telInfoAccessCallerParam = prefs.getString("telInfoAccessCallerParam", "caller_tel");
		// Numeric settings are stored as strings and parsed in base 10; the default "3000" gives
		// 3000, and a non-numeric stored value throws NumberFormatException.
		settings.telInfoAccessTimeout = Integer.parseInt(prefs.getString("telInfoAccessTimeout", "3000"), 10);
		settings.telInfoAccessPosition = prefs.getString("telInfoAccessPosition", "TOP");
		settings.telInfoAccessHeight = Integer.parseInt(prefs.getString("telInfoAccessHeight", "40"), 10);
		settings.telInfoAccessAutoClose = prefs.getString("telInfoAccessAutoClose", "NONE");
		settings.telInfoAccessNoDataNoView = prefs.getBoolean("telInfoAccessNoDataNoView", true);
		settings.smsDeliveryNoCheck = prefs.getBoolean("smsdeliverynocheck", false);
		settings.smsReceiveNoNotice = prefs.getBoolean("smsmreceivenonotice", false);
		// Only the defaults depend on API level, with API 21 and above using the "InCall" tag and
		// matching text; any value already stored wins on every version.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			settings.logcatTag = prefs.getString("logcattag", "InCall");
			settings.logLevel = prefs.getString("loglevel", "V");
			settings.logcatPhoneActive = prefs.getString("logcatphonractive", "truecanSwapfalsesupportHoldtrue");
			settings.logcatPhoneDisconnected = prefs.getString("logcatphonedisconnected", "INCALL -> NO_CALLS");
		} else {
			settings.logcatTag = prefs.getString("logcattag", "CallHandlerService");
			settings.logLevel = prefs.getString("loglevel", "I");
			settings.logcatPhoneActive = prefs.getString("logcatphonractive", "mState=ACTIVE");
			settings.logcatPhoneDisconnected = prefs.getString("logcatphonedisconnected", "mState=DISCONNECTED");
		}
		return settings;
	}


	// 設定情報エクスポートファイルフルパス取得
	private String getSettingFilePath() {
		// The fixed file name means each export overwrites the previous one, and import always
		// reads that same path.
		final File dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		final String exportFileName = "TelAndPcSetting.xml";
		return dir.getPath() + "/" + exportFileName;
	}

	/**
	 * Returns " Ver" followed by the package's versionName; it is used in the title and as the
	 * version stamp compared on import.
	 */
	private String getAppVersion() {
		// パッケージ情報を取得
		PackageManager packageManager = this.getPackageManager();
		PackageInfo packageInfo = null;
		try {
			packageInfo = packageManager.getPackageInfo("org.galnelia.hiro7216.telandpc", PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return " Ver" + packageInfo.versionName;
	}

	// 設定情報インポート
	private void importSettings() {
		// Opens the export file, parses it as XML properties and checks its version entry;
		// settings are applied directly on an exact match, or after confirmation when the versions
		// differ.
		final String filePath = getSettingFilePath();
		FileInputStream fis;
		final Properties props = new Properties();
		try {
			fis = new FileInputStream(filePath);
		} catch (FileNotFoundException e) {
			writeLog("Error", e.getMessage());
			final String errMsg = "設定ファイルが以下の場所に存在しません。\n" + filePath;
			showMessageDialog("エラー", errMsg);
			return;
		}
		try {
			props.loadFromXML(fis);
		} catch (IOException e) {
			writeLog("Error", e.getMessage());
			final String errMsg = "設定ファイルの読み込みに失敗しました。";
			showMessageDialog("エラー", errMsg);
			return;
		}
		final String appVersion = (String) props.get("version");
		// A file with no version entry, or an empty one, is rejected and nothing is applied.
		if (appVersion == null || appVersion.equals("")) {
			final String errMsg = "設定ファイルからバージョン情報を取得できませんでした。";
			showMessageDialog("エラー", errMsg);
			return;
		}
		// The comparison is an exact string match, so any difference in versionName triggers the
		// confirmation prompt.
		if (!appVersion.equals(getAppVersion())) {
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setTitle("確認");
			adb.setMessage("設定ファイルのバージョンが異なっています。\n強制的に読み込みますか？");
			adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int i) {
					applySettings(props);
					setResult(RESULT_OK);
				}
			});
			// A null listener lets CANCEL simply close the dialog, leaving the current settings
			// untouched.
			adb.setNegativeButton("CANCEL", null);
			adb.create().show();
		} else {
			applySettings(props);
		}
	}

	// メッセージダイアログ表示
	private void showMessageDialog(String msgTitle, String msg) {
		// Shows a titled message with one OK button, which sets RESULT_OK when pressed.
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle(msgTitle);
		adb.setMessage(msg);
		adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int i) {
				setResult(RESULT_OK);
			}
		});
		adb.create().show();
	}

	// インポートした設定情報反映
	private void applySettings(Properties props) {
		// 設定情報更新
		TelAndPcSettingsFragment.importSettings(getApplicationContext(), props);
		final String impCompMsg = "設定情報を読み込みました。\n端末を再起動してください。";
		showMessageDialog("インポート終了", impCompMsg);
	}


	// オーバーレイ許可設定画面を表示
	private void requestOverlayPermission() {
		// Opens the system overlay-permission screen for this package with request code 1000; the
		// service is not started by this call, so the start button must be pressed again.
		startActivityForResult(new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())), 1000);
	}

	/**
	 * Public with a single View parameter, the signature that layout onClick handlers need.
	 */
	public void onClick_btnDisplayLog(View view) {
		// 過去ログ取得処理
		// プログレスダイアログ表示の開始
		progressDialog = showProgressDialog("処理中・・・", "ログ情報を取得しています");
		// 過去ログ読み込みスレッド開始
		new LogLoadThread().start();
	}

	public void onClick_btnServiceStart(View view) {
		writeLog("Info", "onClick_btnServiceStart");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean telInfoAccess = prefs.getBoolean("telInfoAccess", false);
		// Overlay permission is required only when telInfoAccess is enabled; otherwise the service
		// starts without checking it.
		if (telInfoAccess && !hasOverlayPermission()) {
			writeLog("Info", "オーバーレイ権限が付与されていないためサービスの起動を停止しました。");
			requestOverlayPermission();
		} else {
			Intent serviceIntent = new Intent(this, TelAndPcConnectionService.class);
			SettingsValues settings = loadSettings(this);
			// The service receives the values read at this moment rather than live preferences.
			serviceIntent.putExtra("preference_values", settings);
			startForegroundService(serviceIntent);
		}
	}

	public void onClick_btnServiceStop(View view) {
		writeLog("Info", "onClick_btnServiceStop");
		Intent serviceIntent = new Intent(this, TelAndPcConnectionService.class);
		// A failure to stop the service is only logged to logcat.
		try {
			stopService(serviceIntent);
		} catch (Exception ex) {
			Log.e("TelAndPc", ex.getMessage());
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tell_and_pc);
		String title = getResources().getString(R.string.app_name) + getAppVersion();
		setTitle(title);

		// 例外発生時のハンドラー
		Thread.UncaughtExceptionHandler handler = new CrashLogHandler(getApplicationContext());
		// The handler is created first, so it captures the default that was in place before this
		// call and chains to it after logging.
		Thread.setDefaultUncaughtExceptionHandler(handler);

		ListView list = findViewById(R.id.listViewLog);
		// ヘッダー設定
		final LayoutInflater inflater = getLayoutInflater();
		// The header occupies list position 0, which is why the context menu rejects position 0
		// and the copy-all loop offsets by one.
		list.addHeaderView(inflater.inflate(R.layout.log_header, null));
		// コンテキストメニュー設定
		registerForContextMenu(list);
		list.setVisibility(View.INVISIBLE);

		// データベースオープン
		database = new LogDatabaseHelper(getApplicationContext());
		// A second helper is kept for the list so its cursor can stay open while the write
		// helper's connection is closed below.
		listDatabase = new LogDatabaseHelper(getApplicationContext());
		// Pruning to the newest 1000 rows happens on every start, before the launch count is
		// checked.
		SQLiteDatabase sqliteDb = database.getWritableDatabase();
		// 過去ログ削除
		deleteOldLogs(sqliteDb);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The launch counter starts at 1 when absent and is incremented on each start; a start
		// that reads 10 optimizes and stores 1, so optimization runs once every ten starts.
		int appStartCnt = prefs.getInt("appstarttime", 1);
		String optimizeDbFinalDate = "";
		if (appStartCnt >= 10) {
			// 10回アプリを起動したらＤＢ最適化
			LogDatabaseHelper.optimize(sqliteDb);
			// 最終実行時間再記録
			optimizeDbFinalDate = currentDateTimeText();
			writeLog("Info", "DB最適化処理が実行されました。");
			// 起動回数をリセット
			appStartCnt = 1;
		} else {
			// 設定を更新するので、(appStartCnt+1)になる
			appStartCnt++;
		}
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("appstarttime", appStartCnt);
		// The last-optimized text is written only on the start that ran the optimization, so the
		// saved text stays until the next one.
		if (!optimizeDbFinalDate.equals("")) {
			// 最終実行時間更新
			editor.putString("optimizedatabasefinaldate", optimizeDbFinalDate);
		}
		// commit writes synchronously, so the new count is saved before the database connection is
		// closed.
		editor.commit();
		// データベースクローズ
		sqliteDb.close();

		Toolbar toolbar = findViewById(R.id.toolbar);
		this.setSupportActionBar(toolbar);

		// The two text views are restored from the "sharedSetting" file under text1 and text2;
		// later updates arrive through logReceiver.
		final SharedPreferences sPref = getSharedPreferences("sharedSetting", MODE_PRIVATE);
		final TextView textView1 = findViewById(R.id.txtTag);
		final TextView textView2 = findViewById(R.id.textView2);
		final TextView textView3 = findViewById(R.id.textView3);

		textView1.setText(sPref.getString("text1", ""));
		textView2.setText(sPref.getString("text2", ""));
		textView3.setText("");

		logReceiver = new TextUpdateReceiver(textView1, textView2);
		logFilter = new IntentFilter();
		logFilter.addAction("TELL_AND_PC_TEXT_ACTION");
		registerReceiver(logReceiver, logFilter);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Item IDs 1000 to 1003 are matched in onContextItemSelected; 1002 is offered only while
		// external storage is mounted.
		menu.setHeaderTitle("ログメニュー");
		menu.add(0, 1000, 0, "選択行のログをコピー");
		menu.add(0, 1001, 0, "取得したログをコピー");
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			menu.add(0, 1002, 0, "SDカードへ出力");
		}
		menu.add(0, 1003, 0, "キャンセル");
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Option IDs 1 to 4 are matched in onOptionsItemSelected.
		menu.add(0, 1, 0, "設定");
		menu.add(0, 2, 0, "設定のエクスポート");
		menu.add(0, 3, 0, "設定のインポート");
		menu.add(0, 4, 0, "終了");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 1000:
				// 選択行のログをコピーの場合
				AdapterView.AdapterContextMenuInfo minfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
				// Position 0 is the header view, which has no cursor row behind it.
				if (0 == minfo.position) {
					Toast.makeText(this, "ヘッダー行はコピーできません。", Toast.LENGTH_LONG).show();
					return super.onContextItemSelected(item);
				}
				ListView logList = findViewById(R.id.listViewLog);
				// getItemAtPosition returns the adapter's cursor moved to that row; index 0 is
				// _id, so indexes 1 to 4 are No, DateTime, Level and Log, joined as "No, DateTime,
				// Level, Log" plus a newline.
				Cursor cursor = (Cursor) logList.getItemAtPosition(minfo.position);
				String msg = cursor.getString(1) + ", "
					+ cursor.getString(2).replace("\n", " ") + ", "
					+ cursor.getString(3) + ", "
					+ cursor.getString(4) + "\n";
				((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).setText(msg);
				Toast.makeText(this, "選択行のログをコピーしました。", Toast.LENGTH_LONG).show();
				break;
			case 1001:
				// 取得したログをコピーの場合
				ListView list = findViewById(R.id.listViewLog);
				String data = "";
				// getCount includes the header, so the loop runs count-1 times and reads
				// position+1; with 3 rows, count is 4 and positions 1 to 3 are copied. This covers
				// only the rows loaded into the list (at most 200), unlike the file export, which
				// covers the whole table.
				for (int position = 0; position < list.getCount() - 1; position++) {
					Cursor c = (Cursor) list.getItemAtPosition(position + 1);
					data += c.getString(1) + ", "
						+ c.getString(2).replace("\n", " ") + ", "
						+ c.getString(3) + ", "
						+ c.getString(4) + "\n";
				}
				//ログをクリップボードにコピー
				((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).setText(data);
				Toast.makeText(this, "取得したログをコピーしました。", Toast.LENGTH_LONG).show();
				break;
			case 1002:
				// SDカードへ出力の場合
				final String saveDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath();
				final String msgText = "DBの全保存ログをSDカードに出力します。\nよろしいですか？\nファイルの出力先：" + saveDir;
				AlertDialog.Builder adb = new AlertDialog.Builder(this);
				adb.setIcon(android.R.drawable.ic_dialog_alert);
				adb.setTitle("SDカードへ保存");
				adb.setMessage(msgText);
				adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						saveLogToFile();
					}
				});
				adb.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
				adb.show();
				break;
			case 1003:
				break;
		}
		// Each case falls through to the superclass, whose result is returned.
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// listDatabase is closed only here because the list's cursor can be read until the
		// activity is destroyed; the receiver registered in onCreate is removed as well.
		this.database = null;
		listDatabase.close();
		unregisterReceiver(logReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 1:
				Intent intent1 = new Intent(this, SettingsActivity.class);
				startActivity(intent1);
				return true;
			case 2:
				exportSettings();
				return true;
			case 3:
				importSettings();
				return true;
			case 4:
				// "終了" sends the task to the background instead of finishing the activity, so it
				// does not lead to onDestroy.
				moveTaskToBack(true);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
