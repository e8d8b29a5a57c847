/*
 * Backs a settings screen built from a preference XML resource. It shows or hides groups of items
 * to match the chosen connection mode, licence type and web-window switch, keeps each item's
 * summary in step with its value, and validates the window height. onCreatePreferences looks up
 * the items and fills summaries from SharedPreferences; onPreferenceChange then refreshes the same
 * summaries and visibility from the incoming value before it is saved. Choosing web authentication
 * or entering a new URL shows a progress dialog and runs a background thread, whose finish is
 * posted to authHandler, which rewrites the licence summary on the UI thread and closes the
 * dialog. Two static methods copy a fixed set of keys between SharedPreferences and a Properties
 * object for export and import.
 */
package org.galnelia.hiro7216.telandpc;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import jp.xii.relog.setting.IpAddressPreference;
import lib.license.code.validator.LicenseValidator;

/**
 * Shows one preference subtree chosen by the root-key argument, so it should be created through
 * newInstance. The fragment registers itself as change listener, so each edit to a listened item
 * passes through onPreferenceChange before it is stored. The class-wide SimpleDateFormat
 * suppression covers the fixed yyyy/MM/dd pattern used for expiry dates.
 */
@SuppressLint("SimpleDateFormat")
public class TelAndPcSettingsFragment extends PreferenceFragmentCompat
		implements Preference.OnPreferenceChangeListener {

	/**
	 * Lists paired devices: entries hold device names and entry values hold their addresses, both
	 * rebuilt by populateBluetoothDevices at the same indexes.
	 */
	private ListPreference bluetoothDevicePref;
	/**
	 * Connection mode; "wifi", "variablewifi" and "bluetooth" each show their own items in
	 * updateConnectionVisibility, and any other value hides them all.
	 */
	private ListPreference selectDevicePref;
	/**
	 * This and wifiPortPref are stored as strings; a value of "" or "0" gets a placeholder summary
	 * instead of the number.
	 */
	private EditTextPreference udpMulticastPortPref;
	private EditTextPreference wifiPortPref;
	/**
	 * "CODE" selects code-based licensing; any other value selects web authentication and swaps
	 * productCodePref for webAuthUrlPref.
	 */
	private ListPreference productTypePref;
	private EditTextPreference productCodePref;
	private EditTextPreference webAuthUrlPref;

	/**
	 * The two screens and the IP address item are only shown, hidden and enabled here; they get no
	 * change listener.
	 */
	private PreferenceScreen wifiScreen;
	private IpAddressPreference wifiIpAddressPref;
	private PreferenceScreen bluetoothScreen;

	/**
	 * Switch that adds the ten web-window items below it to the screen or removes them.
	 */
	private CheckBoxPreference telInfoAccessCheck;
	private EditTextPreference telInfoAccessUrlPref;
	private EditTextPreference authIdParamPref;
	private EditTextPreference authIdValuePref;
	private EditTextPreference incomParamPref;
	private EditTextPreference callerParamPref;
	private EditTextPreference timeoutPref;
	private ListPreference positionPref;
	private EditTextPreference heightPref;
	private ListPreference autoClosePref;
	private CheckBoxPreference noDataNoViewCheck;

	/**
	 * Non-null only while a web auth run is pending; authHandler treats null as the sign to ignore
	 * its message.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Set by WebAuthThread when the checker returns a non-empty string. The summary then adds an
	 * error line.
	 */
	private boolean webAuthFailed = false;

	/**
	 * Created on the thread that builds the fragment, so handleMessage runs there and may touch
	 * the preferences. startWebAuth sets progressDialog before the thread posts; onDestroy
	 * dismisses it and clears it, and a message that arrives after that is dropped.
	 */
	private final Handler authHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (progressDialog == null) {
				return;
			}
			updateWebAuthStatusSummary();
			progressDialog.dismiss();
			progressDialog = null;
		}
	};

	/**
	 * Tells putSetting how to write an imported string; TYPE_INTEGER ends up stored as a string,
	 * exactly like TYPE_STRING.
	 */
	private enum PrefValueType {
		TYPE_STRING, TYPE_BOOLEAN, TYPE_INTEGER
	}

	/**
	 * May return null or an empty string; each caller of this method checks both before handing
	 * the number to LicenseValidator.
	 */
	@SuppressLint("MissingPermission")
	private String getPhoneNumber() {
		return ((TelephonyManager) getContext()
				.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
	}

	/**
	 * Static form for exportSettings and importSettings, which have a Context but no fragment.
	 * Export skips SaveTelNo when this returns null, and import calls equals on the imported
	 * number, so a null here simply fails the match.
	 */
	@SuppressLint("MissingPermission")
	private static String getPhoneNumberFrom(Context context) {
		return ((TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
	}

	/**
	 * Looks up every preference by key and calls setOnPreferenceChangeListener(this) on most of them. It then fills all
	 * summaries from the saved values. The getString defaults here only drive the summaries and
	 * are never written back.
	 */
	@Override
	public void onCreatePreferences(Bundle savedInstanceState,
			String rootKey) {
		// Each key looked up below must exist under the subtree that rootKey selects, since every
		// findPreference result is used without a null check.
		setPreferencesFromResource(R.xml.preferences, rootKey);

		// Bluetoothデバイス選択
		bluetoothDevicePref = findPreference("bluetoothDeviceAdress");
		bluetoothDevicePref.setOnPreferenceChangeListener(this);

		selectDevicePref = findPreference("selectDevice");
		selectDevicePref.setOnPreferenceChangeListener(this);

		udpMulticastPortPref = findPreference("udpMulticastPortNo");
		udpMulticastPortPref.setOnPreferenceChangeListener(this);

		wifiPortPref = findPreference("wifiPortNo");
		wifiPortPref.setOnPreferenceChangeListener(this);

		productTypePref = findPreference("producttype");
		productTypePref.setOnPreferenceChangeListener(this);

		productCodePref = findPreference("productcode");
		productCodePref.setOnPreferenceChangeListener(this);

		webAuthUrlPref = findPreference("webauthurl");
		webAuthUrlPref.setOnPreferenceChangeListener(this);

		wifiScreen = findPreference(
				"preferenceKeyWifi");
		wifiIpAddressPref = findPreference(
				"wifiIpAddress");
		wifiIpAddressPref.showAddressInSummary();
		bluetoothScreen = findPreference(
				"preferenceKeyBluetooth");

		telInfoAccessCheck = findPreference(
				"telInfoAccess");
		telInfoAccessCheck.setOnPreferenceChangeListener(this);

		telInfoAccessUrlPref = findPreference(
				"telInfoAccessUrl");
		telInfoAccessUrlPref.setOnPreferenceChangeListener(this);

		authIdParamPref = findPreference(
				"telInfoAccessAuthIdParam");
		authIdParamPref.setOnPreferenceChangeListener(this);

		authIdValuePref = findPreference(
				"telInfoAccessAuthIdValue");
		authIdValuePref.setOnPreferenceChangeListener(this);

		incomParamPref = findPreference(
				"telInfoAccessIncomParam");
		incomParamPref.setOnPreferenceChangeListener(this);

		callerParamPref = findPreference(
				"telInfoAccessCallerParam");
		callerParamPref.setOnPreferenceChangeListener(this);

		timeoutPref = findPreference(
				"telInfoAccessTimeout");
		timeoutPref.setOnPreferenceChangeListener(this);

		positionPref = findPreference(
				"telInfoAccessPosition");
		positionPref.setOnPreferenceChangeListener(this);

		heightPref = findPreference(
				"telInfoAccessHeight");
		heightPref.setOnPreferenceChangeListener(this);

		autoClosePref = findPreference(
				"telInfoAccessAutoClose");
		autoClosePref.setOnPreferenceChangeListener(this);

		// Unlike the other items, noDataNoViewCheck gets no setOnPreferenceChangeListener(this) call, and onPreferenceChange
		// has no branch for its key.
		noDataNoViewCheck = findPreference(
				"telInfoAccessNoDataNoView");

		// Must run before updateBluetoothSummary, which walks the entry arrays this fills in order
		// to turn the saved address into a device name.
		populateBluetoothDevices();

		// 保存済みの設定値を読み込む
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		String bluetoothAddress = preferences.getString(
				"bluetoothDeviceAdress", "");
		// Only the default is set here; the saved value itself is not written again.
		bluetoothDevicePref.setDefaultValue(bluetoothAddress);
		// 初回時のサマリーの設定
		updateBluetoothSummary(bluetoothAddress);

		// "noconnect" as the fallback means a fresh install starts with every connection item
		// hidden.
		String prefSelectDevice = preferences.getString("selectDevice",
				"noconnect");
		updateSelectDeviceSummary(prefSelectDevice);
		updateConnectionVisibility(prefSelectDevice);

		updateUdpPortSummary(preferences.getString("udpMulticastPortNo", ""));
		updateWifiPortSummary(preferences.getString("wifiPortNo", ""));

		// With no saved type the screen starts in CODE mode, with productCodePref shown and
		// webAuthUrlPref hidden.
		String prefProductType = preferences.getString("producttype", "CODE");
		updateProductCodeVisibility(prefProductType);
		// false keeps creation from starting a web auth run; the summary is built only from the
		// stored result.
		updateProductTypePrefSummary(prefProductType, false);
		updateProductCodePrefSummary(preferences.getString("productcode", ""));
		// false again: the URL is not re-saved, webproductcode is not cleared and no auth run
		// starts, so only the summary is set.
		updateWebAuthUrlSummary(preferences.getString("webauthurl", ""), false);

		boolean prefTelInfo = preferences.getBoolean("telInfoAccess", false);
		// With the switch off, which is the default, the ten web-window items are removed from the
		// screen right away.
		setTelInfoFieldsEnabled(prefTelInfo);
		updateUrlSummary(preferences.getString("telInfoAccessUrl", ""));
		updateAuthIdParamSummary(preferences.getString(
				"telInfoAccessAuthIdParam", "auth_id"));
		updateAuthIdValueSummary(preferences.getString(
				"telInfoAccessAuthIdValue", ""));
		updateIncomParamSummary(preferences.getString(
				"telInfoAccessIncomParam", "incom_tel"));
		updateCallerParamSummary(preferences.getString(
				"telInfoAccessCallerParam", "caller_tel"));
		updateTimeoutSummary(preferences.getString("telInfoAccessTimeout",
				"3000"));
		updatePositionSummary(preferences.getString("telInfoAccessPosition",
				"TOP"));
		updateHeightSummary(preferences.getString("telInfoAccessHeight", "40"));
		updateAutoCloseSummary(preferences.getString("telInfoAccessAutoClose",
				"NONE"));
	}

	@Override
	public void onResume() {
		super.onResume();

		// 表示中の画面のタイトルをアクティビティに設定
		String rootKey = getArguments().getString(
				"androidx.preference.PreferenceFragmentCompat.PREFERENCE_ROOT");
		// Each resume sets the activity title to the title of the preference named by the root key
		// that newInstance stored.
		getActivity().setTitle(findPreference(rootKey).getTitle());
	}

	/**
	 * Same twenty-one items as onStop, with true instead of false. Keep the two lists in step.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Fields keep every item whether it is currently on screen or removed, so hidden items are
		// enabled too.
		bluetoothDevicePref.setEnabled(true);
		selectDevicePref.setEnabled(true);
		udpMulticastPortPref.setEnabled(true);
		wifiPortPref.setEnabled(true);
		productTypePref.setEnabled(true);
		productCodePref.setEnabled(true);
		webAuthUrlPref.setEnabled(true);
		wifiScreen.setEnabled(true);
		wifiIpAddressPref.setEnabled(true);
		bluetoothScreen.setEnabled(true);
		telInfoAccessCheck.setEnabled(true);
		telInfoAccessUrlPref.setEnabled(true);
		authIdParamPref.setEnabled(true);
		authIdValuePref.setEnabled(true);
		incomParamPref.setEnabled(true);
		callerParamPref.setEnabled(true);
		timeoutPref.setEnabled(true);
		positionPref.setEnabled(true);
		heightPref.setEnabled(true);
		autoClosePref.setEnabled(true);
		noDataNoViewCheck.setEnabled(true);

		// Rebuilt on every onStart, so devices paired or an adapter switched on while away are picked
		// up.
		populateBluetoothDevices();
	}

	/**
	 * Mirror of onStart with false for each item.
	 */
	@Override
	public void onStop() {
		super.onStop();

		bluetoothDevicePref.setEnabled(false);
		selectDevicePref.setEnabled(false);
		udpMulticastPortPref.setEnabled(false);
		wifiPortPref.setEnabled(false);
		productTypePref.setEnabled(false);
		productCodePref.setEnabled(false);
		webAuthUrlPref.setEnabled(false);
		wifiScreen.setEnabled(false);
		wifiIpAddressPref.setEnabled(false);
		bluetoothScreen.setEnabled(false);
		telInfoAccessCheck.setEnabled(false);
		telInfoAccessUrlPref.setEnabled(false);
		authIdParamPref.setEnabled(false);
		authIdValuePref.setEnabled(false);
		incomParamPref.setEnabled(false);
		callerParamPref.setEnabled(false);
		timeoutPref.setEnabled(false);
		positionPref.setEnabled(false);
		heightPref.setEnabled(false);
		autoClosePref.setEnabled(false);
		noDataNoViewCheck.setEnabled(false);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Returning false rejects the change, so nothing is saved and no summary is touched;
		// returning true lets the framework store newValue after this method has already shown it.
		if (newValue == null) {
			return false;
		}
		// Keys are compared one at a time; a key with no branch falls through to the final return
		// true and is accepted as given.
		if (preference.getKey().equals("bluetoothDeviceAdress")) {
			// デバイス選択サマリーの書き換え
			updateBluetoothSummary((String) newValue);

		} else if (preference.getKey().equals("selectDevice")) {
			// Summary and visibility are driven by newValue because the stored value is still the
			// old one while this listener runs.
			updateSelectDeviceSummary((String) newValue);
			updateConnectionVisibility((String) newValue);

		} else if (preference.getKey().equals("udpMulticastPortNo")) {
			updateUdpPortSummary((String) newValue);

		} else if (preference.getKey().equals("wifiPortNo")) {
			updateWifiPortSummary((String) newValue);

		} else if (preference.getKey().equals("producttype")) {
			// true starts a web auth run when newValue is not "CODE"; the run's result later
			// overwrites this summary through authHandler.
			updateProductTypePrefSummary((String) newValue, true);
			updateProductCodeVisibility((String) newValue);

		} else if (preference.getKey().equals("productcode")) {
			updateProductCodePrefSummary((String) newValue);

		} else if (preference.getKey().equals("webauthurl")) {
			updateWebAuthUrlSummary((String) newValue, true);

		} else if (preference.getKey().equals("telInfoAccess")) {
			// CheckBoxPreference values arrive as Boolean, the only non-String cast in this
			// method.
			setTelInfoFieldsEnabled((Boolean) newValue);

		} else if (preference.getKey().equals("telInfoAccessUrl")) {
			updateUrlSummary((String) newValue);

		} else if (preference.getKey().equals("telInfoAccessAuthIdParam")) {
			updateAuthIdParamSummary((String) newValue);

		} else if (preference.getKey().equals("telInfoAccessAuthIdValue")) {
			updateAuthIdValueSummary((String) newValue);

		} else if (preference.getKey().equals("telInfoAccessIncomParam")) {
			updateIncomParamSummary((String) newValue);

		} else if (preference.getKey().equals("telInfoAccessCallerParam")) {
			updateCallerParamSummary((String) newValue);

		} else if (preference.getKey().equals("telInfoAccessTimeout")) {
			updateTimeoutSummary((String) newValue);

		} else if (preference.getKey().equals("telInfoAccessPosition")) {
			updatePositionSummary((String) newValue);

		} else if (preference.getKey().equals("telInfoAccessHeight")) {
			// Height must be a base-10 integer from 10 to 100 inclusive. For example "" and "abc"
			// are rejected before the range check, "5" and "101" fail it, and "40" is accepted and
			// shown as "40%".
			if (newValue.equals("")) {
				// 空の場合はエラー
				return false;
			}
			int value;
			try {
				value = Integer.parseInt((String) newValue, 10);
			} catch (NumberFormatException e) {
				return false;
			}
			if ((value < 10) || (value > 100)) {
				// 10～100の範囲外はエラー
				return false;
			} else {
				updateHeightSummary((String) newValue);
			}

		} else if (preference.getKey().equals("telInfoAccessAutoClose")) {
			updateAutoCloseSummary((String) newValue);
		}
		return true;
	}

	// Bluetoothデバイス選択の更新
	private void populateBluetoothDevices() {
		// Rebuilds the Bluetooth device list from the bonded devices. A null value from getValue is
		// treated as "" so the equals checks below cannot fail on null.
		String prefConnect = selectDevicePref.getValue();
		if (prefConnect == null) {
			prefConnect = "";
		}

		List<CharSequence> entries = new ArrayList<CharSequence>();
		List<CharSequence> entryValues = new ArrayList<CharSequence>();
		BluetoothAdapter btAdapter = BluetoothAdapter
				.getDefaultAdapter();

		// Bluetoothが対応していない場合
		boolean enableBt = true;
		// No default adapter means the device has no Bluetooth; the list is then emptied, and a
		// toast appears only when Bluetooth is the chosen mode.
		if (btAdapter == null) {
			enableBt = false;
			if (prefConnect.equals("bluetooth")) {
				Toast.makeText(getContext(), "Bluetooth is not available.",
						Toast.LENGTH_LONG).show();
			}
		} else {
			// An adapter that is switched off is treated like a missing one: empty list, toast
			// only in Bluetooth mode.
			if (!btAdapter.isEnabled()) {
				enableBt = false;
				// Bluetoothが無効の場合
				if (prefConnect.equals("bluetooth")) {
					Toast.makeText(getContext(), "Bluetooth is not enabled.",
							Toast.LENGTH_LONG).show();
				}
			}
		}

		if (enableBt) {

			// Names and addresses are added in the same loop, so index i of both arrays refers to
			// the same device; updateBluetoothSummary relies on that pairing.
			Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();

			if (pairedDevices.size() > 0) {
				for (BluetoothDevice device : pairedDevices) {
					entries.add(device.getName());
					entryValues.add(device.getAddress());
				}
			} else {
				if (prefConnect.equals("bluetooth")) {
					Toast.makeText(getContext(), "Bluetooth no devices.",
							Toast.LENGTH_LONG).show();
				}
			}
		}
		// Arrays are set even when empty, so devices listed while Bluetooth was on disappear from
		// the choice list, and the entry arrays are never left null after this runs.
		bluetoothDevicePref.setEntries(entries.toArray(
				new CharSequence[entries.size()]));
		bluetoothDevicePref.setEntryValues(entryValues.toArray(
				new CharSequence[entryValues.size()]));
	}

	/**
	 * 設定値を一括エクスポート
	 */
	public static Properties exportSettings(Context context,
			Properties properties) {
		// Strings default to the marker "UndefinedParam" when a key is absent. Booleans are
		// checked with contains() first because getBoolean alone cannot tell absence from false.
		// importSettings turns the marker back into a removal, so a key that was absent at export
		// is absent again after import.
		SharedPreferences preferenceSettings = PreferenceManager.getDefaultSharedPreferences(context);
		// 接続デバイス種別
		properties.setProperty("selectDevice", preferenceSettings.getString(
				"selectDevice", "UndefinedParam"));
		// wifi用IPアドレス
		properties.setProperty("wifiIpAddress", preferenceSettings.getString(
				"wifiIpAddress", "UndefinedParam"));
		// wifi用ポート番号
		properties.setProperty("wifiPortNo", preferenceSettings.getString(
				"wifiPortNo", "UndefinedParam"));
		// UDPマルチキャストポート番号
		properties.setProperty("udpMulticastPortNo", preferenceSettings.getString(
				"udpMulticastPortNo", "UndefinedParam"));
		// 接続先Bluetoothデバイスアドレス
		properties.setProperty("bluetoothDeviceAdress",
				preferenceSettings.getString("bluetoothDeviceAdress",
						"UndefinedParam"));
		// 自動起動
		properties.setProperty("autoStart",
				preferenceSettings.contains("autoStart") ? String
						.valueOf(preferenceSettings.getBoolean("autoStart",
								false)) : "UndefinedParam");
		// SMS配信確認無し
		properties.setProperty("smsdeliverynocheck",
				preferenceSettings.contains("smsdeliverynocheck") ? String
						.valueOf(preferenceSettings.getBoolean(
								"smsdeliverynocheck", false))
						: "UndefinedParam");
		// SMS受信通知無し
		properties.setProperty("smsmreceivenonotice",
				preferenceSettings.contains("smsmreceivenonotice") ? String
						.valueOf(preferenceSettings.getBoolean(
								"smsmreceivenonotice", false))
						: "UndefinedParam");
		// 着信情報へのアクセス
		properties.setProperty("telInfoAccess",
				preferenceSettings.contains("telInfoAccess") ? String
						.valueOf(preferenceSettings.getBoolean("telInfoAccess",
								false)) : "UndefinedParam");
		// Web着信情報取得先
		properties.setProperty(
				"telInfoAccessUrl",
				preferenceSettings.getString("telInfoAccessUrl",
						"UndefinedParam"));
		// 認証IDのパラメータ名
		properties.setProperty("telInfoAccessAuthIdParam",
				preferenceSettings.getString("telInfoAccessAuthIdParam",
						"UndefinedParam"));
		// 認証ID
		properties.setProperty("telInfoAccessAuthIdValue",
				preferenceSettings.getString("telInfoAccessAuthIdValue",
						"UndefinedParam"));
		// 着信番号のパラメータ名
		properties.setProperty("telInfoAccessIncomParam",
				preferenceSettings.getString("telInfoAccessIncomParam",
						"UndefinedParam"));
		// 発信者番号のパラメータ名
		properties.setProperty("telInfoAccessCallerParam",
				preferenceSettings.getString("telInfoAccessCallerParam",
						"UndefinedParam"));
		// タイムアウト
		properties.setProperty(
				"telInfoAccessTimeout",
				preferenceSettings.getString("telInfoAccessTimeout",
						"UndefinedParam"));
		// ウィンドウ表示位置
		properties.setProperty(
				"telInfoAccessPosition",
				preferenceSettings.getString("telInfoAccessPosition",
						"UndefinedParam"));
		// ウィンドウ表示高さ
		properties
				.setProperty(
						"telInfoAccessHeight",
						preferenceSettings.getString("telInfoAccessHeight",
								"UndefinedParam"));
		// データなしWebウィンドウ非表示
		properties.setProperty(
				"telInfoAccessNoDataNoView",
				preferenceSettings.contains("telInfoAccessNoDataNoView") ? String
						.valueOf(preferenceSettings.getBoolean(
								"telInfoAccessNoDataNoView", false))
						: "UndefinedParam");
		// Webウィンドウの自動終了
		properties.setProperty(
				"telInfoAccessAutoClose",
				preferenceSettings.getString("telInfoAccessAutoClose",
						"UndefinedParam"));
		// 製品種別
		properties.setProperty(
				"producttype",
				preferenceSettings.getString("producttype",
						"UndefinedParam"));
		// 認証コード
		properties.setProperty(
				"productcode",
				preferenceSettings.getString("productcode",
						"UndefinedParam"));
		// WEB認証トークン発行URL
		properties.setProperty(
				"webauthurl",
				preferenceSettings.getString("webauthurl",
						"UndefinedParam"));
		// LogCatタグ
		properties.setProperty(
				"logcattag",
				preferenceSettings.getString("logcattag",
						"UndefinedParam"));
		// LogCatレベル
		properties.setProperty(
				"loglevel",
				preferenceSettings.getString("loglevel",
						"UndefinedParam"));
		// LogCat通話中設定
		properties.setProperty(
				"logcatphonractive",
				preferenceSettings.getString("logcatphonractive",
						"UndefinedParam"));
		// LogCat切断時設定
		properties.setProperty(
				"logcatphonedisconnected",
				preferenceSettings.getString("logcatphonedisconnected",
						"UndefinedParam"));
		// 端末の電話番号を保存（取得できない場合は保存しない）
		String curPhoneNumber = getPhoneNumberFrom(context);
		// The device's own number is exported as SaveTelNo only when the telephony service reports
		// one; importSettings restores productcode only if this number matches the importing
		// device.
		if (curPhoneNumber != null) {
			properties.setProperty("SaveTelNo", curPhoneNumber);
		}
		// The caller's Properties object is filled in place and the same object is returned.
		return properties;
	}

	// Webウィンドウ・プリファレンス表示項目のON/OFF
	private void setTelInfoFieldsEnabled(boolean prefTelInfo) {
		// Touches only the ten web-window items; the telInfoAccess switch itself stays on screen
		// in both branches.
		if (prefTelInfo) {
			getPreferenceScreen().addPreference(telInfoAccessUrlPref);
			getPreferenceScreen().addPreference(authIdParamPref);
			getPreferenceScreen().addPreference(authIdValuePref);
			getPreferenceScreen().addPreference(incomParamPref);
			getPreferenceScreen().addPreference(callerParamPref);
			getPreferenceScreen().addPreference(timeoutPref);
			getPreferenceScreen().addPreference(positionPref);
			getPreferenceScreen().addPreference(heightPref);
			getPreferenceScreen().addPreference(autoClosePref);
			getPreferenceScreen().addPreference(noDataNoViewCheck);
		} else {
			getPreferenceScreen().removePreference(telInfoAccessUrlPref);
			getPreferenceScreen().removePreference(authIdParamPref);
			getPreferenceScreen().removePreference(authIdValuePref);
			getPreferenceScreen().removePreference(incomParamPref);
			getPreferenceScreen().removePreference(callerParamPref);
			getPreferenceScreen().removePreference(timeoutPref);
			getPreferenceScreen().removePreference(positionPref);
			getPreferenceScreen().removePreference(heightPref);
			getPreferenceScreen().removePreference(autoClosePref);
			getPreferenceScreen().removePreference(noDataNoViewCheck);
		}
	}

	/**
	 * Runs from authHandler after a web auth thread finishes. It reads webproductcode from
	 * SharedPreferences: "" gives the not-registered text, each of three fixed twelve-digit values
	 * has its own fixed text, and anything else is checked with LicenseValidator against the
	 * device number. It builds the same text as updateProductTypePrefSummary with userAuth false,
	 * plus an error line when webAuthFailed is set, so the two should change together.
	 */
	private void updateWebAuthStatusSummary() {
		String curSummary = "現在の選択：" + "WEB認証\n";
		String webProductCode = getWebProductCode();
		if (webProductCode.equals("")) {
			curSummary += "有効期限：" + "未登録";
		} else if (webProductCode.equals("999999999999")) {
			curSummary += "有効期限：" + "期限切れ";
		} else if (webProductCode.equals("888888888888")) {
			curSummary += "有効期限：" + "認証登録されていません";
		} else if (webProductCode.equals("777777777777")) {
			curSummary += "有効期限：" + "パスワード認証エラー";
		} else {
			String curPhoneNumber = getPhoneNumber();
			if ((null == curPhoneNumber) || curPhoneNumber.equals("")) {
				curSummary += "WEB認証確認の為の自電話番号が取得できません。";
			} else {
				Date key = new LicenseValidator().getExpiryDate(curPhoneNumber,
						webProductCode);
				if (key != null) {
					// 現在日時を日付のみにする
					Calendar today = Calendar.getInstance();
					// Today is cut back to midnight so only the date counts. Date.compareTo
					// returns 1 only when that midnight is after the expiry: an expiry on an
					// earlier day reads as expired, while one at today's midnight gives 0 and one
					// later today gives -1, both shown as valid.
					today.set(Calendar.HOUR_OF_DAY, 0);
					today.set(Calendar.MINUTE, 0);
					today.set(Calendar.SECOND, 0);
					today.set(Calendar.MILLISECOND, 0);
					Date nowAuthCheck = today.getTime();
					SimpleDateFormat dateFormat = new SimpleDateFormat(
							"yyyy/MM/dd");
					// 現在日時と認証キーの日付を比較して有効・無効を表示させる
					if (nowAuthCheck.compareTo(key) == 1) {
						curSummary += String.format("有効期限切れです。%s",
								dateFormat.format(key));
					} else {
						curSummary += String.format("有効期限：%s",
								dateFormat.format(key));
					}
				} else {
					curSummary += "保存されたWEB認証の値が無効です。";
				}
			}
		}
		// 認証処理から値が返された場合はエラーを表示
		if (webAuthFailed) {
			curSummary += "\nWEB認証でエラーが発生したので情報を取得出来ませんでした。";
		}
		productTypePref.setSummary(curSummary);
	}

	/**
	 * Inner, non-static class, so it reaches the fragment's fields, getContext and authHandler.
	 * Only startWebAuth starts it, after progressDialog is set.
	 */
	class WebAuthThread extends Thread {
		@Override
		public void run() {
			try {
				// Waits 100 ms before checking, and an interrupt just cuts the wait short;
				// webAuthFailed is then cleared so a failure from an earlier run does not show in
				// this run's summary.
				sleep(100);
			} catch (InterruptedException e) {
			}
			// WEB認証開始
			webAuthFailed = false;
			try {
				ProductCodeChecker productCodeChecker = new ProductCodeChecker();
				String ret = productCodeChecker
						.checkWebProductCode(getContext(),
								getWebAuthUrl());
				// Both null and "" leave webAuthFailed false.
				if ((ret != null) && !ret.equals("")) {
					webAuthFailed = true;
				}
			} finally {
				// Sent in finally, so the dialog is closed and the summary redrawn even when the
				// checker throws; the exception still ends the thread afterwards.
				authHandler.sendEmptyMessage(0);
			}
		}
	};

	/**
	 * Shows a spinner dialog and starts the check. progressDialog must be assigned before the
	 * thread starts, because authHandler drops its message when the field is null.
	 */
	private void startWebAuth() {
		progressDialog = new ProgressDialog(getContext());
		progressDialog.setMessage("WEB認証中・・・");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.show();
		new WebAuthThread().start();
	}

	/**
	 * Reads SharedPreferences rather than the preference item, so the URL must already be
	 * committed when a run starts; updateWebAuthUrlSummary does that.
	 */
	private String getWebAuthUrl() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
		String webAuthUrl = settings.getString("webauthurl", "");
		return webAuthUrl;
	}

	/**
	 * changePref is true only from onPreferenceChange. Then the new URL is committed at once,
	 * since the framework has not stored it yet and WebAuthThread reads it back through
	 * getWebAuthUrl. At creation changePref is false and only the summary is set.
	 */
	private void updateWebAuthUrlSummary(String value, boolean changePref) {
		String curSummary = value;
		if (changePref) {
			// 認証値クリア
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("webauthurl", value).commit();
			// putString with null removes the key, so getWebProductCode returns "" until a new
			// result is stored and no result from the old URL survives.
			editor.putString("webproductcode", null).commit();

			// 認証開始
			startWebAuth();
		}
		// An empty URL shows a hint instead of a blank summary.
		if (value.equals("")) {
			curSummary = "※必要に応じて設定してください。";
		}
		// サマリーに設定
		webAuthUrlPref.setSummary(curSummary);
	}

	/**
	 * Returns "" when no result is stored, which is also the state right after the URL changes.
	 */
	private String getWebProductCode() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
		String webProductCode = settings.getString("webproductcode", "");
		return webProductCode;
	}

	/**
	 * "" and "0" both count as no port; updateUdpPortSummary follows the same rule.
	 */
	private void updateWifiPortSummary(String value) {
		if (value.equals("") || value.equals("0")) {
			wifiPortPref.setSummary("ポート番号が設定されていません。");
		} else {
			wifiPortPref.setSummary(value);
		}
	}

	/**
	 * Looks up this app's package by its fixed name and returns " Ver" followed by versionName for
	 * the version dialog.
	 */
	private String getAppVersionText() {
		PackageInfo packageInfo = null;
		try {
			packageInfo = getContext().getPackageManager()
					.getPackageInfo("org.galnelia.hiro7216.telandpc",
							PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return " Ver" + packageInfo.versionName;
	}

	/**
	 * The argument key must match the string that onResume reads back.
	 */
	public static TelAndPcSettingsFragment newInstance(String rootKey) {
		TelAndPcSettingsFragment fragment = new TelAndPcSettingsFragment();
		Bundle args = new Bundle();
		args.putString("androidx.preference.PreferenceFragmentCompat.PREFERENCE_ROOT", rootKey);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * A null value, meaning the key was missing from the Properties, and the marker
	 * "UndefinedParam" both remove the key instead of writing it.
	 */
	private static void putSetting(SharedPreferences.Editor editor, String key,
			String value, PrefValueType valueType) {
		if ((value == null) || value.equals("UndefinedParam")) {
			editor.remove(key);
		} else {
			// Boolean.valueOf gives true only for "true" in any letter case; any other string,
			// such as "1" or "yes", stores false.
			if (valueType == PrefValueType.TYPE_BOOLEAN) {
				editor.putBoolean(key, Boolean.valueOf(value));
			} else if (valueType == PrefValueType.TYPE_INTEGER) {
				// Numeric fields stay strings because the summaries and exportSettings read them
				// back with getString.
				editor.putString(key, value); // 数値もStringのまま保存
			} else {
				editor.putString(key, value);
			}
		}
	}

	/***
	 * 読み込んだ設定値を反映する。
	 */
	public static void importSettings(Context context, Properties properties) {
		// All keys go into one editor with a single commit at the end, so the import is written as
		// one batch. Only SharedPreferences change; an open fragment's summaries are not redrawn
		// by this method. webproductcode appears in neither export nor import.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		// 接続デバイス種別
		putSetting(editor, "selectDevice",
				(String) properties.get("selectDevice"),
				PrefValueType.TYPE_STRING);
		// wifi用IPアドレス
		putSetting(editor, "wifiIpAddress",
				(String) properties.get("wifiIpAddress"),
				PrefValueType.TYPE_STRING);
		// wifi用ポート番号
		putSetting(editor, "wifiPortNo", (String) properties.get("wifiPortNo"),
				PrefValueType.TYPE_INTEGER);
		// UDPマルチキャストポート番号
		putSetting(editor, "udpMulticastPortNo", (String) properties.get("udpMulticastPortNo"),
				PrefValueType.TYPE_INTEGER);
		// 接続先Bluetoothデバイスアドレス
		putSetting(editor, "bluetoothDeviceAdress",
				(String) properties.get("bluetoothDeviceAdress"),
				PrefValueType.TYPE_STRING);
		// 自動起動
		putSetting(editor, "autoStart", (String) properties.get("autoStart"),
				PrefValueType.TYPE_BOOLEAN);
		// SMS配信確認無し
		putSetting(editor, "smsdeliverynocheck",
				(String) properties.get("smsdeliverynocheck"),
				PrefValueType.TYPE_BOOLEAN);
		// SMS受信通知無し
		putSetting(editor, "smsmreceivenonotice",
				(String) properties.get("smsmreceivenonotice"),
				PrefValueType.TYPE_BOOLEAN);
		// 着信情報へのアクセス
		putSetting(editor, "telInfoAccess",
				(String) properties.get("telInfoAccess"),
				PrefValueType.TYPE_BOOLEAN);
		// Web着信情報取得先
		putSetting(editor, "telInfoAccessUrl",
				(String) properties.get("telInfoAccessUrl"),
				PrefValueType.TYPE_STRING);
		// 認証IDのパラメータ名
		putSetting(editor, "telInfoAccessAuthIdParam",
				(String) properties.get("telInfoAccessAuthIdParam"),
				PrefValueType.TYPE_STRING);
		// 認証ID
		putSetting(editor, "telInfoAccessAuthIdValue",
				(String) properties.get("telInfoAccessAuthIdValue"),
				PrefValueType.TYPE_STRING);
		// 着信番号のパラメータ名
		putSetting(editor, "telInfoAccessIncomParam",
				(String) properties.get("telInfoAccessIncomParam"),
				PrefValueType.TYPE_STRING);
		// 発信者番号のパラメータ名
		putSetting(editor, "telInfoAccessCallerParam",
				(String) properties.get("telInfoAccessCallerParam"),
				PrefValueType.TYPE_STRING);
		// タイムアウト
		putSetting(editor, "telInfoAccessTimeout",
				(String) properties.get("telInfoAccessTimeout"),
				PrefValueType.TYPE_INTEGER);
		// ウィンドウ表示位置
		putSetting(editor, "telInfoAccessPosition",
				(String) properties.get("telInfoAccessPosition"),
				PrefValueType.TYPE_STRING);
		// ウィンドウ表示高さ
		putSetting(editor, "telInfoAccessHeight",
				(String) properties.get("telInfoAccessHeight"),
				PrefValueType.TYPE_INTEGER);
		// データなしWebウィンドウ非表示
		putSetting(editor, "telInfoAccessNoDataNoView",
				(String) properties.get("telInfoAccessNoDataNoView"),
				PrefValueType.TYPE_BOOLEAN);
		// Webウィンドウの自動終了
		putSetting(editor, "telInfoAccessAutoClose",
				(String) properties.get("telInfoAccessAutoClose"),
				PrefValueType.TYPE_STRING);
		// 製品種別
		putSetting(editor, "producttype",
				(String) properties.get("producttype"),
				PrefValueType.TYPE_STRING);
		// WEB認証トークン発行URL
		putSetting(editor, "webauthurl", (String) properties.get("webauthurl"),
				PrefValueType.TYPE_STRING);
		// LogCatタグ
		putSetting(editor, "logcattag", (String) properties.get("logcattag"),
				PrefValueType.TYPE_STRING);
		// LogCatレベル
		putSetting(editor, "loglevel", (String) properties.get("loglevel"),
				PrefValueType.TYPE_STRING);
		// LogCat通話中設定
		putSetting(editor, "logcatphonractive",
				(String) properties.get("logcatphonractive"),
				PrefValueType.TYPE_STRING);
		// LogCat切断時設定
		putSetting(editor, "logcatphonedisconnected",
				(String) properties.get("logcatphonedisconnected"),
				PrefValueType.TYPE_STRING);
		// 端末の電話番号が一致する場合のみ認証コードを復元
		String curPhoneNum = getPhoneNumberFrom(context);
		// SaveTelNo is absent when the exporting device reported no number, which leaves
		// productcode untouched here.
		String impPhoneNum = (String) properties.get("SaveTelNo");
		// Example: if SaveTelNo and the current number are the same string, productcode is
		// restored; if they differ or the current number is null, the existing productcode is
		// kept.
		if ((impPhoneNum != null) && impPhoneNum.equals(curPhoneNum)) {
			putSetting(editor, "productcode",
					(String) properties.get("productcode"),
					PrefValueType.TYPE_STRING);
		}
		editor.commit();
	}

	/**
	 * This and the three parameter summaries below share one rule: "" shows the not-set text,
	 * anything else is shown as is.
	 */
	private void updateCallerParamSummary(String value) {
		if (value.equals("")) {
			callerParamPref.setSummary("未設定");
		} else {
			callerParamPref.setSummary(value);
		}
	}

	private void updateIncomParamSummary(String value) {
		if (value.equals("")) {
			incomParamPref.setSummary("未設定");
		} else {
			incomParamPref.setSummary(value);
		}
	}

	private void updateAuthIdValueSummary(String value) {
		if (value.equals("")) {
			authIdValuePref.setSummary("未設定");
		} else {
			authIdValuePref.setSummary(value);
		}
	}

	private void updateAuthIdParamSummary(String value) {
		if (value.equals("")) {
			authIdParamPref.setSummary("未設定");
		} else {
			authIdParamPref.setSummary(value);
		}
	}

	/**
	 * "" and "0" both show the no-timeout text; any other string, numeric or not, is shown
	 * unchanged.
	 */
	private void updateTimeoutSummary(String value) {
		if (value.equals("") || value.equals("0")) {
			timeoutPref.setSummary("タイムアウトのミリ秒数が設定されていません。");
		} else {
			timeoutPref.setSummary(value);
		}
	}

	/**
	 * The value is looked up in getEntryValues's array and the label at the same index of getEntries's array is shown,
	 * so the two arrays must line up. The setSummary call for "" is always replaced by the final setSummary below.
	 */
	private void updatePositionSummary(String value) {
		if (value.equals("")) {
			positionPref.setSummary("TOP");
		}
		CharSequence[] entries = positionPref.getEntries();
		CharSequence[] entryValues = positionPref.getEntryValues();

		int entryIndex = -1;
		String curSummary = null;
		// Linear search for the first matching entry value; a value not in the list, such as one
		// brought in by importSettings, shows the TOP text instead.
		for (int i = 0; i < entryValues.length; ++i) {
			if (entryValues[i].equals(value)) {
				entryIndex = i;
				break;
			}
		}
		if (entryIndex >= 0) {
			curSummary = "現在の選択は「" + entries[entryIndex] + "」です。";
		} else {
			curSummary = "現在の選択は「TOP」です。";
		}
		positionPref.setSummary(curSummary);
	}

	/**
	 * Saved values reaching this from onCreatePreferences never passed the 10 to 100 check in
	 * onPreferenceChange, so "" and "0" still get a placeholder here.
	 */
	private void updateHeightSummary(String value) {
		if (value.equals("") || value.equals("0")) {
			heightPref.setSummary("表示する高さの範囲が設定されていません。");
		} else {
			heightPref.setSummary(value + "%");
		}
	}

	/**
	 * Same lookup as updatePositionSummary; the first setSummary for "" is always replaced by the
	 * one at the end, and a value not in the list shows the NONE text.
	 */
	private void updateAutoCloseSummary(String value) {
		if (value.equals("")) {
			autoClosePref.setSummary("NONE");
		}
		CharSequence[] entries = autoClosePref.getEntries();
		CharSequence[] entryValues = autoClosePref.getEntryValues();

		int entryIndex = -1;
		String curSummary = null;
		for (int i = 0; i < entryValues.length; ++i) {
			if (entryValues[i].equals(value)) {
				entryIndex = i;
				break;
			}
		}
		if (entryIndex >= 0) {
			curSummary = "現在の選択は「" + entries[entryIndex] + "」です。";
		} else {
			curSummary = "現在の選択は「NONE」です。";
		}
		autoClosePref.setSummary(curSummary);
	}

	/**
	 * "" shows the not-set text; any other URL is shown as entered.
	 */
	private void updateUrlSummary(String value) {
		if (value.equals("")) {
			telInfoAccessUrlPref.setSummary("未設定");
		} else {
			telInfoAccessUrlPref.setSummary(value);
		}
	}

	/**
	 * The first setSummary for "" is always overwritten by the lookup result at the end of the method.
	 */
	private void updateSelectDeviceSummary(String prefSelectDevice) {
		if (prefSelectDevice.equals("")) {
			selectDevicePref.setSummary("接続方法が選択されていません。");
		}
		CharSequence[] entries = selectDevicePref.getEntries();
		CharSequence[] entryValues = selectDevicePref.getEntryValues();

		int entryIndex = -1;
		String curSummary = null;
		for (int i = 0; i < entryValues.length; ++i) {
			if (entryValues[i].equals(prefSelectDevice)) {
				entryIndex = i;
				break;
			}
		}
		if (entryIndex >= 0) {
			curSummary = "現在の選択は「" + entries[entryIndex] + "」です。";
		} else {
			curSummary = "接続方法が選択されていません。";
		}
		selectDevicePref.setSummary(curSummary);
	}

	/**
	 * Matches the saved address against the list built by populateBluetoothDevices. An address
	 * that is no longer paired, or any address while Bluetooth is off, shows the not-selected text
	 * even though the value stays saved. The first setSummary for "" is always overwritten below.
	 */
	private void updateBluetoothSummary(String value) {
		if (value.equals("")) {
			bluetoothDevicePref.setSummary("デバイスが選択されていません。");
		}
		CharSequence[] entries = bluetoothDevicePref.getEntries();
		CharSequence[] entryValues = bluetoothDevicePref.getEntryValues();

		int entryIndex = -1;
		String curSummary = null;
		for (int i = 0; i < entryValues.length; ++i) {
			if (entryValues[i].equals(value)) {
				entryIndex = i;
				break;
			}
		}
		if (entryIndex >= 0) {
			curSummary = "現在の選択は「" + entries[entryIndex] + "」です。";
		} else {
			curSummary = "デバイスが選択されていません。";
		}
		bluetoothDevicePref.setSummary(curSummary);
	}

	private void updateUdpPortSummary(String value) {
		if (value.equals("") || value.equals("0")) {
			udpMulticastPortPref.setSummary("ポート番号が設定されていません。");
		} else {
			udpMulticastPortPref.setSummary(value);
		}
	}

	/**
	 * Each branch splits the same six items between addPreference and removePreference. An item added to one branch must be
	 * added to all three. "variablewifi" sends the UDP port to addPreference and the IP address to removePreference, while
	 * "wifi" does the reverse.
	 */
	private void updateConnectionVisibility(String prefSelectDevice) {
		if (prefSelectDevice.equals("variablewifi")) {
			getPreferenceScreen().addPreference(wifiScreen);
			getPreferenceScreen().addPreference(udpMulticastPortPref);
			getPreferenceScreen().addPreference(wifiPortPref);
			getPreferenceScreen().removePreference(wifiIpAddressPref);
			getPreferenceScreen().removePreference(bluetoothScreen);
			getPreferenceScreen().removePreference(bluetoothDevicePref);
		} else if (prefSelectDevice.equals("wifi")) {
			getPreferenceScreen().addPreference(wifiScreen);
			getPreferenceScreen().addPreference(wifiIpAddressPref);
			getPreferenceScreen().addPreference(wifiPortPref);
			getPreferenceScreen().removePreference(udpMulticastPortPref);
			getPreferenceScreen().removePreference(bluetoothScreen);
			getPreferenceScreen().removePreference(bluetoothDevicePref);
		} else {
			// Any value other than the two Wi-Fi modes and "bluetooth", including "noconnect" and
			// "", sends all six items to removePreference.
			if (prefSelectDevice.equals("bluetooth")) {
				getPreferenceScreen().addPreference(bluetoothScreen);
				getPreferenceScreen().addPreference(bluetoothDevicePref);
			} else {
				// noconnect など
				getPreferenceScreen().removePreference(bluetoothScreen);
				getPreferenceScreen().removePreference(bluetoothDevicePref);
			}
			// The four Wi-Fi items are removed in both the Bluetooth case and the no-connection
			// case.
			getPreferenceScreen().removePreference(wifiScreen);
			getPreferenceScreen().removePreference(wifiIpAddressPref);
			getPreferenceScreen().removePreference(wifiPortPref);
			getPreferenceScreen().removePreference(udpMulticastPortPref);
		}
	}

	/**
	 * The comparison is exact and case-sensitive: only "CODE" shows productCodePref, and any other
	 * value, including "", shows webAuthUrlPref.
	 */
	private void updateProductCodeVisibility(String prefProductType) {
		if (!prefProductType.equals("CODE")) {
			// User Auth
			getPreferenceScreen().removePreference(productCodePref);
			getPreferenceScreen().addPreference(webAuthUrlPref);
		} else {
			// Code Auth
			getPreferenceScreen().addPreference(productCodePref);
			getPreferenceScreen().removePreference(webAuthUrlPref);
		}
	}

	/**
	 * userAuth true comes from onPreferenceChange: the summary holds only the mode line and a web
	 * auth run starts, whose result updateWebAuthStatusSummary writes later. false comes from
	 * onCreatePreferences and builds the status from the stored webproductcode without any check
	 * run.
	 */
	private void updateProductTypePrefSummary(String prefProductType,
			boolean userAuth) {
		String curSummary = "現在の選択：";
		if (!prefProductType.equals("CODE")) {
			// user auth
			curSummary += "WEB認証\n";
			if (userAuth) {
				startWebAuth();
			} else {
				String webProductCode = getWebProductCode();
				if (webProductCode.equals("")) {
					curSummary += "有効期限：" + "未登録";
				} else if (webProductCode.equals("999999999999")) {
					curSummary += "有効期限：" + "期限切れ";
				} else if (webProductCode.equals("888888888888")) {
					curSummary += "有効期限：" + "認証登録されていません";
				} else if (webProductCode.equals("777777777777")) {
					curSummary += "有効期限：" + "パスワード認証エラー";
				} else {
					String curPhoneNumber = getPhoneNumber();
					if ((null == curPhoneNumber)
							|| curPhoneNumber.equals("")) {
						curSummary += "WEB認証確認の為の自電話番号が取得できません。";
					} else {
						Date key = new LicenseValidator().getExpiryDate(curPhoneNumber,
								webProductCode);
						if (key != null) {
							// 現在日時を日付のみにする
							Calendar today = Calendar.getInstance();
							// Same midnight truncation and compareTo test as in
							// updateWebAuthStatusSummary.
							today.set(Calendar.HOUR_OF_DAY, 0);
							today.set(Calendar.MINUTE, 0);
							today.set(Calendar.SECOND, 0);
							today.set(Calendar.MILLISECOND, 0);
							Date nowAuthCheck = today.getTime();
							SimpleDateFormat dateFormat = new SimpleDateFormat(
									"yyyy/MM/dd");
							// 現在日時と認証キーの日付を比較して有効・無効を表示させる
							if (nowAuthCheck.compareTo(key) == 1) {
								curSummary += String.format("有効期限切れです。%s",
										dateFormat.format(key));
							} else {
								curSummary += String.format("有効期限：%s",
										dateFormat.format(key));
							}
						} else {
							curSummary += "保存されたWEB認証の値が無効です。";
						}
					}
				}
			}
		} else {
			// code auth
			curSummary += "認証コード";
		}
		productTypePref.setSummary(curSummary);
	}

	/**
	 * Works on the value passed in, which from onPreferenceChange is the new code before it is
	 * saved. An empty code shows the unregistered trial text, and a missing device number returns
	 * before LicenseValidator is reached.
	 */
	private void updateProductCodePrefSummary(String value) {
		if (value.equals("")) {
			// 未登録
			productCodePref.setSummary("有効期限：未登録（30分かSMS送受信5回の試用可）");
		} else {
			String curPhoneNumber = getPhoneNumber();
			if ((null == curPhoneNumber) || curPhoneNumber.equals("")) {
				productCodePref.setSummary("認証コード確認の為の自電話番号が取得できません。");
				return;
			}
			// 認証コードから有効期限の日付を取得
			Date key = new LicenseValidator().getExpiryDate(curPhoneNumber, value);
			if (key != null) {
				// 現在日時を日付のみにする
				Calendar today = Calendar.getInstance();
				// Midnight today is compared with the expiry: an expiry on any earlier day reads
				// as expired, and one today or later reads as valid.
				today.set(Calendar.HOUR_OF_DAY, 0);
				today.set(Calendar.MINUTE, 0);
				today.set(Calendar.SECOND, 0);
				today.set(Calendar.MILLISECOND, 0);
				Date nowAuthCheck = today.getTime();
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
				// 現在日時と認証キーの日付を比較して有効・無効を表示させる
				if (nowAuthCheck.compareTo(key) == 1) {
					productCodePref.setSummary(String.format("有効期限切れです。%s",
							dateFormat.format(key)));
				} else {
					productCodePref.setSummary(String.format("有効期限：%s",
							dateFormat.format(key)));
				}
			} else {
				productCodePref.setSummary("認証コードが無効です。");
			}
		}
	}

	@Override
	public boolean onPreferenceTreeClick(Preference preference) {
		// Both keys are matched on getKey(). Any exception from building the dialog or starting the
		// activity is swallowed, and super still runs.
		if (preference.getKey() != null) {
			try {
				if (preference.getKey().equals(
						"onclickversioninfo")) {
					Resources res = getResources();
					AlertDialog.Builder builder = new AlertDialog.Builder(
							getContext());
					builder.setTitle(res
							.getString(R.string.app_name));
					builder.setMessage(getAppVersionText());
					builder.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
								}
							});
					Dialog dlg = builder.create();
					dlg.show();
				} else if (preference.getKey()
						.equals("openlogcatsetting")) {
					Intent i = new Intent(getContext(),
							LogCatSetting.class);
					startActivity(i);
				}
			} catch (Exception e) {
				// 例外は無視する
			}
		}
		// super runs for every click, including the two keys handled above.
		return super.onPreferenceTreeClick(preference);
	}

	/**
	 * Dismisses a web auth dialog still showing, removes the setOnPreferenceChangeListener registrations made in
	 * onCreatePreferences and drops every preference reference.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		// Clearing progressDialog makes a message from a still-running WebAuthThread return at
		// once in authHandler, before it reaches productTypePref, which is nulled below.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}

		// Only items that got a listener in onCreatePreferences have it removed; the two screens,
		// the IP address item and noDataNoViewCheck are just nulled.
		bluetoothDevicePref.setOnPreferenceChangeListener(null);
		bluetoothDevicePref = null;
		selectDevicePref.setOnPreferenceChangeListener(null);
		selectDevicePref = null;
		udpMulticastPortPref.setOnPreferenceChangeListener(null);
		udpMulticastPortPref = null;
		wifiPortPref.setOnPreferenceChangeListener(null);
		wifiPortPref = null;
		productTypePref.setOnPreferenceChangeListener(null);
		productTypePref = null;
		productCodePref.setOnPreferenceChangeListener(null);
		productCodePref = null;
		webAuthUrlPref.setOnPreferenceChangeListener(null);
		webAuthUrlPref = null;
		wifiScreen = null;
		wifiIpAddressPref = null;
		bluetoothScreen = null;
		telInfoAccessCheck.setOnPreferenceChangeListener(null);
		telInfoAccessCheck = null;
		telInfoAccessUrlPref.setOnPreferenceChangeListener(null);
		telInfoAccessUrlPref = null;
		authIdParamPref.setOnPreferenceChangeListener(null);
		authIdParamPref = null;
		authIdValuePref.setOnPreferenceChangeListener(null);
		authIdValuePref = null;
		incomParamPref.setOnPreferenceChangeListener(null);
		incomParamPref = null;
		callerParamPref.setOnPreferenceChangeListener(null);
		callerParamPref = null;
		timeoutPref.setOnPreferenceChangeListener(null);
		timeoutPref = null;
		positionPref.setOnPreferenceChangeListener(null);
		positionPref = null;
		heightPref.setOnPreferenceChangeListener(null);
		heightPref = null;
		autoClosePref.setOnPreferenceChangeListener(null);
		autoClosePref = null;
		noDataNoViewCheck = null;
	}

}
