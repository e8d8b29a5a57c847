/*
 * Checks TelAndPc's main screen under Robolectric: status lines, startup log trimming and database
 * optimization, the log list and its context menu, settings export and import, the service
 * buttons, and crash logging. insertLogs and logs work on LogTable directly through
 * LogDatabaseHelper, and other test classes call logs as well. Before each test the default
 * uncaught exception handler is replaced with a recorder, which the app's crash handlers end up
 * passing exceptions to, and it is restored afterwards. Log list tests click the display button,
 * then sleep and idle the main looper so the background load finishes and its progress dialog
 * closes.
 */
package org.galnelia.hiro7216.telandpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class TelAndPcTest {
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Collects the exceptions that the app's crash handlers pass on to the handler set before the
	 * app started.
	 */
	private final List<Throwable> handedOn = new ArrayList<>();
	private Thread.UncaughtExceptionHandler savedHandler;

	@Before
	public void keepDefaultHandler() {
		savedHandler = Thread.getDefaultUncaughtExceptionHandler();
		// Installed before the activity is built, so the app's handler wraps this recorder and not
		// the JVM's.
		Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn.add(ex));
	}

	@After
	public void restoreDefaultHandler() {
		Thread.setDefaultUncaughtExceptionHandler(savedHandler);
	}

	/**
	 * Inserts count Info rows, numbered 1 to count, with the date and time joined by a newline.
	 * Minutes are i / 60 % 60 and seconds i % 60, so i = 61 gives 10:01:01, and the text is
	 * "message i".
	 */
	static void insertLogs(Context context, int count) {
		SQLiteDatabase db = new LogDatabaseHelper(context).getWritableDatabase();
		for (int i = 1; i <= count; i++) {
			db.execSQL("insert into LogTable (DateTime, Level, Log) values (?, 'Info', ?)",
					new Object[] {String.format("2026/12/01\n10:%02d:%02d", i / 60 % 60, i % 60), "message " + i});
		}
		db.close();
	}

	/**
	 * Returns the Log text of every row at the given level, oldest first by No.
	 */
	static List<String> logs(Context context, String level) {
		List<String> logs = new ArrayList<>();
		SQLiteDatabase db = new LogDatabaseHelper(context).getReadableDatabase();
		try (Cursor c = db.rawQuery("select Log from LogTable where Level = ? order by No", new String[] {level})) {
			while (c.moveToNext()) {
				logs.add(c.getString(0));
			}
		}
		db.close();
		return logs;
	}

	private static String text(TelAndPc activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String dialogMessage() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	private TelAndPc start() {
		return Robolectric.buildActivity(TelAndPc.class).setup().get();
	}

	@Test
	public void mainScreenShowsTitleAndStoredStatusLines() {
		// The two status lines are read from the "sharedSetting" preferences when the screen
		// starts.
		app.getSharedPreferences("sharedSetting", Context.MODE_PRIVATE).edit()
				.putString("text1", "サービスを開始しました").putString("text2", "PC接続なし").commit();
		TelAndPc activity = start();
		assertEquals("TelAndPc Ver1.0", activity.getTitle().toString());
		assertEquals("サービスを開始しました", text(activity, R.id.txtTag));
		assertEquals("PC接続なし", text(activity, R.id.textView2));

		// The broadcast carries only text2, so the first status line keeps its value.
		app.sendBroadcast(new Intent("TELL_AND_PC_TEXT_ACTION").putExtra("text2", "接続中"));
		ShadowLooper.idleMainLooper();
		assertEquals("サービスを開始しました", text(activity, R.id.txtTag));
		assertEquals("接続中", text(activity, R.id.textView2));
	}

	@Test
	public void startTrimsTheLogAndEveryTenthStartOptimizes() {
		insertLogs(app, 1005);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// A start counter of 9 sets up the next two starts: the first one takes it to 10 and the
		// second optimizes.
		prefs.edit().putInt("appstarttime", 9).commit();
		start();
		assertEquals(10, prefs.getInt("appstarttime", 0));
		// Startup keeps the newest 1000 rows, so 1005 − 1000 = 5 are deleted and message 6 comes
		// first.
		assertEquals(1000, logs(app, "Info").size());
		assertEquals("message 6", logs(app, "Info").get(0));

		start();
		// After 10 the counter goes back to 1, and that start optimizes, storing a timestamp text
		// and adding one Info row after the 1000 kept.
		assertEquals(1, prefs.getInt("appstarttime", 0));
		assertTrue(prefs.getString("optimizedatabasefinaldate", "").startsWith("最適化最終実行日時 "));
		assertEquals("DB最適化処理が実行されました。", logs(app, "Info").get(1000));
	}

	private TelAndPc startWithLogList(int rows) throws InterruptedException {
		insertLogs(app, rows);
		TelAndPc activity = start();
		activity.findViewById(R.id.btnDisplayLog).performClick();
		// The display button shows a progress dialog while the rows load in the background.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// The sleep lets the background load finish, and idling runs its posted result, which
		// closes the dialog.
		Thread.sleep(400);
		ShadowLooper.idleMainLooper();
		assertTrue(!ShadowDialog.getLatestDialog().isShowing());
		return activity;
	}

	@Test
	public void displayButtonShowsTheNewest200RowsUnderTheHeader() throws InterruptedException {
		TelAndPc activity = startWithLogList(250);
		ListView list = activity.findViewById(R.id.listViewLog);
		// Row 0 is a header, followed by the 200 newest of 250 rows, newest first, so position 200
		// is 250 − 199 = message 51.
		assertEquals(201, list.getCount());
		Cursor first = (Cursor) list.getItemAtPosition(1);
		// Column 4 of the list's cursor is the Log text.
		assertEquals("message 250", first.getString(4));
		assertEquals("message 51", ((Cursor) list.getItemAtPosition(200)).getString(4));
	}

	@Test
	public void logListReadsEveryRowPastTheCursorsFirstWindow() throws InterruptedException {
		SQLiteDatabase db = new LogDatabaseHelper(app).getWritableDatabase();
		// Each row is about 88 KB, so 40 rows are more than one cursor window holds and the copy
		// must read past the first window.
		String stackTrace = String.join("", java.util.Collections.nCopies(8800, "at Main.f\n"));	// 88 KB each
		for (int i = 1; i <= 40; i++) {
			db.execSQL("insert into LogTable (DateTime, Level, Log) values ('2026/12/01\n10:00:00', 'Error', ?)",
					new Object[] {i + stackTrace});
		}
		db.close();
		TelAndPc activity = startWithLogList(0);
		ListView list = activity.findViewById(R.id.listViewLog);
		activity.onContextItemSelected(contextItem(1002, list, 0));	// the save closes the log database it writes with
		((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		// Copy-all runs after the save, so it must still read every row from the database the save
		// closed.
		activity.onContextItemSelected(contextItem(1001, list, 0));
		String copied = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString();
		// Splitting on the level separator gives 41 parts for 40 rows; the list is newest first,
		// so row 1 comes last.
		assertEquals(40, copied.split(", Error, ").length - 1);
		assertTrue(copied.endsWith(", Error, 1" + stackTrace + "\n"));
	}

	/**
	 * Supplies the menu info a long press on that list position would give, since
	 * onContextItemSelected reads the position from it.
	 */
	private static RoboMenuItem contextItem(int id, ListView list, int position) {
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(list, position, position);
			}
		};
	}

	@Test
	public void logMenuCopiesRowsAndSavesThemToAFile() throws Exception {
		TelAndPc activity = startWithLogList(2);
		ListView list = activity.findViewById(R.id.listViewLog);
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);

		activity.onContextItemSelected(contextItem(1000, list, 0));
		// Position 0 is the header and cannot be copied.
		assertEquals("ヘッダー行はコピーできません。", ShadowToast.getTextOfLatestToast());
		activity.onContextItemSelected(contextItem(1000, list, 1));
		// A copied row reads No, date and time joined by a space, level and text, separated by ",
		// ".
		assertEquals("2, 2026/12/01 10:00:02, Info, message 2\n", clipboard.getText().toString());
		activity.onContextItemSelected(contextItem(1001, list, 0));
		// Item 1001 copies every row in list order, newest first.
		assertEquals("2, 2026/12/01 10:00:02, Info, message 2\n1, 2026/12/01 10:00:01, Info, message 1\n",
				clipboard.getText().toString());
		assertEquals("取得したログをコピーしました。", ShadowToast.getTextOfLatestToast());

		// Item 1002 asks for confirmation; the positive button then writes one .log file.
		activity.onContextItemSelected(contextItem(1002, list, 0));
		((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
				.getButton(Dialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		File[] files = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).listFiles((dir, name) -> name.endsWith(".log"));
		assertEquals(1, files.length);
		String saved = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
		// The saved file runs oldest first, uses bare commas and keeps the newline inside the
		// date.
		assertTrue(saved, saved.startsWith("1,2026/12/01\n10:00:01,Info,message 1\n2,2026/12/01\n10:00:02,Info,message 2\n"));
	}

	@Test
	public void optionsMenuExportsAndImportsSettings() throws Exception {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		prefs.edit().putString("selectDevice", "wifi").putString("wifiPortNo", "5000")
				.putString("udpMulticastPortNo", "50000").commit();
		TelAndPc activity = start();
		File file = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "TelAndPcSetting.xml");

		activity.onOptionsItemSelected(new RoboMenuItem(3));
		// Item 3 imports; before any export, it reports that the file is missing.
		assertTrue(dialogMessage().startsWith("設定ファイルが以下の場所に存在しません。"));

		activity.onOptionsItemSelected(new RoboMenuItem(2));
		// Item 2 exports the preferences as Properties XML to TelAndPcSetting.xml in the app's
		// Downloads folder, together with a version entry.
		assertTrue(dialogMessage().startsWith("設定情報を以下のファイルに出力しました。"));
		Properties exported = new Properties();
		exported.loadFromXML(new java.io.FileInputStream(file));
		assertEquals(" Ver1.0", exported.getProperty("version"));
		assertEquals("wifi", exported.getProperty("selectDevice"));
		// A key with no stored value is exported as "UndefinedParam".
		assertEquals("UndefinedParam", exported.getProperty("telInfoAccessUrl"));

		prefs.edit().putString("selectDevice", "bluetooth").putString("telInfoAccessUrl", "x")
				.putString("udpMulticastPortNo", "1").commit();
		activity.onOptionsItemSelected(new RoboMenuItem(3));
		assertEquals("設定情報を読み込みました。\n端末を再起動してください。", dialogMessage());
		assertEquals("wifi", prefs.getString("selectDevice", ""));
		assertEquals("50000", prefs.getString("udpMulticastPortNo", ""));
		// Import restores the exported values and removes keys exported as "UndefinedParam".
		assertTrue(!prefs.contains("telInfoAccessUrl"));

		exported.setProperty("version", " Ver0.9");
		exported.setProperty("selectDevice", "variablewifi");
		exported.storeToXML(new FileOutputStream(file), null);
		activity.onOptionsItemSelected(new RoboMenuItem(3));
		// When the file's version differs, nothing is changed until the dialog's positive button
		// is pressed.
		assertEquals("wifi", prefs.getString("selectDevice", ""));
		((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
				.getButton(Dialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("variablewifi", prefs.getString("selectDevice", ""));

		exported.remove("version");
		exported.storeToXML(new FileOutputStream(file), null);
		activity.onOptionsItemSelected(new RoboMenuItem(3));
		// A file without a version entry is refused with its own message.
		assertEquals("設定ファイルからバージョン情報を取得できませんでした。", dialogMessage());

		Files.write(file.toPath(), "not xml".getBytes(StandardCharsets.UTF_8));
		activity.onOptionsItemSelected(new RoboMenuItem(3));
		// Content that is not Properties XML gives the load failure message.
		assertEquals("設定ファイルの読み込みに失敗しました。", dialogMessage());

		activity.onOptionsItemSelected(new RoboMenuItem(1));
		assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.onOptionsItemSelected(new RoboMenuItem(4));
		// Item 1 opens SettingsActivity and item 4 moves the task to the back.
		assertTrue(shadowOf(activity).isTaskMovedToBack());
	}

	@Test
	public void serviceButtonsStartAndStopTheConnectionService() {
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("selectDevice", "wifi").putString("wifiIpAddress", "127.0.0.1").commit();
		TelAndPc activity = start();
		activity.findViewById(R.id.btnServiceStart).performClick();
		Intent started = shadowOf(activity).getNextStartedService();
		assertEquals(TelAndPcConnectionService.class.getName(), started.getComponent().getClassName());
		// The start intent carries the loaded settings as a serializable extra under
		// "preference_values".
		SettingsValues settings = (SettingsValues) started.getSerializableExtra("preference_values");
		assertEquals("wifi", settings.selectDevice);
		assertEquals("127.0.0.1", settings.wifiIpAddress);

		activity.findViewById(R.id.btnServiceStop).performClick();
		assertEquals(TelAndPcConnectionService.class.getName(),
				shadowOf(activity).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void callerInfoWithoutOverlayPermissionOpensThePermissionScreen() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("telInfoAccess", true).commit();
		ShadowSettings.setCanDrawOverlays(false);
		TelAndPc activity = start();
		activity.findViewById(R.id.btnServiceStart).performClick();
		// With caller info on and no overlay permission, the service is not started and the
		// overlay permission screen opens instead.
		assertEquals(null, shadowOf(activity).getNextStartedService());
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void uncaughtExceptionsAreStoredAsErrorRows() {
		start();
		// The screen's handler stores the stack trace as an Error row and passes the exception on
		// to the recorder.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("screen crash"));
		assertEquals(1, handedOn.size());
		assertTrue(logs(app, "Error").get(0).startsWith("java.lang.IllegalStateException: screen crash\n\tat "));

		// The service's CrashLogger clears the notifications, stores the row and hands on to the screen's handler.
		Robolectric.buildService(TelAndPcConnectionService.class).create();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		notifications.notify(1, new Notification());
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("service crash"));
		assertEquals(0, shadowOf(notifications).size());
		List<String> errors = logs(app, "Error");
		// The second crash goes through both the service's and the screen's handlers, each storing
		// one identical row, so there are 3 rows in all.
		assertEquals(3, errors.size());
		assertTrue(errors.get(1).startsWith("java.lang.IllegalStateException: service crash"));
		assertEquals(errors.get(1), errors.get(2));
		// Each crash reaches the recorder once, so two crashes give two entries.
		assertEquals(2, handedOn.size());
	}
}
