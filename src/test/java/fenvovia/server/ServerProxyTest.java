/*
 * Drives the server proxy directly with the JDK WebSocket client against the echo backend. The
 * tests check that binary data is echoed back, that fragmented messages are rejoined, that unknown
 * paths and a POST are refused, that unhandled frames close the connection, and that pings get
 * pongs.
 */
package fenvovia.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.net.http.WebSocketHandshakeException;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import fenvovia.TestBackend;
import fenvovia.common.FenvoviaEnv;

public class ServerProxyTest {

	private static int port;

	@BeforeClass
	public static void start() throws Exception {
		TestBackend.start();
		// Starts the server proxy on a free port; every test uses the returned port.
		port = FenvoviaEnv.getInstance().getServerProxy(0).run();
	}

	/**
	 * Fails with ExecutionException if the handshake is refused.
	 */
	private static WebSocket open(String path, WebSocket.Listener listener) throws Exception {
		return HttpClient.newHttpClient().newWebSocketBuilder()
				.buildAsync(URI.create("ws://127.0.0.1:" + port + path), listener).get(5, TimeUnit.SECONDS);
	}

	private static ByteBuffer bytes(String s) {
		return ByteBuffer.wrap(s.getBytes());
	}

	@Test
	public void relaysBinaryFramesBothWays() throws Exception {
		TestBackend.Frames frames = new TestBackend.Frames();
		WebSocket ws = open("/echo", frames);
		// Each send waits for completion, and the listener must then report the echoed bytes
		// within 5 s.
		ws.sendBinary(bytes("uno"), true).get(5, TimeUnit.SECONDS);
		assertEquals("binary:uno", frames.next(5));
		ws.sendBinary(bytes("due"), true).get(5, TimeUnit.SECONDS);
		assertEquals("binary:due", frames.next(5));
		// messaggio frammentato: binary non finale, poi continuation
		ws.sendBinary(bytes("tre"), false).get(5, TimeUnit.SECONDS);
		ws.sendBinary(bytes("quattro"), true).get(5, TimeUnit.SECONDS);
		String echoed = frames.next(5);
		// The echo backend may return the fragments as one chunk or two, so a split reply is
		// joined before comparing.
		if ("binary:tre".equals(echoed)) echoed += String.valueOf(frames.next(5)).replaceFirst("^binary:", "");
		assertEquals("binary:trequattro", echoed);
	}

	@Test
	public void refusesUnknownUriAndOtherMethods() throws Exception {
		try {
			open("/nowhere", new TestBackend.Frames());
			throw new AssertionError("handshake accettato");
		} catch (ExecutionException ex) {
			// The refused handshake surfaces as a WebSocketHandshakeException that carries the 404
			// response.
			assertEquals(404, ((WebSocketHandshakeException) ex.getCause()).getResponse().statusCode());
		}
		HttpResponse<String> post = HttpClient.newHttpClient().send(
				HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/echo"))
						.POST(HttpRequest.BodyPublishers.ofString("x")).timeout(java.time.Duration.ofSeconds(5)).build(),
				HttpResponse.BodyHandlers.ofString());
		// A plain POST to a mapped path gets 403.
		assertEquals(403, post.statusCode());
	}

	@Test
	public void unhandledFramesCloseTheConnection() throws Exception {
		TestBackend.Frames text = new TestBackend.Frames();
		// A text frame and an unsolicited pong each close their own connection; both are sent
		// before either result is awaited.
		open("/echo", text).sendText("testo", true).get(5, TimeUnit.SECONDS);
		TestBackend.Frames pong = new TestBackend.Frames();
		open("/echo", pong).sendPong(bytes("pong")).get(5, TimeUnit.SECONDS);
		for (TestBackend.Frames frames : new TestBackend.Frames[] { text, pong }) {
			String event = frames.next(5);
			// Frames does not record text messages, so the first event seen is the close or the
			// error.
			assertTrue(String.valueOf(event), "close".equals(event) || "error".equals(event));
		}
	}

	@Test
	public void pingGetsPongAndRelayGoesOn() throws Exception {
		TestBackend.Frames frames = new TestBackend.Frames();
		WebSocket ws = open("/echo", frames);
		ws.sendPing(bytes("ping")).get(5, TimeUnit.SECONDS);
		// The pong carries the ping's payload, and a binary frame sent afterwards is still echoed.
		assertEquals("pong:ping", frames.next(5));
		ws.sendBinary(bytes("dopo"), true).get(5, TimeUnit.SECONDS);
		assertEquals("binary:dopo", frames.next(5));
	}
}
