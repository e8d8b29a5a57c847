/*
 * Opens SettingsActivity under Robolectric and checks which preferences its
 * TelAndPcSettingsFragment shows for each connection mode and option, along with the summaries
 * they display. Values are changed through change, which, like a preference dialog, stores a value
 * only when the change listener accepts it. A preference counts as shown when findPreference finds
 * it, so hidden items are those removed from the screen. The product code tests give the app a
 * phone number through withPhoneNumber. The web auth test runs license_server.py through
 * StubServer and polls the main looper until the background auth has finished.
 */
package org.galnelia.hiro7216.telandpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * The ten preferences that appear only while telInfoAccess is on.
	 */
	private static final String[] TEL_INFO_KEYS = {"telInfoAccessUrl", "telInfoAccessAuthIdParam",
			"telInfoAccessAuthIdValue", "telInfoAccessIncomParam", "telInfoAccessCallerParam", "telInfoAccessTimeout",
			"telInfoAccessPosition", "telInfoAccessHeight", "telInfoAccessAutoClose", "telInfoAccessNoDataNoView"};

	private final Context app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private ActivityController<SettingsActivity> controller;
	private SettingsActivity activity;
	private TelAndPcSettingsFragment fragment;

	private void open() {
		controller = Robolectric.buildActivity(SettingsActivity.class).setup();
		activity = controller.get();
		// The fragment is found in the activity's fragment_container, so open must run before
		// pref, summary or change.
		fragment = (TelAndPcSettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	/**
	 * Returns null when the key is not on the screen, which assertShown reads as hidden.
	 */
	private Preference pref(String key) {
		return fragment.getPreferenceScreen().findPreference(key);
	}

	private String summary(String key) {
		return pref(key).getSummary().toString();
	}

	/** Changes a value as the preference's dialog does: only when the change listener accepts it. */
	private boolean change(String key, Object value) {
		Preference preference = pref(key);
		if (!preference.callChangeListener(value)) {
			return false;
		}
		// The value's type must match the preference: a String for list and text preferences, a
		// Boolean otherwise, or the cast fails.
		if (preference instanceof ListPreference) {
			((ListPreference) preference).setValue((String) value);
		} else if (preference instanceof EditTextPreference) {
			((EditTextPreference) preference).setText((String) value);
		} else {
			((CheckBoxPreference) preference).setChecked((Boolean) value);
		}
		return true;
	}

	private void assertShown(boolean shown, String... keys) {
		for (String key : keys) {
			// The key is the failure message, so a failed assertion names the preference.
			assertEquals(key, shown, pref(key) != null);
		}
	}

	/**
	 * Grants the phone permissions and sets a line number so the app can read its own phone
	 * number; the number then appears in the web auth request.
	 */
	private void withPhoneNumber() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.READ_SMS);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("09011112222");
	}

	@Test
	public void openingShowsTheStoredValuesAndTheModesItems() {
		prefs.edit().putString("selectDevice", "wifi").putString("wifiIpAddress", "127.0.0.1")
				.putString("wifiPortNo", "5000").commit();
		open();
		assertEquals("設定", activity.getTitle().toString());
		assertEquals("現在の選択は「WiFi(IPアドレス固定)」です。", summary("selectDevice"));
		assertEquals("127.0.0.1", summary("wifiIpAddress"));
		assertEquals("5000", summary("wifiPortNo"));
		assertEquals("現在の選択：認証コード", summary("producttype"));
		// In fixed WiFi mode the IP address and port are shown, while the multicast port and the
		// Bluetooth items are hidden.
		assertShown(true, "preferenceKeyWifi", "wifiIpAddress", "wifiPortNo", "productcode");
		assertShown(false, "udpMulticastPortNo", "preferenceKeyBluetooth", "bluetoothDeviceAdress", "webauthurl");
		// Caller info items are absent while telInfoAccess has no stored value.
		assertShown(false, TEL_INFO_KEYS);

		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		// The home item finishes the screen.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void eachConnectionModeShowsOnlyItsItems() {
		// One bonded device named MyPC is set up before opening, so the Bluetooth device list is
		// built from it.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(device).setName("MyPC");
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		open();

		assertTrue(change("selectDevice", "variablewifi"));
		// Variable WiFi shows the multicast port and the port number but drops the fixed IP
		// address.
		assertShown(true, "preferenceKeyWifi", "udpMulticastPortNo", "wifiPortNo");
		assertShown(false, "wifiIpAddress", "preferenceKeyBluetooth", "bluetoothDeviceAdress");
		// An unset port shows a warning summary until a value is accepted, and after that the
		// value itself.
		assertEquals("ポート番号が設定されていません。", summary("udpMulticastPortNo"));
		assertTrue(change("udpMulticastPortNo", "50000"));
		assertEquals("50000", summary("udpMulticastPortNo"));

		assertTrue(change("selectDevice", "bluetooth"));
		assertShown(true, "preferenceKeyBluetooth", "bluetoothDeviceAdress");
		assertShown(false, "preferenceKeyWifi", "wifiIpAddress", "udpMulticastPortNo", "wifiPortNo");
		ListPreference devices = (ListPreference) pref("bluetoothDeviceAdress");
		// List entries show device names, and the chosen address is shown by its device name.
		assertEquals("MyPC", devices.getEntries()[0].toString());
		assertEquals("デバイスが選択されていません。", summary("bluetoothDeviceAdress"));
		assertTrue(change("bluetoothDeviceAdress", "00:11:22:33:44:55"));
		assertEquals("現在の選択は「MyPC」です。", summary("bluetoothDeviceAdress"));

		assertTrue(change("selectDevice", "noconnect"));
		// The no-connection mode hides every WiFi and Bluetooth item.
		assertShown(false, "preferenceKeyWifi", "wifiIpAddress", "udpMulticastPortNo", "wifiPortNo",
				"preferenceKeyBluetooth", "bluetoothDeviceAdress");
		assertEquals("現在の選択は「PC接続なし」です。", summary("selectDevice"));
	}

	@Test
	public void callerInfoShowsItsItemsOnlyWhileOnAndTheHeightRule() {
		open();
		assertTrue(change("telInfoAccess", true));
		assertShown(true, TEL_INFO_KEYS);
		// Height summaries add a percent sign to the stored number, which starts at 40.
		assertEquals("40%", summary("telInfoAccessHeight"));
		assertEquals("現在の選択は「上」です。", summary("telInfoAccessPosition"));
		assertEquals("現在の選択は「自動で閉じない」です。", summary("telInfoAccessAutoClose"));

		// The listener accepts only whole numbers from 10 to 100; empty, 9, 101 and non-numeric
		// input are refused, and the stored 40 stays.
		assertFalse(change("telInfoAccessHeight", ""));
		assertFalse(change("telInfoAccessHeight", "9"));
		assertFalse(change("telInfoAccessHeight", "101"));
		assertFalse(change("telInfoAccessHeight", "abc"));
		assertEquals("40", prefs.getString("telInfoAccessHeight", ""));
		assertTrue(change("telInfoAccessHeight", "10"));
		assertTrue(change("telInfoAccessHeight", "100"));
		assertEquals("100%", summary("telInfoAccessHeight"));
		assertEquals("100", prefs.getString("telInfoAccessHeight", ""));

		assertTrue(change("telInfoAccess", false));
		// Turning caller info off removes all ten items again.
		assertShown(false, TEL_INFO_KEYS);
	}

	@Test
	public void versionItemShowsTheVersionAndLogcatItemOpensItsScreen() {
		open();
		pref("onclickversioninfo").performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The version item opens a dialog whose message is the version string.
		assertEquals(" Ver1.0", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

		pref("openlogcatsetting").performClick();
		assertEquals(LogCatSetting.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void productCodeIsTrialWhenEmptyAndEveryCodeIsRefused() {
		open();
		assertEquals("有効期限：未登録（30分かSMS送受信5回の試用可）", summary("productcode"));
		assertTrue(change("productcode", "1234-5678-9012"));
		// Without a readable phone number the code cannot be checked, so the summary reports that
		// instead.
		assertEquals("認証コード確認の為の自電話番号が取得できません。", summary("productcode"));

		withPhoneNumber();
		assertTrue(change("productcode", "1234-5678-9012"));
		assertEquals("認証コードが無効です。", summary("productcode"));
	}

	@Test
	public void webAuthAsksTheLicenceServerWhichRefuses() throws Exception {
		withPhoneNumber();
		// try-with-resources ends the server process when the test ends.
		try (StubServer server = new StubServer("license_server.py")) {
			prefs.edit().putString("producttype", "web").putString("webproductcode", "123456789012").commit();
			open();
			assertShown(true, "webauthurl");
			assertShown(false, "productcode");
			// In web mode the URL item replaces the product code item, and the summary reports the
			// stored web code as invalid.
			assertEquals("現在の選択：WEB認証\n保存されたWEB認証の値が無効です。", summary("producttype"));

			assertTrue(change("webauthurl", server.url() + "otaAuthPwd.php"));
			assertEquals(server.url() + "otaAuthPwd.php", summary("webauthurl"));
			// Waits up to 100 × 50 ms for the progress dialog to close, idling the main looper so
			// the posted auth result can run.
			for (int i = 0; i < 100 && ShadowDialog.getLatestDialog().isShowing(); i++) {
				Thread.sleep(50);
				ShadowLooper.idleMainLooper();
			}
			// The web code is replaced by the value stored after the exchange, and the request
			// logged as Info carries the phone number as tel.
			assertEquals("888888888888", prefs.getString("webproductcode", ""));
			assertEquals("現在の選択：WEB認証\n有効期限：認証登録されていません", summary("producttype"));
			assertTrue(TelAndPcTest.logs(app, "Info").get(0).startsWith(
					"WEB認証を開始\n" + server.url() + "otaAuthPwd.php?tel=09011112222&"));

			// The screen is left while a second auth is under way: its answer comes after teardown.
			prefs.edit().remove("webproductcode").commit();
			// The stored code was removed, so its reappearance shows that the second answer has
			// arrived.
			assertTrue(change("webauthurl", server.url() + "auth2.php"));
			Dialog authDialog = ShadowDialog.getLatestDialog();
			// Waits until the Info log's first row names auth2.php, meaning the request has gone
			// out before teardown.
			for (int i = 0; i < 100 && !TelAndPcTest.logs(app, "Info").get(0).contains("auth2.php"); i++) {
				Thread.sleep(50);
			}
			// The screen is torn down while the request is still under way.
			controller.pause().stop().destroy();
			for (int i = 0; i < 100 && !prefs.contains("webproductcode"); i++) {
				Thread.sleep(50);
			}
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
			// Once the late answer is processed, the auth dialog is no longer showing.
			assertFalse(authDialog.isShowing());
		}
	}
}
