package com.velrelin.logs;

import android.content.Context;
import android.util.Log;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * Writes the app's log lines to Android's log, sends chosen texts to the app's log server and
 * reports uncaught exceptions there. The server's address is the system property
 * "velrelin.logUrl".
 */
public class Logger {

	private static final String TAG = "Velrelin";
	/**
	 * Milliseconds. It bounds only the connect, so a slow answer can still hold the thread.
	 */
	private static final int WAITING_TIME = 5000;

	public enum LogLevel {
		INFO(Log.INFO);

		private final int priority;

		LogLevel(int priority) {
			this.priority = priority;
		}
	}

	public static void log(LogLevel level, String message) {
		Log.println(level.priority, TAG, message);
	}

	/** Logs every uncaught exception, sends it to the log server, then hands it on to the handler that was in place. */
	public static void registerUncaughtExceptionHandler(final Context context) {
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		// A second call keeps the first reporter. Without this check, each crash would be reported
		// twice.
		if (previous instanceof ExceptionReporter) {
			return;
		}
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionReporter(context, previous));
	}

	/** Posts the text to the log server on a thread of its own. */
	public static void sendSpecificMessageToServer(Context context, final String message) {
		// Runs on a new thread so a caller on the main thread does no network I/O, which Android
		// refuses there.
		new Thread() {
			public void run() {
				try {
					// Falls back to the built-in address when the property is unset.
					HttpPost httppost = new HttpPost(System.getProperty("velrelin.logUrl", "https://Log.provider.example/Shared/Log"));
					httppost.setEntity(new StringEntity(message, HTTP.UTF_8));
					HttpParams httpParams = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(httpParams, WAITING_TIME);
					// Consuming the entity releases the connection.
					EntityUtils.consume(new DefaultHttpClient(httpParams).execute(httppost).getEntity());
				} catch (Exception e) {
					// A failed send is only logged and never retried.
					log(LogLevel.INFO, "Could not send to the log server: " + e);
				}
			}
		}.start();
	}

	private static class ExceptionReporter implements Thread.UncaughtExceptionHandler {

		private final Context context;
		private final Thread.UncaughtExceptionHandler previous;

		ExceptionReporter(Context context, Thread.UncaughtExceptionHandler previous) {
			this.context = context;
			this.previous = previous;
		}

		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			String report = "Uncaught exception in " + thread.getName() + ": " + Log.getStackTraceString(ex);
			log(LogLevel.INFO, report);
			// If the handler handed on to ends the process, this post, on its own thread, may not
			// get out.
			sendSpecificMessageToServer(context, report);
			// Null when no default handler was set. The exception then stops here, logged and
			// sent.
			if (previous != null) {
				previous.uncaughtException(thread, ex);
			}
		}
	}
}
