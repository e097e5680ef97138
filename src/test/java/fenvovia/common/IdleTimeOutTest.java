/*
 * Checks that an open tunnel with no traffic is closed once the idle time has passed.
 */
package fenvovia.common;

import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import fenvovia.TestBackend;

public class IdleTimeOutTest {

	@Test
	public void idleTunnelIsClosed() throws Exception {
		// The one-second idle time is set before the server proxy starts, so the close falls well
		// inside the 5 s wait.
		System.setProperty("Fenvovia.IdleTimeOut", "1");
		TestBackend.start();
		int port = FenvoviaEnv.getInstance().getServerProxy(0).run();
		TestBackend.Frames frames = new TestBackend.Frames();
		HttpClient.newHttpClient().newWebSocketBuilder()
				.buildAsync(URI.create("ws://127.0.0.1:" + port + "/echo"), frames).get(5, TimeUnit.SECONDS);
		String event = frames.next(5);
		// Either a close frame or a broken connection counts as the tunnel being closed.
		assertTrue(String.valueOf(event), "close".equals(event) || "error".equals(event));
	}
}
