package org.galnelia.hiro7216.telandpc;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TelAndPcTest {

	@Test
	public void mainScreenShowsTitleAndStoredStatusLines() {
		Context app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("sharedSetting", Context.MODE_PRIVATE).edit()
				.putString("text1", "サービスを開始しました").putString("text2", "PC接続なし").commit();
		ActivityController<TelAndPc> controller = Robolectric.buildActivity(TelAndPc.class).setup();
		TelAndPc activity = controller.get();
		assertEquals("TelAndPc Ver1.0", activity.getTitle().toString());
		assertEquals("サービスを開始しました", ((TextView) activity.findViewById(R.id.txtTag)).getText().toString());
		assertEquals("PC接続なし", ((TextView) activity.findViewById(R.id.textView2)).getText().toString());

		app.sendBroadcast(new Intent("TELL_AND_PC_TEXT_ACTION").putExtra("text2", "接続中"));
		ShadowLooper.idleMainLooper();
		assertEquals("接続中", ((TextView) activity.findViewById(R.id.textView2)).getText().toString());
	}
}
