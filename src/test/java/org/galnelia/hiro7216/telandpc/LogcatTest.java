/*
 * Drives the logcat settings screen and the logcat viewer under Robolectric, checking what each
 * screen shows and what it stores or starts. The settings test reads the four edit fields as one
 * joined string, picks spinner presets, and checks that cancel stores nothing while save writes
 * values that TelAndPc.loadSettings reads back. The viewer test writes lines to the file named by
 * LOGCAT_FILE and starts LogcatViewerService. It hands the service's binder to bindService, then
 * checks the viewer's list, refresh, detail dialog, file save and service controls. The sleeps
 * give the service's reader time to take in newly written lines.
 */
package org.galnelia.hiro7216.telandpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogcatTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	/**
	 * Returns the current text of the EditText with the given id.
	 */
	private static String field(LogCatSetting activity, int id) {
		return ((EditText) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Joins the four fields with "|" in a fixed order (tag, level, active, disconnected), so one
	 * assertEquals covers the whole form.
	 */
	private static String fields(LogCatSetting activity) {
		return field(activity, R.id.edtTag) + "|" + field(activity, R.id.edtLogLevel) + "|"
				+ field(activity, R.id.edtActive) + "|" + field(activity, R.id.edtDisconnected);
	}

	/**
	 * Selects every spinner entry equal to preset; if no entry matches, nothing changes.
	 */
	private static void choose(LogCatSetting activity, String preset) {
		Spinner spinner = activity.findViewById(R.id.spnLogCatSettingSet);
		for (int i = 0; i < spinner.getCount(); i++) {
			if (preset.equals(spinner.getItemAtPosition(i))) {
				spinner.setSelection(i);
				// Calls the listener directly as well, so the preset fills the fields at once
				// instead of after a looper pass.
				spinner.getOnItemSelectedListener().onItemSelected(spinner, null, i, i);
			}
		}
	}

	@Test
	public void settingsShowTheDefaultsFillPresetsAndSaveFourKeys() {
		LogCatSetting activity = Robolectric.buildActivity(LogCatSetting.class).setup().get();
		ShadowLooper.idleMainLooper();
		// On first open the fields hold the defaults, which differ from the values the InCall
		// preset fills in later.
		assertEquals("InCall|V|truecanSwapfalsesupportHoldtrue|INCALL -> NO_CALLS", fields(activity));
		choose(activity, "Telecom");
		assertEquals("Telecom|I|DIALING -> ACTIVE|ACTIVE -> DISCONNECTED", fields(activity));
		choose(activity, "PhoneUtils");
		assertEquals("PhoneUtils|D|call=ACTIVE|DISCONNECTED post", fields(activity));
		activity.findViewById(R.id.btnLogcatCancel).performClick();
		assertTrue(activity.isFinishing());
		// Cancel finishes the screen without writing the tag key.
		assertTrue(!prefs.contains("logcattag"));

		activity = Robolectric.buildActivity(LogCatSetting.class).setup().get();
		choose(activity, "InCall");
		// The InCall preset is chosen before saving, so the stored values are the preset's rather
		// than the defaults shown at first.
		activity.findViewById(R.id.btnLogcatSave).performClick();
		assertTrue(activity.isFinishing());
		SettingsValues settings = TelAndPc.loadSettings(app);
		assertEquals("InCall|I|OUTGOING -> INCALL|DISCONNECTED", settings.logcatTag + "|" + settings.logLevel + "|"
				+ settings.logcatPhoneActive + "|" + settings.logcatPhoneDisconnected);

		activity = Robolectric.buildActivity(LogCatSetting.class).setup().get();
		ShadowLooper.idleMainLooper();
		// A fresh screen loads the saved values instead of the defaults.
		assertEquals("InCall|I|OUTGOING -> INCALL|DISCONNECTED", fields(activity));
		activity.findViewById(R.id.btnOpenLogViewer).performClick();
		assertEquals(LogcatViewerActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void viewerCollectsRefreshesSavesAndStops() throws Exception {
		// The path comes from the environment; lines written there are what the service collects.
		Path log = Paths.get(System.getenv("LOGCAT_FILE"));
		StringBuilder lines = new StringBuilder();
		for (int i = 1; i <= 1005; i++) {
			lines.append(String.format("12-16 05:00:%02d.000 I/Tag%d( 1): line %d\n", i % 60, i % 3, i));
		}
		Files.write(log, lines.toString().getBytes(StandardCharsets.UTF_8));
		ServiceController<LogcatViewerService> logService = Robolectric.buildService(LogcatViewerService.class).create().startCommand(0, 1);
		// Makes the activity's bindService receive this service instance's binder.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(app, LogcatViewerService.class), logService.get().onBind(new Intent()));
		Thread.sleep(1000);

		LogcatViewerActivity activity = Robolectric.buildActivity(LogcatViewerActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		ListView list = activity.getListView();
		assertEquals(1000, list.getCount());
		assertEquals("12-16 05:00:45.000 I/Tag0( 1): line 1005", list.getItemAtPosition(999));

		Files.write(log, "12-16 05:01:00.000 W/Tag1( 1): line 1006\n".getBytes(StandardCharsets.UTF_8),
				java.nio.file.StandardOpenOption.APPEND);
		Thread.sleep(500);
		activity.findViewById(R.id.btnUpdate).performClick();
		assertEquals("12-16 05:01:00.000 W/Tag1( 1): line 1006", list.getItemAtPosition(999));
		list.performItemClick(null, 999, 999);
		assertEquals("12-16 05:01:00.000 W/Tag1( 1): line 1006", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		((EditText) activity.findViewById(R.id.edtFileName)).setText("call");
		activity.findViewById(R.id.btnSave).performClick();
		assertEquals(app.getString(R.string.logcat_viewer_save_complete), ShadowToast.getTextOfLatestToast());
		List<String> saved = Files.readAllLines(new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "call.log").toPath());
		assertEquals(1006, saved.size());
		assertEquals("12-16 05:00:01.000 I/Tag1( 1): line 1", saved.get(0));

		activity.findViewById(R.id.btnLogcatViewerStopservice).performClick();
		assertEquals(app.getString(R.string.logcat_viewer_service_stopped), ShadowToast.getTextOfLatestToast());
		activity.findViewById(R.id.btnUpdate).performClick();
		// Refreshing after the service is stopped gives a warning toast instead of an update.
		assertEquals(app.getString(R.string.logcat_viewer_service_warning), ShadowToast.getTextOfLatestToast());
		activity.findViewById(R.id.btnLogcatViewerStartservice).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(app.getString(R.string.logcat_viewer_service_started), ShadowToast.getTextOfLatestToast());
		activity.findViewById(R.id.btnLogcatViewerClose).performClick();
		assertTrue(activity.isFinishing());

		// The binder is taken before destroy so the collected lines can still be read afterwards.
		ILogcatViewerService collected = ILogcatViewerService.Stub.asInterface(logService.get().onBind(new Intent()));
		logService.destroy();
		Files.write(log, "12-16 05:01:01.000 W/Tag1( 1): line 1007\n".getBytes(StandardCharsets.UTF_8),
				java.nio.file.StandardOpenOption.APPEND);
		Thread.sleep(500);
		assertEquals("12-16 05:01:00.000 W/Tag1( 1): line 1006", collected.getLogs().get(999));
	}
}
