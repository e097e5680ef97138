/*
 * Checks how FenvoviaEnv builds CONFIGURAZIONE from three sources: a properties file named by
 * Fenvovia.config, Fenvovia.* system properties, and defaults.
 */
package fenvovia.common;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

public class FenvoviaEnvTest {

	@BeforeClass
	public static void config() throws Exception {
		File file = File.createTempFile("fenvovia", ".properties");
		file.deleteOnExit();
		Files.writeString(file.toPath(), "log4j.rootLogger=INFO, console\n"
				+ "log4j.appender.console=org.apache.log4j.ConsoleAppender\n"
				+ "log4j.appender.console.layout=org.apache.log4j.PatternLayout\n"
				+ "IdleTimeOut=7\nPingHandled=TRUE\nSyslogServer=\n");
		System.setProperty("Fenvovia.config", file.getPath());
		// IdleTimeOut is set both in the file (7) and here (9), and the test expects 7, so the
		// file wins. ConnTimeOut exists only here, so its value of 3 comes from the property.
		System.setProperty("Fenvovia.IdleTimeOut", "9");
		System.setProperty("Fenvovia.ConnTimeOut", "3");
	}

	@Test
	public void fileWinsThenSystemPropertyThenDefault() {
		java.util.Map<FenvoviaConf, Object> conf = FenvoviaEnv.getInstance().CONFIGURAZIONE;
		assertEquals(Integer.valueOf(7), conf.get(FenvoviaConf.IDLETIMEOUT));
		assertEquals(Boolean.TRUE, conf.get(FenvoviaConf.PINGHANDLED));
		// An empty value in the file gives an empty string, not the default.
		assertEquals("", conf.get(FenvoviaConf.SYSLOGSERVER));
		assertEquals(Integer.valueOf(3), conf.get(FenvoviaConf.CONNTIMEOUT));
		// Keys set nowhere fall back to their defaults, such as 8090 for the listen port and 21
		// for the syslog facility.
		assertEquals(Integer.valueOf(8090), conf.get(FenvoviaConf.LISTENPORT));
		assertEquals(Integer.valueOf(21), conf.get(FenvoviaConf.SYSLOGFACILITY));
		assertEquals(Runtime.getRuntime().availableProcessors() * 2, conf.get(FenvoviaConf.MAXCTHREADS));
		assertEquals("etc/endpoints.xml", conf.get(FenvoviaConf.ENDPOINTSFILE));
		// The log4j lines in the same file set the root logger to INFO.
		assertEquals(org.apache.log4j.Level.INFO, FenvoviaEnv.logger.getLevel());
	}
}
