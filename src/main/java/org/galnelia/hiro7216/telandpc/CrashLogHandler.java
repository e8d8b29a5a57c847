/*
 * Records an uncaught exception's full stack trace as an "Error" row through LogDatabaseHelper,
 * then hands the same thread and exception to the default handler that was installed when this
 * object was built, which carries out the usual termination.
 */
package org.galnelia.hiro7216.telandpc;

import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * クラッシュログ出力処理
 *
 */
class CrashLogHandler implements Thread.UncaughtExceptionHandler {


	// 既定の例外ハンドラー
	private final Thread.UncaughtExceptionHandler defaultHandler;
	// コンテキスト
	private final Context context;

	/**
	 *
	 * コンストラクタ
	 *
	 * @param context
	 */
	public CrashLogHandler(Context context) {
		this.context = context;
		// Read at construction, so the object must be created before it replaces the default
		// handler; otherwise it would capture and call itself.
		this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// StackTraceを出力します。
		final StringWriter sw = new StringWriter();
		final PrintWriter pw = new PrintWriter(sw);
		ex.printStackTrace(pw);
		final String stackTrace = sw.toString();

		// ログ出力
		LogDatabaseHelper database = new LogDatabaseHelper(context);
		database.getWritableDatabase();
		database.insertLog("Error", stackTrace);

		// ログ出力後に既定のUncaughtExceptionHandlerでAppの終了処理を実行します。
		defaultHandler.uncaughtException(thread, ex);
	}
}
