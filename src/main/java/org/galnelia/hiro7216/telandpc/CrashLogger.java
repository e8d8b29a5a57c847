/*
 * Records an uncaught exception's full stack trace as an "Error" row through LogDatabaseHelper,
 * after cancelling all of the app's notifications. It then passes the same thread and exception on
 * to the handler that was the default when this logger was built.
 */
package org.galnelia.hiro7216.telandpc;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

import java.io.PrintWriter;
import java.io.StringWriter;

class CrashLogger implements Thread.UncaughtExceptionHandler {
    private final Context context;
    private final Thread.UncaughtExceptionHandler defaultHandler;

    //コンストラクタ
    public CrashLogger(Context context) {
        this.context = context;
        //デフォルトのハンドラ
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    //uncaughtExceptionイベント
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
    	cancelOngoingNotification();

    	StringWriter sw = new StringWriter();
    	PrintWriter pw = new PrintWriter(sw);
    	// Printing into a StringWriter turns the whole trace, including any causes, into one
    	// string for a single log row.
    	ex.printStackTrace(pw);
    	String stackTrace = sw.toString();

    	LogDatabaseHelper helper = new LogDatabaseHelper(context);
    	helper.getWritableDatabase();
    	helper.insertLog("Error", stackTrace);
 
    	//デフォルトのハンドラに処理させる
    	defaultHandler.uncaughtException(thread, ex);
   }

    private void cancelOngoingNotification() {
    	NotificationManagerCompat.from(context).cancelAll();
    }
}
