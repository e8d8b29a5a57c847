/*
 * Tests the caller-info path under Robolectric. The connection service starts exactly as the start
 * button starts it, with preferences pointing at a StubServer. Each test rings the shadow phone,
 * waits for the lookup to start LayerService, then drives LayerService itself and checks the
 * overlay windows that the shadow WindowManager holds. Other tests cover a missing or unknown
 * caller and incomplete settings, which must produce no window and an error or message instead.
 */
package org.galnelia.hiro7216.telandpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CallerInfoTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private final ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
	private ServiceController<TelAndPcConnectionService> service;
	private StubServer server;

	@Before
	public void callerInfoOn() throws Exception {
		shadowApp.grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("09011112222");
		ShadowSettings.setCanDrawOverlays(true);
		server = new StubServer("telinfo_server.py");
		prefs.edit().putBoolean("telInfoAccess", true).putString("telInfoAccessUrl", server.url() + "telinfo.php")
				.putString("telInfoAccessAuthIdValue", "demo").putString("telInfoAccessPosition", "BOTTOM")
				.putString("telInfoAccessHeight", "50").putString("telInfoAccessAutoClose", "5").commit();
	}

	@After
	public void stop() {
		// Only tests that called startService set this field; the LayerService-only test leaves it
		// null.
		if (service != null) {
			service.destroy();
		}
		server.close();
	}

	/**
	 * Robolectric records started services but does not run them. So this clicks the real start
	 * button, takes the intent it produced (with its settings extras) and feeds that intent to a
	 * controller that creates and starts the service.
	 */
	private void startService() {
		TelAndPc activity = Robolectric.buildActivity(TelAndPc.class).setup().get();
		activity.findViewById(R.id.btnServiceStart).performClick();
		service = Robolectric.buildService(TelAndPcConnectionService.class, shadowOf(activity).getNextStartedService())
				.create().startCommand(0, 1);
	}

	/** Rings, waits for the caller-info lookup and returns the window it starts, or null. */
	private Intent ring(String number) throws InterruptedException {
		// The lookup finishes on another thread. The loop polls up to 40 times at 50 ms, about 2
		// s, idling the main looper each time so posted callbacks run. It then ends the call, and
		// returns null if no service was started in that time.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setCallState(TelephonyManager.CALL_STATE_RINGING, number);
		Intent started = null;
		for (int i = 0; i < 40 && started == null; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
			started = shadowApp.getNextStartedService();
		}
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setCallState(TelephonyManager.CALL_STATE_IDLE);
		return started;
	}

	/**
	 * Filters the views to overlay windows, so windows of activities built by startService are not
	 * counted.
	 */
	private static List<View> windows() {
		WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
		List<View> overlays = new ArrayList<>();
		for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
			if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
				overlays.add(view);
			}
		}
		return overlays;
	}

	/**
	 * Child 0 is the number and child 1 the info text, in the order LayerService adds them.
	 */
	private static String text(View window, int child) {
		return ((TextView) ((ViewGroup) window).getChildAt(child)).getText().toString();
	}

	@Test
	public void knownCallerShowsItsWindowAndAutoCloseClosesIt() throws Exception {
		startService();
		Intent window = ring("03-1111-2222");
		assertEquals(LayerService.class.getName(), window.getComponent().getClassName());
		// The returned intent is only recorded, so LayerService is created here from that intent.
		ServiceController<LayerService> layer = Robolectric.buildService(LayerService.class, window).create().startCommand(0, 1);
		assertEquals(1, windows().size());
		// The dialled "03-1111-2222" is shown without hyphens and in brackets.
		assertEquals("[0311112222]", text(windows().get(0), 0));
		assertEquals("株式会社サンプル 山田様 (前回: 12/01 見積もり)", text(windows().get(0), 1));
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) windows().get(0).getLayoutParams();
		assertEquals(Gravity.BOTTOM, params.gravity);
		// With height 50, heightPixels*50/100 equals heightPixels/2 under integer division, for
		// odd heights too.
		assertEquals(app.getResources().getDisplayMetrics().heightPixels / 2, params.height);

		// The 5 s timer must not fire at 4 s, only after one more second, and it must also stop
		// the service.
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		assertEquals(1, windows().size());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(0, windows().size());
		assertTrue(shadowOf(layer.get()).isStoppedBySelf());
	}

	@Test
	public void nextCallReplacesTheWindowATapClosesItAndStopRemovesIt() throws Exception {
		ServiceController<LayerService> layer = Robolectric.buildService(LayerService.class,
				new Intent().putExtra("tellNo", "[1]").putExtra("tellInfo", "first").putExtra("autoClose", "NONE")).create().startCommand(0, 1);
		// With NONE no timer is posted, so even five minutes of idle time leaves the window open.
		ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES);
		// A second start on the same service removes the first window. Without a position extra,
		// the new one goes to the top.
		layer.withIntent(new Intent().putExtra("tellNo", "[2]").putExtra("tellInfo", "second").putExtra("autoClose", "NONE")).startCommand(0, 2);
		assertEquals(1, windows().size());
		assertEquals("second", text(windows().get(0), 1));
		assertEquals(Gravity.TOP, ((WindowManager.LayoutParams) windows().get(0).getLayoutParams()).gravity);
		windows().get(0).performClick();
		assertEquals(0, windows().size());

		// Without autoClose no timer is set, so only destroy's removeLayer can remove this window.
		layer.withIntent(new Intent().putExtra("tellNo", "[3]").putExtra("tellInfo", "third")).startCommand(0, 3);
		layer.destroy();
		assertEquals(0, windows().size());
	}

	@Test
	public void unknownCallerShowsNoWindowAndAWrongIdIsLogged() throws Exception {
		startService();
		// An unknown number yields no window. Settings are read only at start, so the wrong ID
		// needs a fresh start, and destroying the connection service also stops LayerService.
		assertNull(ring("0300000000"));
		prefs.edit().putString("telInfoAccessAuthIdValue", "nobody").commit();
		service.destroy();
		assertEquals(LayerService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
		startService();
		assertNull(ring("0311112222"));
		// The rejected ID must not open a window, and its failure is logged at the Error level.
		assertTrue(TelAndPcTest.logs(app, "Error").get(0).startsWith("http access failed.(telInfoAccess)\nerrorMessage=(result：9, "));
	}

	@Test
	public void unsetUrlOrParameterNameGivesItsMessage() throws Exception {
		// An empty base URL is reported in the sharedSetting text2 entry, and no window appears.
		prefs.edit().putString("telInfoAccessUrl", "").commit();
		startService();
		assertNull(ring("0311112222"));
		assertEquals("発信者情報表示用の基本URLが設定されていません",
				app.getSharedPreferences("sharedSetting", Context.MODE_PRIVATE).getString("text2", ""));

		// The URL is restored and the caller parameter name emptied, then the service is restarted
		// so the new settings take effect.
		prefs.edit().putString("telInfoAccessUrl", server.url()).putString("telInfoAccessCallerParam", "").commit();
		service.destroy();
		startService();
		assertNull(ring("0311112222"));
		assertEquals("発信者情報表示用の発信者TELパラメータ名が設定されていません",
				app.getSharedPreferences("sharedSetting", Context.MODE_PRIVATE).getString("text2", ""));
	}
}
