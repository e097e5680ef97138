/*
 * Test support shared by the proxy tests. start runs a loopback echo server on a free port, writes
 * an endpoints file that maps /echo to it, and points the system property Fenvovia.EndPointsFile
 * at that file. Frames is a WebSocket listener that turns received messages into strings in a
 * queue, which tests poll with a timeout.
 */
package fenvovia;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Per i test: un backend TCP di echo su 127.0.0.1, il file endpoints che vi mappa /echo, e un
 * listener WebSocket che registra cio' che arriva.
 */
public class TestBackend {

	/** Avvia il backend di echo su una porta libera e scrive il file endpoints (Fenvovia.EndPointsFile). */
	public static void start() throws Exception {
		// Port 0 lets the system choose the port; the backlog is 50 and the socket is bound to
		// loopback only.
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(() -> {
			try {
				while (true) {
					Socket s = server.accept();
					Thread echo = new Thread(() -> {
						try (s; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
							// Copies every byte back until the client closes its output, and
							// try-with-resources then closes the socket.
							in.transferTo(out);
						} catch (Exception e) { }
					});
					// Daemon threads let the JVM exit without stopping the server.
					echo.setDaemon(true);
					echo.start();
				}
			} catch (Exception e) { }
		});
		accept.setDaemon(true);
		accept.start();
		File endpoints = File.createTempFile("endpoints", ".xml");
		endpoints.deleteOnExit();
		Files.writeString(endpoints.toPath(), "<map><entry><string>/echo</string><fenvovia.common.Backend>"
				+ "<host>127.0.0.1</host><port>" + server.getLocalPort() + "</port></fenvovia.common.Backend></entry></map>");
		// Each call starts a new echo server and repoints the property at a new file.
		System.setProperty("Fenvovia.EndPointsFile", endpoints.getPath());
	}

	/** Registra i frame ricevuti come "binary:...", "pong:...", "close" o "error". */
	public static class Frames implements WebSocket.Listener {
		private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

		private static String text(ByteBuffer data) {
			return StandardCharsets.UTF_8.decode(data).toString();
		}

		@Override
		public CompletionStage<?> onBinary(WebSocket ws, ByteBuffer data, boolean last) {
			events.add("binary:" + text(data));
			// The JDK WebSocket delivers a message only after request is called, so asking for one
			// more keeps reception going.
			ws.request(1);
			return null;
		}

		@Override
		public CompletionStage<?> onPong(WebSocket ws, ByteBuffer message) {
			events.add("pong:" + text(message));
			ws.request(1);
			return null;
		}

		@Override
		public CompletionStage<?> onClose(WebSocket ws, int statusCode, String reason) {
			// No request follows a close, because nothing more is expected.
			events.add("close");
			return null;
		}

		@Override
		public void onError(WebSocket ws, Throwable error) {
			events.add("error");
		}

		/**
		 * Returns null if nothing arrives within the given number of seconds.
		 */
		public String next(int seconds) throws InterruptedException {
			return events.poll(seconds, TimeUnit.SECONDS);
		}
	}
}
