/*
 * Lets the user edit four values used to match logcat output: a log tag, a log level, and the
 * keywords that mark a call becoming active and being disconnected. The values are stored in the
 * default shared preferences. onCreate fills the fields from saved preferences, with defaults
 * chosen by API level, then wires three buttons and a spinner. Picking a spinner entry only
 * rewrites the fields with a preset, and nothing is stored until Save, which writes all four
 * values and closes the screen. The third button opens LogcatViewerActivity on top of this screen.
 */
package org.galnelia.hiro7216.telandpc;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * ログの設定とログの表示
 *
 */
public class LogCatSetting extends Activity {
	/**
	 * Save, Cancel and the viewer button each get one of these listeners in onCreate, and the
	 * listeners only hand off to the private methods below.
	 */
	private final View.OnClickListener saveListener = new View.OnClickListener() {
		public void onClick(View view) {
			saveSettings();
		}
	};

	private final View.OnClickListener cancelListener = new View.OnClickListener() {
		public void onClick(View view) {
			closeSettings();
		}
	};
	
	private final View.OnClickListener viewerListener = new View.OnClickListener() {
		public void onClick(View view) {
			openLogViewer();
		}
	};
	
	//設定画面を閉じる
	private void closeSettings() {
		finish();
	}
	
	//ログビューワを開く
	private void openLogViewer() {
		// The viewer starts above this activity without finishing it, so leaving the viewer shows
		// these settings again.
		Intent logCatViewer = new Intent(getApplicationContext(), LogcatViewerActivity.class);
		startActivity(logCatViewer);
	}

	//設定を保存する
	private void saveSettings() {
		// These are the same four keys that loadSettings reads, so once a value is saved it
		// replaces the API-level default from then on.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		//ログフィルターのTAG
		EditText edtTag = findViewById(R.id.edtTag);
		// Each value is committed on its own and synchronously, so this makes four separate
		// writes. The text is stored exactly as typed, including an empty string.
		prefs.edit().putString("logcattag", edtTag.getText().toString()).commit();
		//ログフィルターのLevel
		EditText edtLogLevel = findViewById(R.id.edtLogLevel);
		prefs.edit().putString("loglevel", edtLogLevel.getText().toString()).commit();
		//Callがアクティブになるキーワード
		EditText edtActive = findViewById(R.id.edtActive);
		prefs.edit().putString("logcatphonractive", edtActive.getText().toString()).commit();
		//Callが切断されたキーワード
		EditText edtDisconnected = findViewById(R.id.edtDisconnected);
		prefs.edit().putString("logcatphonedisconnected", edtDisconnected.getText().toString()).commit();
		
		// The screen closes only after every commit has returned, so all four values are already
		// stored when it goes away.
		finish();
	}

	//設定を読み込む
	private void loadSettings() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		String logTag;
		String loglevel;
		String txtActive;
		String txtDisconnected;
		
		//Lollipop以降
		if (Build.VERSION.SDK_INT >= 21) {
			logTag = prefs.getString("logcattag", "InCall"); // とりあえず決め打ち"InCall"
			loglevel = prefs.getString("loglevel", "V"); //SELECTEDのログレベルがV以下

			txtActive = 
				prefs.getString("logcatphonractive", "truecanSwapfalsesupportHoldtrue");
			txtDisconnected = 
				prefs.getString("logcatphonedisconnected", "INCALL -> NO_CALLS");
		} else {
			logTag = prefs.getString("logcattag", "CallHandlerService");
			loglevel = prefs.getString("loglevel", "I"); //SELECTEDのログレベルがI以下
			txtActive = prefs.getString("logcatphonractive", "mState=ACTIVE"); // Lolipop以外の場合
			txtDisconnected = 
					prefs.getString("logcatphonedisconnected", "mState=DISCONNECTED"); // Lolipop以外の場合
		}
		//ログフィルターのTAG
		EditText edtTag = findViewById(R.id.edtTag);
		// BufferType.NORMAL sets plain, non-spannable text in each field.
		edtTag.setText(logTag, TextView.BufferType.NORMAL);
		//ログフィルターのLogLevel
		EditText edtLogLevel = findViewById(R.id.edtLogLevel);
		edtLogLevel.setText(loglevel, TextView.BufferType.NORMAL);
		//Callがアクティブになるキーワード
		EditText edtActive = findViewById(R.id.edtActive);
		edtActive.setText(txtActive, TextView.BufferType.NORMAL);
		//Callが切断されたキーワード
		EditText edtDisconnected = findViewById(R.id.edtDisconnected);
		edtDisconnected.setText(txtDisconnected, TextView.BufferType.NORMAL);

	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_log_cat_setting);
		
		//設定値のロード
		loadSettings();

		//ボタンが押された場合のリスナー設定
		Button btnSave = findViewById(R.id.btnLogcatSave);
		btnSave.setOnClickListener(saveListener);
		Button btnCancel = findViewById(R.id.btnLogcatCancel);
		btnCancel.setOnClickListener(cancelListener);
		Button btnOpen = findViewById(R.id.btnOpenLogViewer);
		btnOpen.setOnClickListener(viewerListener);
		
		//セレクトボックスが選択された場合のリスナー
		Spinner spnSpinner = findViewById(R.id.spnLogCatSettingSet);
		// Presets overwrite only the fields on screen; the user must still press Save for them to
		// reach preferences.
		spnSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The selected item is cast to String, so every spinner entry must be a string.
				Spinner spn = findViewById(R.id.spnLogCatSettingSet);
    			String sel = (String)spn.getSelectedItem();
    			EditText edtTag = findViewById(R.id.edtTag);
    			EditText edtLogLevel = findViewById(R.id.edtLogLevel);
    			EditText edtActive = findViewById(R.id.edtActive);
    			EditText edtDisconnected = findViewById(R.id.edtDisconnected);
    			
    			//選択された機種に合わせたログ設定
    			if (!sel.equals("PhoneUtils")){
    				if (sel.equals("CallHandlerService")) {
    					edtTag.setText("CallHandlerService");
    					edtLogLevel.setText("I");
    					edtActive.setText("mState=ACTIVE");
    					edtDisconnected.setText("mState=DISCONNECTED");
    				} else if (sel.equals("InCall")) {
    					edtTag.setText("InCall");
    					edtLogLevel.setText("I");
    					edtActive.setText("OUTGOING -> INCALL");
    					edtDisconnected.setText("DISCONNECTED");
    				} else if (sel.equals("InCall_2")) {
    					edtTag.setText("InCall");
    					edtLogLevel.setText("V");
    					edtActive.setText("truecanSwapfalsesupportHoldtrue");
    					edtDisconnected.setText("INCALL -> NO_CALLS");
    				} else if (sel.equals("InCall_3")) {
    					edtTag.setText("InCall");
    					edtLogLevel.setText("I");
    					edtActive.setText("mState=ACTIVE");
    					edtDisconnected.setText("mState=DISCONNECTED");
    				} else if (sel.equals("Telecom")) {
    					edtTag.setText("Telecom");
    					edtLogLevel.setText("I");
    					edtActive.setText("DIALING -> ACTIVE");
    					edtDisconnected.setText("ACTIVE -> DISCONNECTED");
    				} else if (sel.equals("DialerCallEventDriver")) {
    					edtTag.setText("DialerCallEventDriver");
    					edtLogLevel.setText("I");
    					edtActive.setText("DIALING -> ACTIVE");
    					edtDisconnected.setText("ACTIVE -> DISCONNECTED");
    				} else {
    					//該当しない場合は保存済みの設定を表示
    					loadSettings();
    				}

    			} else {
    				// PhoneUtils is the only preset that uses level D.
    				edtTag.setText("PhoneUtils");
    				edtLogLevel.setText("D");
					edtActive.setText("call=ACTIVE");	//着信・発信
					edtDisconnected.setText("DISCONNECTED post");
    			}

			}

			public void onNothingSelected(AdapterView<?> parent) {
				// With nothing selected, the fields fall back to the stored values or the
				// API-level defaults.
				loadSettings();
			}
			
		});

	}
	
}
