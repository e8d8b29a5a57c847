/*
 * Hosts the app's preference screens in one fragment container. onCreate shows the root screen,
 * and each nested PreferenceScreen opened from it replaces the container with a fragment built for
 * that screen's key, so the user moves down the tree one screen at a time.
 */
package org.galnelia.hiro7216.telandpc;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

//設定画面-PreferenceFragmentCompatは AppCompatActivity系のActivityでの呼び出し必要
public class SettingsActivity extends AppCompatActivity
		implements PreferenceFragmentCompat.OnPreferenceStartScreenCallback {

	//子画面のPreferenceScreenを表示する
	@Override
	public boolean onPreferenceStartScreen(PreferenceFragmentCompat preferenceFragment, PreferenceScreen pref) {
		// Adding the transaction to the back stack lets back or the toolbar's up arrow return to
		// the parent screen. Returning true tells the fragment that the request was handled.
		getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, TelAndPcSettingsFragment.newInstance(pref.getKey()))
				.addToBackStack(null)
				.commit();
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		//ナビゲーションにあるタイトル
		final Toolbar appbar = findViewById(R.id.toolbar);
		setSupportActionBar(appbar);
		//ナビゲーションを使用するかの設定
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		//初回生成時のみfragmentを追加する
		if (savedInstanceState == null) {
			//fragment 追加
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.fragment_container, TelAndPcSettingsFragment.newInstance("preference_root"))
					.commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			//ActionBarの戻るボタンが押された、履歴を戻る
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
