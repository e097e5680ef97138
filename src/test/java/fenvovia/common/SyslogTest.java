/*
 * Checks that log lines reach a UDP syslog server named by Fenvovia.SyslogServer.
 */
package fenvovia.common;

import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class SyslogTest {

	@Test
	public void infoLineReachesSyslogServer() throws Exception {
		try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			socket.setSoTimeout(5000);
			System.setProperty("Fenvovia.SyslogServer", "127.0.0.1:" + socket.getLocalPort());
			System.setProperty("Fenvovia.SyslogFacility", "21");
			// getInstance is called only after both properties have been set.
			FenvoviaEnv.getInstance();
			FenvoviaEnv.logger.info("messaggio di prova");
			DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
			socket.receive(packet);
			String line = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
			// Facility 21 with INFO severity 6 gives priority 21 * 8 + 6 = 174, hence the <174>
			// prefix.
			assertTrue(line, line.startsWith("<174>"));
			assertTrue(line, line.contains("fenvovia: INFO - messaggio di prova"));
		}
	}
}
