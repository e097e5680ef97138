/*
 * Starts a dnsmasq process on a free UDP port with fixed SRV and A records, points JNDI DNS
 * lookups at it through java.naming.provider.url, and checks what DnsLookup returns for each
 * record type.
 */
package fenvovia.common;

import static org.junit.Assert.assertEquals;

import java.net.DatagramSocket;
import java.util.Arrays;
import java.util.Comparator;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** DnsLookup contro un dnsmasq locale (pacchetto dnsmasq-base) che il test avvia e ferma. */
public class DnsLookupTest {

	private static Process dnsmasq;

	@BeforeClass
	public static void startDnsmasq() throws Exception {
		int port;
		// The port is taken from a socket that is then closed, so the port is free just before
		// dnsmasq starts.
		try (DatagramSocket free = new DatagramSocket(0)) { port = free.getLocalPort(); }
		// -k keeps dnsmasq in the foreground so that destroy stops it, and no config file, pid
		// file, upstream servers or hosts file are used. The two SRV records for the same name
		// point to ports 8080 and 8081.
		dnsmasq = new ProcessBuilder("dnsmasq", "-k", "-C", "/dev/null", "--pid-file=", "--no-resolv", "--no-hosts",
				"--listen-address=127.0.0.1", "--bind-interfaces", "--port=" + port,
				"--srv-host=_http._tcp.test.example,uno.test.example,8080,10,5",
				"--srv-host=_http._tcp.test.example,due.test.example,8081,20,5",
				"--host-record=host.test.example,127.0.0.9").inheritIO().start();
		System.setProperty("java.naming.provider.url", "dns://127.0.0.1:" + port);
		// Retries the A lookup every 100 ms until dnsmasq answers; after 51 failed tries the last
		// error is rethrown.
		for (int i = 0; ; i++) {
			try { DnsLookup.getInstance().lookup("host.test.example", DnsLookup.DnsRecord.A); break; }
			catch (Exception notYet) { if (i == 50) throw notYet; Thread.sleep(100); }
		}
	}

	@AfterClass
	public static void stopDnsmasq() throws Exception {
		dnsmasq.destroy();
		dnsmasq.waitFor();
	}

	@Test
	public void srvGivesTargetsAndPorts() throws Exception {
		DnsLookup.DnsEntry[] entries = DnsLookup.getInstance().lookup("_http._tcp.test.example", DnsLookup.DnsRecord.SRV);
		// SRV answers have no fixed order, so the entries are sorted by port before checking.
		Arrays.sort(entries, Comparator.comparingInt(e -> e.porta));
		assertEquals(2, entries.length);
		// Targets come back fully qualified, with a trailing dot.
		assertEquals("uno.test.example.", entries[0].hostname);
		assertEquals(8080, entries[0].porta);
		assertEquals("due.test.example.", entries[1].hostname);
		assertEquals(8081, entries[1].porta);
	}

	@Test
	public void aGivesAddressWithoutPort() throws Exception {
		DnsLookup.DnsEntry[] entries = DnsLookup.getInstance().lookup("host.test.example", DnsLookup.DnsRecord.A);
		assertEquals(1, entries.length);
		assertEquals("127.0.0.9", entries[0].hostname);
		// A records carry no port, so porta is -1.
		assertEquals(-1, entries[0].porta);
	}
}
