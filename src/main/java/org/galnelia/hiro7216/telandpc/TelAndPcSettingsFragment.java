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
import license.product.code.auth.ProductCodeDecoder;

/**
 * Settings screen for the connection mode, Bluetooth and Wi-Fi targets, the licence (code or web)
 * and the incoming-call web window. All yyyy/MM/dd formatters below are built without a Locale,
 * which is what this suppression covers.
 */
@SuppressLint("SimpleDateFormat")
public class TelAndPcSettingsFragment extends PreferenceFragmentCompat
		implements Preference.OnPreferenceChangeListener {

	private ListPreference bluetoothDevicePref;
	private ListPreference selectDevicePref;
	private EditTextPreference udpMulticastPortPref;
	private EditTextPreference wifiPortPref;
	private ListPreference productTypePref;
	private EditTextPreference productCodePref;
	private EditTextPreference webAuthUrlPref;

	private PreferenceScreen wifiScreen;
	private IpAddressPreference wifiIpAddressPref;
	private PreferenceScreen bluetoothScreen;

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

	private ProgressDialog progressDialog = null;
	/**
	 * Set by WebAuthThread when the checker returns a non-empty string. The summary then adds an
	 * error line, so despite the name, true means an error was returned.
	 */
	private boolean webAuthSucceeded = false;

	/**
	 * Created on the thread that builds the fragment, so handleMessage runs there and may touch
	 * the preferences. It assumes startWebAuth has set progressDialog before the thread posts.
	 */
	private final Handler authHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			updateWebAuthStatusSummary();
			progressDialog.dismiss();
			progressDialog = null;
		}
	};

	/**
	 * TYPE_INTEGER is still stored as a string (see putSetting), so getString reads of those keys
	 * keep working.
	 */
	private enum PrefValueType {
		TYPE_STRING, TYPE_BOOLEAN, TYPE_INTEGER
	}

	/**
	 * getLine1Number can give null or an empty string, so every caller checks both before using
	 * the number.
	 */
	@SuppressLint("MissingPermission")
	private String getPhoneNumber() {
		return ((TelephonyManager) u()
				.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
	}

	/**
	 * Static twin of getPhoneNumber for exportSettings and importSettings, which have only a
	 * Context.
	 */
	@SuppressLint("MissingPermission")
	private static String getPhoneNumberFrom(Context context) {
		return ((TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
	}

	/**
	 * Looks up every preference by key and calls t0(this) on most of them. It then fills all
	 * summaries from the saved values. The getString defaults here only drive the summaries and
	 * are never written back.
	 */
	@Override
	public void onCreatePreferences(Bundle savedInstanceState,
			String rootKey) {
		setPreferencesFromResource(R.xml.preferences, rootKey);

		// Bluetoothデバイス選択
		bluetoothDevicePref = (ListPreference) i("bluetoothDeviceAdress");
		bluetoothDevicePref.t0(this);

		selectDevicePref = (ListPreference) i("selectDevice");
		selectDevicePref.t0(this);

		udpMulticastPortPref = (EditTextPreference) i("udpMulticastPortNo");
		udpMulticastPortPref.t0(this);

		wifiPortPref = (EditTextPreference) i("wifiPortNo");
		wifiPortPref.t0(this);

		productTypePref = (ListPreference) i("producttype");
		productTypePref.t0(this);

		productCodePref = (EditTextPreference) i("productcode");
		productCodePref.t0(this);

		webAuthUrlPref = (EditTextPreference) i("webauthurl");
		webAuthUrlPref.t0(this);

		wifiScreen = (PreferenceScreen) i(
				"preferenceKeyWifi");
		wifiIpAddressPref = (IpAddressPreference) i(
				"wifiIpAddress");
		wifiIpAddressPref.S0();
		bluetoothScreen = (PreferenceScreen) i(
				"preferenceKeyBluetooth");

		telInfoAccessCheck = (CheckBoxPreference) i(
				"telInfoAccess");
		telInfoAccessCheck.t0(this);

		telInfoAccessUrlPref = (EditTextPreference) i(
				"telInfoAccessUrl");
		telInfoAccessUrlPref.t0(this);

		authIdParamPref = (EditTextPreference) i(
				"telInfoAccessAuthIdParam");
		authIdParamPref.t0(this);

		authIdValuePref = (EditTextPreference) i(
				"telInfoAccessAuthIdValue");
		authIdValuePref.t0(this);

		incomParamPref = (EditTextPreference) i(
				"telInfoAccessIncomParam");
		incomParamPref.t0(this);

		callerParamPref = (EditTextPreference) i(
				"telInfoAccessCallerParam");
		callerParamPref.t0(this);

		timeoutPref = (EditTextPreference) i(
				"telInfoAccessTimeout");
		timeoutPref.t0(this);

		positionPref = (ListPreference) i(
				"telInfoAccessPosition");
		positionPref.t0(this);

		heightPref = (EditTextPreference) i(
				"telInfoAccessHeight");
		heightPref.t0(this);

		autoClosePref = (ListPreference) i(
				"telInfoAccessAutoClose");
		autoClosePref.t0(this);

		// Unlike the other items, noDataNoViewCheck gets no t0(this) call, and onPreferenceChange
		// has no branch for its key.
		noDataNoViewCheck = (CheckBoxPreference) i(
				"telInfoAccessNoDataNoView");

		// Must come before updateBluetoothSummary, which looks the saved address up among the
		// device entries filled here.
		populateBluetoothDevices();

		// 保存済みの設定値を読み込む
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(u());
		String bluetoothAddress = preferences.getString(
				"bluetoothDeviceAdress", "");
		bluetoothDevicePref.l0(bluetoothAddress);
		// 初回時のサマリーの設定
		updateBluetoothSummary(bluetoothAddress);

		String prefSelectDevice = preferences.getString("selectDevice",
				"noconnect");
		updateSelectDeviceSummary(prefSelectDevice);
		updateConnectionVisibility(prefSelectDevice);

		updateUdpPortSummary(preferences.getString("udpMulticastPortNo", ""));
		updateWifiPortSummary(preferences.getString("wifiPortNo", ""));

		String prefProductType = preferences.getString("producttype", "CODE");
		updateProductCodeVisibility(prefProductType);
		// false keeps a web auth from starting just because the screen opened.
		updateProductTypePrefSummary(prefProductType, false);
		updateProductCodePrefSummary(preferences.getString("productcode", ""));
		updateWebAuthUrlSummary(preferences.getString("webauthurl", ""), false);

		boolean prefTelInfo = preferences.getBoolean("telInfoAccess", false);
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

	/**
	 * Uses the root key stored by newInstance to take the title of the preference at that key.
	 */
	@Override
	public void B0() {
		super.B0();

		// 表示中の画面のタイトルをアクティビティに設定
		String rootKey = s().getString(
				"androidx.preference.PreferenceFragmentCompat.PREFERENCE_ROOT");
		n().setTitle(i(rootKey).B());
	}

	/**
	 * Same twenty-one items as E0, with true instead of false. Keep the two lists in step.
	 */
	@Override
	public void D0() {
		super.D0();

		bluetoothDevicePref.m0(true);
		selectDevicePref.m0(true);
		udpMulticastPortPref.m0(true);
		wifiPortPref.m0(true);
		productTypePref.m0(true);
		productCodePref.m0(true);
		webAuthUrlPref.m0(true);
		wifiScreen.m0(true);
		wifiIpAddressPref.m0(true);
		bluetoothScreen.m0(true);
		telInfoAccessCheck.m0(true);
		telInfoAccessUrlPref.m0(true);
		authIdParamPref.m0(true);
		authIdValuePref.m0(true);
		incomParamPref.m0(true);
		callerParamPref.m0(true);
		timeoutPref.m0(true);
		positionPref.m0(true);
		heightPref.m0(true);
		autoClosePref.m0(true);
		noDataNoViewCheck.m0(true);

		// Rebuilt on every D0, so devices paired or an adapter switched on while away are picked
		// up.
		populateBluetoothDevices();
	}

	/**
	 * Mirror of D0 with false for each item.
	 */
	@Override
	public void E0() {
		super.E0();

		bluetoothDevicePref.m0(false);
		selectDevicePref.m0(false);
		udpMulticastPortPref.m0(false);
		wifiPortPref.m0(false);
		productTypePref.m0(false);
		productCodePref.m0(false);
		webAuthUrlPref.m0(false);
		wifiScreen.m0(false);
		wifiIpAddressPref.m0(false);
		bluetoothScreen.m0(false);
		telInfoAccessCheck.m0(false);
		telInfoAccessUrlPref.m0(false);
		authIdParamPref.m0(false);
		authIdValuePref.m0(false);
		incomParamPref.m0(false);
		callerParamPref.m0(false);
		timeoutPref.m0(false);
		positionPref.m0(false);
		heightPref.m0(false);
		autoClosePref.m0(false);
		noDataNoViewCheck.m0(false);
	}

	/**
	 * Returning false rejects the new value. Every branch casts to String except "telInfoAccess",
	 * which arrives as a Boolean.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// A null value is always rejected before any key is compared.
		if (newValue == null) {
			return false;
		}
		if (preference.o().equals("bluetoothDeviceAdress")) {
			// デバイス選択サマリーの書き換え
			updateBluetoothSummary((String) newValue);

		} else if (preference.o().equals("selectDevice")) {
			updateSelectDeviceSummary((String) newValue);
			updateConnectionVisibility((String) newValue);

		} else if (preference.o().equals("udpMulticastPortNo")) {
			updateUdpPortSummary((String) newValue);

		} else if (preference.o().equals("wifiPortNo")) {
			updateWifiPortSummary((String) newValue);

		} else if (preference.o().equals("producttype")) {
			updateProductTypePrefSummary((String) newValue, true);
			updateProductCodeVisibility((String) newValue);

		} else if (preference.o().equals("productcode")) {
			updateProductCodePrefSummary((String) newValue);

		} else if (preference.o().equals("webauthurl")) {
			updateWebAuthUrlSummary((String) newValue, true);

		} else if (preference.o().equals("telInfoAccess")) {
			setTelInfoFieldsEnabled((Boolean) newValue);

		} else if (preference.o().equals("telInfoAccessUrl")) {
			updateUrlSummary((String) newValue);

		} else if (preference.o().equals("telInfoAccessAuthIdParam")) {
			updateAuthIdParamSummary((String) newValue);

		} else if (preference.o().equals("telInfoAccessAuthIdValue")) {
			updateAuthIdValueSummary((String) newValue);

		} else if (preference.o().equals("telInfoAccessIncomParam")) {
			updateIncomParamSummary((String) newValue);

		} else if (preference.o().equals("telInfoAccessCallerParam")) {
			updateCallerParamSummary((String) newValue);

		} else if (preference.o().equals("telInfoAccessTimeout")) {
			updateTimeoutSummary((String) newValue);

		} else if (preference.o().equals("telInfoAccessPosition")) {
			updatePositionSummary((String) newValue);

		} else if (preference.o().equals("telInfoAccessHeight")) {
			// An empty height is rejected before parsing.
			if (newValue.equals("")) {
				// 空の場合はエラー
				return false;
			}
			int value = Integer.parseInt((String) newValue, 10);
			// Only 10 to 100 inclusive is accepted. For example, "9" and "101" are rejected, while
			// "10" and "100" are stored and shown as "10%" and "100%".
			if ((value < 10) || (value > 100)) {
				// 10～100の範囲外はエラー
				return false;
			} else {
				updateHeightSummary((String) newValue);
			}

		} else if (preference.o().equals("telInfoAccessAutoClose")) {
			updateAutoCloseSummary((String) newValue);
		}
		// Keys with no branch here, and every branch that did not return false, accept the change.
		return true;
	}

	// Bluetoothデバイス選択の更新
	private void populateBluetoothDevices() {
		// Rebuilds the Bluetooth device list from the bonded devices. A null value from P0 is
		// treated as "" so the equals checks below cannot fail on null.
		String prefConnect = selectDevicePref.P0();
		if (prefConnect == null) {
			prefConnect = "";
		}

		List<CharSequence> entries = new ArrayList<CharSequence>();
		List<CharSequence> entryValues = new ArrayList<CharSequence>();
		BluetoothAdapter btAdapter = BluetoothAdapter
				.getDefaultAdapter();

		// Bluetoothが対応していない場合
		boolean enableBt = true;
		// The toasts appear only when "bluetooth" is the chosen mode. In other modes a missing or
		// disabled adapter passes silently.
		if (btAdapter == null) {
			enableBt = false;
			if (prefConnect.equals("bluetooth")) {
				Toast.makeText(u(), "Bluetooth is not available.",
						Toast.LENGTH_LONG).show();
			}
		} else {
			if (!btAdapter.isEnabled()) {
				enableBt = false;
				// Bluetoothが無効の場合
				if (prefConnect.equals("bluetooth")) {
					Toast.makeText(u(), "Bluetooth is not enabled.",
							Toast.LENGTH_LONG).show();
				}
			}
		}

		if (enableBt) {

			Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();

			// entries and entryValues are filled together, so index i gives a device's name and
			// its address.
			if (pairedDevices.size() > 0) {
				for (BluetoothDevice device : pairedDevices) {
					entries.add(device.getName());
					entryValues.add(device.getAddress());
				}
			} else {
				if (prefConnect.equals("bluetooth")) {
					Toast.makeText(u(), "Bluetooth no devices.",
							Toast.LENGTH_LONG).show();
				}
			}
		}
		// With no adapter, the adapter off or nothing paired, both arrays are empty. A saved
		// address then matches no entry and the summary says no device is selected.
		bluetoothDevicePref.R0(entries.toArray(
				new CharSequence[entries.size()]));
		bluetoothDevicePref.S0(entryValues.toArray(
				new CharSequence[entryValues.size()]));
	}

	/**
	 * 設定値を一括エクスポート
	 */
	public static Properties exportSettings(Context context,
			Properties properties) {
		// Copies the settings into properties. A missing key is written as "UndefinedParam", and
		// putSetting turns that into a remove on import. Booleans test contains first because
		// getBoolean cannot tell a missing key from false.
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
		// SaveTelNo is written only when a number is available. importSettings restores
		// productcode only when this number matches the device's own.
		if (curPhoneNumber != null) {
			properties.setProperty("SaveTelNo", curPhoneNumber);
		}
		return properties;
	}

	// Webウィンドウ・プリファレンス表示項目のON/OFF
	private void setTelInfoFieldsEnabled(boolean prefTelInfo) {
		// Both branches must name the same ten items. An item added to one list needs adding to
		// the other.
		if (prefTelInfo) {
			y1().G0(telInfoAccessUrlPref);
			y1().G0(authIdParamPref);
			y1().G0(authIdValuePref);
			y1().G0(incomParamPref);
			y1().G0(callerParamPref);
			y1().G0(timeoutPref);
			y1().G0(positionPref);
			y1().G0(heightPref);
			y1().G0(autoClosePref);
			y1().G0(noDataNoViewCheck);
		} else {
			y1().O0(telInfoAccessUrlPref);
			y1().O0(authIdParamPref);
			y1().O0(authIdValuePref);
			y1().O0(incomParamPref);
			y1().O0(callerParamPref);
			y1().O0(timeoutPref);
			y1().O0(positionPref);
			y1().O0(heightPref);
			y1().O0(autoClosePref);
			y1().O0(noDataNoViewCheck);
		}
	}

	/**
	 * Repeats the web branch of updateProductTypePrefSummary, plus the error line at the end. Keep
	 * both in sync.
	 */
	private void updateWebAuthStatusSummary() {
		String curSummary = "現在の選択：" + "WEB認証\n";
		String webProductCode = getWebProductCode();
		// Three fixed twelve-digit values get fixed messages before any decoding. An empty value
		// means nothing is stored yet.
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
			// getExpiryDate needs this device's number. Without one, no date can be shown.
			if ((null == curPhoneNumber) || curPhoneNumber.equals("")) {
				curSummary += "WEB認証確認の為の自電話番号が取得できません。";
			} else {
				Date key = new ProductCodeDecoder().getExpiryDate(curPhoneNumber,
						webProductCode);
				if (key != null) {
					// 現在日時を日付のみにする
					Calendar today = Calendar.getInstance();
					// Today is cut to midnight, so the expiry day itself still counts as valid.
					today.set(Calendar.HOUR_OF_DAY, 0);
					today.set(Calendar.MINUTE, 0);
					today.set(Calendar.SECOND, 0);
					today.set(Calendar.MILLISECOND, 0);
					Date nowAuthCheck = today.getTime();
					// Date.compareTo gives 1 only when today's midnight is after key. An equal or
					// later key shows as valid.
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
		if (webAuthSucceeded) {
			// Added after whichever status line was built above.
			curSummary += "\nWEB認証でエラーが発生したので情報を取得出来ませんでした。";
		}
		productTypePref.w0(curSummary);
	}

	/**
	 * Runs the web product code check off the main thread and always posts one message to
	 * authHandler when done.
	 */
	class WebAuthThread extends Thread {
		@Override
		public void run() {
			try {
				// Waits 100 ms before checking. An interrupt just ends the wait early.
				sleep(100);
			} catch (InterruptedException e) {
			}
			// WEB認証開始
			webAuthSucceeded = false;
			try {
				ProductCodeChecker productCodeChecker = new ProductCodeChecker();
				String ret = productCodeChecker
						.checkWebProductCode(u(),
								getWebAuthUrl());
				// Both null and "" leave webAuthSucceeded false.
				if ((ret != null) && !ret.equals("")) {
					webAuthSucceeded = true;
				}
			} finally {
				// In finally, so the dialog is dismissed and the summary refreshed even if the
				// checker throws.
				authHandler.sendEmptyMessage(0);
			}
		}
	};

	/**
	 * Builds the spinner before the thread starts, so the handler always finds a dialog to
	 * dismiss.
	 */
	private void startWebAuth() {
		progressDialog = new ProgressDialog(u());
		progressDialog.setMessage("WEB認証中・・・");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.show();
		new WebAuthThread().start();
	}

	private String getWebAuthUrl() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(u());
		String webAuthUrl = settings.getString("webauthurl", "");
		return webAuthUrl;
	}

	private void updateWebAuthUrlSummary(String value, boolean changePref) {
		String curSummary = value;
		if (changePref) {
			// 認証値クリア
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(u());
			SharedPreferences.Editor editor = settings.edit();
			// Written with commit before startWebAuth, so the thread's getWebAuthUrl reads the new
			// URL rather than the previous value.
			editor.putString("webauthurl", value).commit();
			// Putting null removes the stored code, so until auth finishes getWebProductCode
			// returns "" and the status reads as unregistered.
			editor.putString("webproductcode", null).commit();

			// 認証開始
			startWebAuth();
		}
		if (value.equals("")) {
			curSummary = "※必要に応じて設定してください。";
		}
		// サマリーに設定
		webAuthUrlPref.w0(curSummary);
	}

	private String getWebProductCode() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(u());
		String webProductCode = settings.getString("webproductcode", "");
		return webProductCode;
	}

	private void updateWifiPortSummary(String value) {
		// "0" counts as unset, the same as an empty port.
		if (value.equals("") || value.equals("0")) {
			wifiPortPref.w0("ポート番号が設定されていません。");
		} else {
			wifiPortPref.w0(value);
		}
	}

	private String getAppVersionText() {
		PackageInfo packageInfo = null;
		try {
			packageInfo = u().getPackageManager()
					.getPackageInfo("example.telandpc",
							PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return " Ver" + packageInfo.versionName;
	}

	/**
	 * The argument key must match the string that B0 reads back.
	 */
	public static TelAndPcSettingsFragment newInstance(String rootKey) {
		TelAndPcSettingsFragment fragment = new TelAndPcSettingsFragment();
		Bundle args = new Bundle();
		args.putString("androidx.preference.PreferenceFragmentCompat.PREFERENCE_ROOT", rootKey);
		fragment.l1(args);
		return fragment;
	}

	/**
	 * A null value or "UndefinedParam" removes the key, so a key missing at export time is missing
	 * again after import.
	 */
	private static void putSetting(SharedPreferences.Editor editor, String key,
			String value, PrefValueType valueType) {
		if ((value == null) || value.equals("UndefinedParam")) {
			editor.remove(key);
		} else {
			if (valueType == PrefValueType.TYPE_BOOLEAN) {
				// Boolean.valueOf gives true only for "true" in any case. Any other text is stored
				// as false.
				editor.putBoolean(key, Boolean.valueOf(value));
			} else if (valueType == PrefValueType.TYPE_INTEGER) {
				// Kept as a string so getString reads of these keys do not meet an int value.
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
		// All writes go to one editor and land with the single commit at the end. webproductcode
		// is neither exported nor imported.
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
		String impPhoneNum = (String) properties.get("SaveTelNo");
		// A null current number never equals SaveTelNo. A file exported without SaveTelNo never
		// restores productcode either.
		if ((impPhoneNum != null) && impPhoneNum.equals(curPhoneNum)) {
			putSetting(editor, "productcode",
					(String) properties.get("productcode"),
					PrefValueType.TYPE_STRING);
		}
		editor.commit();
	}

	private void updateCallerParamSummary(String value) {
		if (value.equals("")) {
			callerParamPref.w0("未設定");
		} else {
			callerParamPref.w0(value);
		}
	}

	private void updateIncomParamSummary(String value) {
		if (value.equals("")) {
			incomParamPref.w0("未設定");
		} else {
			incomParamPref.w0(value);
		}
	}

	private void updateAuthIdValueSummary(String value) {
		if (value.equals("")) {
			authIdValuePref.w0("未設定");
		} else {
			authIdValuePref.w0(value);
		}
	}

	private void updateAuthIdParamSummary(String value) {
		if (value.equals("")) {
			authIdParamPref.w0("未設定");
		} else {
			authIdParamPref.w0(value);
		}
	}

	private void updateTimeoutSummary(String value) {
		if (value.equals("") || value.equals("0")) {
			timeoutPref.w0("タイムアウトのミリ秒数が設定されていません。");
		} else {
			timeoutPref.w0(value);
		}
	}

	/**
	 * The value is looked up in O0's array and the label at the same index of M0's array is shown,
	 * so the two arrays must line up. The w0 call for "" is always replaced by the final w0 below.
	 */
	private void updatePositionSummary(String value) {
		if (value.equals("")) {
			positionPref.w0("TOP");
		}
		CharSequence[] entries = positionPref.M0();
		CharSequence[] entryValues = positionPref.O0();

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
			curSummary = "現在の選択は「TOP」です。";
		}
		positionPref.w0(curSummary);
	}

	/**
	 * Shown with "%" appended. "" and "0" show the unset text.
	 */
	private void updateHeightSummary(String value) {
		if (value.equals("") || value.equals("0")) {
			heightPref.w0("表示する高さの範囲が設定されていません。");
		} else {
			heightPref.w0(value + "%");
		}
	}

	private void updateAutoCloseSummary(String value) {
		if (value.equals("")) {
			autoClosePref.w0("NONE");
		}
		CharSequence[] entries = autoClosePref.M0();
		CharSequence[] entryValues = autoClosePref.O0();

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
			curSummary = "現在の選択は「TOP」です。";
		}
		autoClosePref.w0(curSummary);
	}

	private void updateUrlSummary(String value) {
		if (value.equals("")) {
			telInfoAccessUrlPref.w0("未設定");
		} else {
			telInfoAccessUrlPref.w0(value);
		}
	}

	/**
	 * The first w0 for "" is always overwritten by the lookup result at the end of the method.
	 */
	private void updateSelectDeviceSummary(String prefSelectDevice) {
		if (prefSelectDevice.equals("")) {
			selectDevicePref.w0("接続方法が選択されていません。");
		}
		CharSequence[] entries = selectDevicePref.M0();
		CharSequence[] entryValues = selectDevicePref.O0();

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
		selectDevicePref.w0(curSummary);
	}

	/**
	 * Shows the device name matching the saved address. An address missing from the current list
	 * reads as not selected.
	 */
	private void updateBluetoothSummary(String value) {
		if (value.equals("")) {
			bluetoothDevicePref.w0("デバイスが選択されていません。");
		}
		CharSequence[] entries = bluetoothDevicePref.M0();
		CharSequence[] entryValues = bluetoothDevicePref.O0();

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
		bluetoothDevicePref.w0(curSummary);
	}

	private void updateUdpPortSummary(String value) {
		if (value.equals("") || value.equals("0")) {
			udpMulticastPortPref.w0("ポート番号が設定されていません。");
		} else {
			udpMulticastPortPref.w0(value);
		}
	}

	/**
	 * Each branch splits the same six items between G0 and O0. An item added to one branch must be
	 * added to all three. "variablewifi" sends the UDP port to G0 and the IP address to O0, while
	 * "wifi" does the reverse.
	 */
	private void updateConnectionVisibility(String prefSelectDevice) {
		if (prefSelectDevice.equals("variablewifi")) {
			y1().G0(wifiScreen);
			y1().G0(udpMulticastPortPref);
			y1().G0(wifiPortPref);
			y1().O0(wifiIpAddressPref);
			y1().O0(bluetoothScreen);
			y1().O0(bluetoothDevicePref);
		} else if (prefSelectDevice.equals("wifi")) {
			y1().G0(wifiScreen);
			y1().G0(wifiIpAddressPref);
			y1().G0(wifiPortPref);
			y1().O0(udpMulticastPortPref);
			y1().O0(bluetoothScreen);
			y1().O0(bluetoothDevicePref);
		} else {
			// Any value other than the two Wi-Fi modes and "bluetooth", including "noconnect" and
			// "", sends all six items to O0.
			if (prefSelectDevice.equals("bluetooth")) {
				y1().G0(bluetoothScreen);
				y1().G0(bluetoothDevicePref);
			} else {
				// noconnect など
				y1().O0(bluetoothScreen);
				y1().O0(bluetoothDevicePref);
			}
			y1().O0(wifiScreen);
			y1().O0(wifiIpAddressPref);
			y1().O0(wifiPortPref);
			y1().O0(udpMulticastPortPref);
		}
	}

	/**
	 * Any type other than "CODE" is treated as web auth.
	 */
	private void updateProductCodeVisibility(String prefProductType) {
		if (!prefProductType.equals("CODE")) {
			// User Auth
			y1().O0(productCodePref);
			y1().G0(webAuthUrlPref);
		} else {
			// Code Auth
			y1().G0(productCodePref);
			y1().O0(webAuthUrlPref);
		}
	}

	/**
	 * userAuth is true only for a change the user makes. That starts web auth and leaves just the
	 * first line here until authHandler rewrites the summary.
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
						Date key = new ProductCodeDecoder().getExpiryDate(curPhoneNumber,
								webProductCode);
						if (key != null) {
							// 現在日時を日付のみにする
							Calendar today = Calendar.getInstance();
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
		productTypePref.w0(curSummary);
	}

	private void updateProductCodePrefSummary(String value) {
		if (value.equals("")) {
			// 未登録
			productCodePref.w0("有効期限：未登録（30分かSMS送受信5回の試用可）");
		} else {
			// An empty code returns earlier with the unregistered text, so no number is needed for
			// that case.
			String curPhoneNumber = getPhoneNumber();
			if ((null == curPhoneNumber) || curPhoneNumber.equals("")) {
				productCodePref.w0("認証コード確認の為の自電話番号が取得できません。");
				return;
			}
			// 認証コードから有効期限の日付を取得
			Date key = new ProductCodeDecoder().getExpiryDate(curPhoneNumber, value);
			if (key != null) {
				// 現在日時を日付のみにする
				Calendar today = Calendar.getInstance();
				today.set(Calendar.HOUR_OF_DAY, 0);
				today.set(Calendar.MINUTE, 0);
				today.set(Calendar.SECOND, 0);
				today.set(Calendar.MILLISECOND, 0);
				Date nowAuthCheck = today.getTime();
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
				// 現在日時と認証キーの日付を比較して有効・無効を表示させる
				if (nowAuthCheck.compareTo(key) == 1) {
					productCodePref.w0(String.format("有効期限切れです。%s",
							dateFormat.format(key)));
				} else {
					productCodePref.w0(String.format("有効期限：%s",
							dateFormat.format(key)));
				}
			} else {
				productCodePref.w0("認証コードが無効です。");
			}
		}
	}

	@Override
	public boolean onPreferenceTreeClick(Preference preference) {
		// Both keys are matched on o(). Any exception from building the dialog or starting the
		// activity is swallowed, and super still runs.
		if (preference.o() != null) {
			try {
				if (preference.o().equals(
						"onclickversioninfo")) {
					Resources res = getResources();
					AlertDialog.Builder builder = new AlertDialog.Builder(
							u());
					builder.n(res
							.getString(R.string.app_name));
					builder.g(getAppVersionText());
					builder.k("OK",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
								}
							});
					Dialog dlg = builder.a();
					dlg.show();
				} else if (preference.o()
						.equals("openlogcatsetting")) {
					Intent i = new Intent(u(),
							LogCatSetting.class);
					startActivity(i);
				}
			} catch (Exception e) {
				// 例外は無視する
			}
		}
		return super.onPreferenceTreeClick(preference);
	}

	/**
	 * Removes the t0 registrations made in onCreatePreferences and drops every preference
	 * reference.
	 */
	@Override
	public void l0() {
		super.l0();

		bluetoothDevicePref.t0(null);
		bluetoothDevicePref = null;
		selectDevicePref.t0(null);
		selectDevicePref = null;
		udpMulticastPortPref.t0(null);
		udpMulticastPortPref = null;
		wifiPortPref.t0(null);
		wifiPortPref = null;
		productTypePref.t0(null);
		productTypePref = null;
		productCodePref.t0(null);
		productCodePref = null;
		webAuthUrlPref.t0(null);
		webAuthUrlPref = null;
		wifiScreen = null;
		wifiIpAddressPref = null;
		bluetoothScreen = null;
		telInfoAccessCheck = null;
		telInfoAccessUrlPref.t0(null);
		telInfoAccessUrlPref = null;
		authIdParamPref.t0(null);
		authIdParamPref = null;
		authIdValuePref.t0(null);
		authIdValuePref = null;
		incomParamPref.t0(null);
		incomParamPref = null;
		callerParamPref.t0(null);
		callerParamPref = null;
		timeoutPref.t0(null);
		timeoutPref = null;
		positionPref.t0(null);
		positionPref = null;
		heightPref.t0(null);
		heightPref = null;
		autoClosePref.t0(null);
		autoClosePref = null;
		noDataNoViewCheck = null;
	}

}
