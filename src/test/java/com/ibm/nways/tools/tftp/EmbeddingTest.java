/*
 * Job 6: a caller builds the server with the public constructor and setters, runs it on its own
 * thread and stops it with destroy().
 */
package com.ibm.nways.tools.tftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EmbeddingTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void embeddedServerServesUntilDestroyed() throws Exception {
		TftpServerTest.write(new File(tmp.getRoot(), "a.txt"), "embedded".getBytes());
		StringWriter log = new StringWriter();
		TftpServer.setLog(new PrintWriter(log));
		InetAddress addr = InetAddress.getByName("127.0.0.4");
		TftpServer server = new TftpServer(addr);
		server.setOutboundDirectory(tmp.getRoot());
		server.setTimeout(500);
		Thread thread = new Thread(server);
		thread.start();
		assertEquals("embedded", new String(new TftpClient("127.0.0.4").download("a.txt")));
		server.destroy();
		thread.join(10000);
		assertTrue(log.toString().contains("Read filename=a.txt"));
		new DatagramSocket(69, addr).close(); // port 69 is free again
	}
}
