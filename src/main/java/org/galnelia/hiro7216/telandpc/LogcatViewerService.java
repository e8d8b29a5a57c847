/*
 * Runs a logcat child process on a background thread and keeps its output lines in memory, up to
 * 30000 lines with the oldest dropped first. Clients reach the lines through the AIDL binder:
 * getLogs returns a copy of the newest 1000, saveLogs writes every stored line to a file, and
 * stopCollecting asks the reader loop to end. onStartCommand starts the reader when none is
 * running. The logLines list is guarded by its own monitor, and the stop flag is guarded by lock.
 */
package org.galnelia.hiro7216.telandpc;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

public class LogcatViewerService extends Service {
	private final IBinder binder = new LogcatBinder();

	private class LogcatBinder extends ILogcatViewerService.Stub {

		//蓄積済みのログを返す(最新1000行まで)
		@Override
		public List<String> getLogs() {
			synchronized (logLines) {
				int size = logLines.size();
				// For example, with 1500 stored lines, subList(500, 1500) copies the last 1000.
				// The copy can be used after the lock is released.
				if (size < 1000) {
					return new ArrayList<String>(logLines);
				} else {
					return new ArrayList<String>(logLines.subList(size - 1000, size));
				}
			}
		}

		//ログ蓄積スレッドの停止を要求する
		@Override
		public void stopCollecting() {
			synchronized (lock) {
				stopRequested = true;
			}
		}

		//蓄積ログをファイル保存する
		@Override
		public int saveLogs(String fileName) {
			int logCount = 0;			//保存したログ行数

			try {
				//保存先ファイルのパス
				File expDir = getExternalFilesDir( Environment.DIRECTORY_DOWNLOADS );
				File file = new File(expDir.getPath());
		        if (!file.exists()) {
				     file.mkdirs();
		        }
		        // A name of "capture" gives capture.log in the app's Downloads files directory,
		        // and an existing file with that name is overwritten.
		        String path = expDir.getPath() + "/" + fileName + ".log";

				//ファイル出力開始
				try (BufferedWriter writer = new BufferedWriter(
						new OutputStreamWriter(new FileOutputStream(path), "UTF-8"))) {

					// Holding the list's lock for the whole write keeps the reader thread from
					// adding or dropping lines during the save.
					synchronized (logLines) {
						for (int i = 0; i < logLines.size(); i++) {
							writer.write(logLines.get(i));
							writer.newLine();
							logCount++;
						}
					}

					writer.flush();
				}
			} catch (IOException e) {
				e.printStackTrace();
				// A return of -1 tells the caller that the save failed.
				logCount = -1;
			}

			return logCount;
		}
	}

	private final List<String> logLines = new ArrayList<String>();
	private Thread readerThread = null;
	private Process logcatProcess = null;
	private final Object lock = new Object();
	private boolean stopRequested = false;

	public void startLogcatReader(final Intent intent, final int startId) {
		//ログ蓄積スレッド生成
		if (readerThread == null) {
			readerThread = new Thread(new Runnable() {

				public void run() {
					synchronized (lock) {
						// The flag is reset at the start of each new thread, so an earlier stop
						// request does not end the new reader at once.
						stopRequested = false;
					}
					BufferedReader reader = null;
					try {
						// -v time puts a timestamp before each line, and -s with *:V lets every
						// tag through at verbose level.
						logcatProcess = Runtime.getRuntime().exec(new String[]{"logcat", "-v", "time", "-s", "*:V"});
						reader = new BufferedReader(new InputStreamReader(logcatProcess.getInputStream()), 1024);

						String log = null;
						while (true) {
							synchronized (lock) {
								if (stopRequested) {
									break;
								}
							}

							//readLine()はデータが来るまで戻らないため、停止要求はその後に判定される
							log = reader.readLine();

							//logcatの出力が終わった場合は終了
							if (log == null) {
								break;
							}

							if (log.length() == 0) {
								try {
									//ログ蓄積の待機
									Thread.sleep(200);
								} catch (InterruptedException e) {
								}
								continue;
							}
							//蓄積ログは最大30000行までで古いものから破棄する
							synchronized (logLines) {
								// Removing the first element before adding keeps the size at or
								// below 30000; once the list is full, each new line pushes out the
								// oldest.
								if (logLines.size() >= 30000) {
									logLines.remove(0);
								}
								logLines.add(log);
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						try {
							if (reader != null) {
								reader.close();
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
						// Clearing this lets a later onStartCommand start a fresh reader.
						readerThread = null;
					}
				}
			});
			readerThread.start();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Ends the reader thread too: readLine() returns once the logcat process is gone.
		synchronized (lock) {
			stopRequested = true;
		}
		if (logcatProcess != null) {
			logcatProcess.destroy();
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		super.onStartCommand(intent, flags, startId);
		this.startLogcatReader(intent, startId);
		// START_STICKY asks the system to recreate the service after it is killed and call
		// onStartCommand again, which restarts the reader.
		return START_STICKY;
	}


}
