/*
 * Shows caller information in an overlay window above other apps. Each start command first removes
 * any window still open, builds a vertical layout with the number and the info text, sizes and
 * places it from the extras, and adds it to the WindowManager. A tap, the optional timer or
 * destruction of the service removes it. layerView and closeTask are the state shared by these
 * paths, and removeLayer is the single place that undoes both.
 */
package org.galnelia.hiro7216.telandpc;

import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Caller info (Web) window: shown over other apps with the caller's number and the caller-info
 * server's message. Extras: tellNo, tellInfo, position (TOP, CENTER or BOTTOM), height (percent of
 * the screen) and autoClose (NONE, or the seconds after which it closes). A tap closes it.
 */
public class LayerService extends Service {
	/**
	 * Holds the window currently added to the WindowManager, or null when none is shown.
	 * removeLayer uses it to avoid removing a view twice.
	 */
	private View layerView = null;
	/**
	 * Uses the main looper, so the timed close runs on the UI thread, where the window was added.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable closeTask = new Runnable() {
		public void run() {
			closeLayer();
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// 前の着信のウィンドウは閉じる
		removeLayer();

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.rgb(255, 253, 231));
		layout.setPadding(24, 24, 24, 24);
		TextView tellNoView = new TextView(this);
		tellNoView.setTextColor(Color.BLACK);
		tellNoView.setTextSize(20);
		tellNoView.setText(intent.getStringExtra("tellNo"));
		layout.addView(tellNoView);
		TextView tellInfoView = new TextView(this);
		tellInfoView.setTextColor(Color.BLACK);
		tellInfoView.setText(intent.getStringExtra("tellInfo"));
		layout.addView(tellInfoView);
		layout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				closeLayer();
			}
		});

		// The percentage defaults to 40 when the extra is missing. The multiplication comes first
		// so integer division loses little: 1920 px at 50 gives 1920*50/100 = 960.
		int height = getResources().getDisplayMetrics().heightPixels * intent.getIntExtra("height", 40) / 100;
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT, height,
				WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		// Any value other than CENTER or BOTTOM, including a missing extra, places the window at
		// the top.
		String position = intent.getStringExtra("position");
		if ("CENTER".equals(position)) {
			params.gravity = Gravity.CENTER;
		} else if ("BOTTOM".equals(position)) {
			params.gravity = Gravity.BOTTOM;
		} else {
			params.gravity = Gravity.TOP;
		}
		((WindowManager) getSystemService(WINDOW_SERVICE)).addView(layout, params);
		layerView = layout;

		String autoClose = intent.getStringExtra("autoClose");
		// With no value, or NONE, the window stays open until tapped or replaced. A number is
		// taken as seconds, so "5" posts the close 5000 ms ahead; the long multiplier keeps large
		// values from overflowing int.
		if (autoClose != null && !autoClose.equals("NONE")) {
			handler.postDelayed(closeTask, Integer.parseInt(autoClose) * 1000L);
		}
		// START_NOT_STICKY keeps the system from restarting the service after it is killed.
		return START_NOT_STICKY;
	}

	/**
	 * Shared by the tap and the timer: it removes the window and also stops the service, since
	 * nothing else is left for it to show.
	 */
	private void closeLayer() {
		removeLayer();
		stopSelf();
	}

	private void removeLayer() {
		// Cancels a pending timer from an earlier call, so it cannot close the window built for a
		// newer one.
		handler.removeCallbacks(closeTask);
		if (layerView != null) {
			((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(layerView);
			layerView = null;
		}
	}

	@Override
	public void onDestroy() {
		// Also removes the window when the service is destroyed from outside, for example by
		// stopService.
		removeLayer();
		super.onDestroy();
	}
}
