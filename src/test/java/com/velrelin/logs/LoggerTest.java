/*
 * Checks that Logger's uncaught-exception handler writes the stack trace to the Android log, posts
 * it to the local ProviderServer's log path, and still passes the same exception to the handler
 * that was installed before it.
 */
package com.velrelin.logs;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.velrelin.Host;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.ProviderServer;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

	@Test
	public void uncaughtExceptionIsLoggedSentAndHandedOn() throws Exception {
		ProviderServer server = new ProviderServer(0);
		server.pointAppHere();
		Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
		AtomicReference<Throwable> handedOn = new AtomicReference<Throwable>();
		try {
			// The recording handler goes in first, so registerUncaughtExceptionHandler keeps it as
			// the previous handler.
			Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn.set(ex));
			Logger.registerUncaughtExceptionHandler(RuntimeEnvironment.getApplication());
			RuntimeException crash = new IllegalStateException("crash for the test");
			// Calling the handler directly, instead of crashing a thread, keeps the test thread
			// alive.
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

			assertSame(crash, handedOn.get());
			assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("IllegalStateException: crash for the test")));
			// The post runs on a thread of its own, so the server log is polled.
			assertTrue(Host.waitFor(() -> server.log().stream().anyMatch(line -> line.contains("crash for the test"))));
		} finally {
			// Restored so later tests do not run under the reporter.
			Thread.setDefaultUncaughtExceptionHandler(original);
			server.stop();
		}
	}
}
