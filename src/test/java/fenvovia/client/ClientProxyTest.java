/*
 * End-to-end tests of the client proxy, in which a local socket talks through a client proxy, a
 * WebSocket and the server proxy to the echo backend.
 */
package fenvovia.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.net.Socket;
import java.net.URI;

import org.junit.BeforeClass;
import org.junit.Test;

import fenvovia.TestBackend;
import fenvovia.common.FenvoviaEnv;

public class ClientProxyTest {

	private static int serverPort;

	@BeforeClass
	public static void start() throws Exception {
		TestBackend.start();
		serverPort = FenvoviaEnv.getInstance().getServerProxy(0).run();
	}

	private static Socket connect(String path) throws Exception {
		// Every call starts another client proxy on a free port, aimed at the server proxy and the
		// given path. The 5 s read timeout makes a stuck read fail instead of hanging.
		int port = FenvoviaEnv.getInstance().getClientProxy(0, new URI("ws://127.0.0.1:" + serverPort + path)).run();
		Socket socket = new Socket("127.0.0.1", port);
		socket.setSoTimeout(5000);
		return socket;
	}

	@Test
	public void carriesTcpThroughTheTunnel() throws Exception {
		try (Socket socket = connect("/echo")) {
			for (String message : new String[] { "uno", "due" }) {
				socket.getOutputStream().write(message.getBytes());
				// The echo comes back through both proxies, and readNBytes waits for all 3 bytes
				// even if they arrive split.
				assertArrayEquals(message.getBytes(), socket.getInputStream().readNBytes(message.length()));
			}
		}
	}

	@Test
	public void unmappedUriClosesTheLocalConnection() throws Exception {
		try (Socket socket = connect("/nowhere")) {
			InputStream in = socket.getInputStream();
			// The server proxy refuses /nowhere, so the handshake fails and the client proxy
			// closes the socket, and read sees end of stream.
			assertEquals(-1, in.read());
		}
	}

	@Test
	public void refusesNonWsUri() {
		try {
			// The http scheme is rejected in the constructor, through Utils.normalizeUri.
			FenvoviaEnv.getInstance().getClientProxy(0, new URI("http://127.0.0.1:" + serverPort + "/echo"));
			fail("uri http accettato");
		} catch (Exception expected) {
		}
	}
}
