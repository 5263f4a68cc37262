/*
 * Jobs 1 to 5 against one server that ServerFrom starts from a TftpSvr.cfg and flags, running on
 * 127.0.0.2 with a 300 ms timeout and tracing on, and the start-up refusals.
 */
package com.ibm.nways.tools.tftp;

import static com.ibm.nways.tools.tftp.TftpServer.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TftpServerTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static File dir, out, in, logFile;
	static TftpServer server;
	static Thread thread;

	@BeforeClass
	public static void start() throws IOException {
		dir = tmp.getRoot().getCanonicalFile();
		out = new File(dir, "out");
		in = new File(dir, "in");
		out.mkdir();
		in.mkdir();
		logFile = new File(dir, "tftp.log");
		write(logFile, "old line\n".getBytes());
		server = startWith("outboundDirectory=" + in + "\ninboundDirectory=" + in + "\ntimeout=300\nmaxRetries=many\n"
				+ "traceLevel=1\nappendToLog=false\ncreateDirectories=true\n",
				"-out", out.getPath(), "-addr", "127.0.0.2", "-log", logFile.getPath());
		thread = new Thread(server);
		thread.start();
	}

	@AfterClass
	public static void stop() throws InterruptedException {
		server.destroy();
		thread.join(10000);
	}

	@Test
	public void startTakesDefaultsThenConfigFileThenFlags() throws IOException {
		assertEquals(out, server.getOutboundDirectory());
		assertEquals(in, server.getInboundDirectory());
		assertEquals(300, server.getTimeout());
		assertEquals(1, server.getTraceLevel());
		assertTrue(server.getCreateDirectories());
		assertFalse(server.getOverwrite());
		assertEquals(3, server.getMaxRetries());
		assertTrue(log().contains("Illegal maxRetries property 'many'"));
	}

	// Each case that gets as far as binding port 69 has an address of its own, since a refused
	// server keeps its socket.
	@Test
	public void startRefusesBadArgumentsAndSettings() throws IOException {
		File file = new File(dir, "plain.txt");
		write(file, new byte[0]);
		String dirs = "logFile=\ninboundDirectory=" + dir + "\noutboundDirectory=" + dir + "\n";
		TftpServer accepted = startWith(dirs, "-addr", "127.0.0.10");
		assertNotNull(accepted);
		accepted.svrSocket.close();
		assertNull(startWith(dirs, "-addr", "127.0.0.10", "-bogus"));
		assertNull(startWith(dirs, "-addr", "127.0.0.10", "-log", new File(file, "x.log").getPath()));
		assertNull(startWith(dirs + "colour=blue\n", "-addr", "127.0.0.11"));
		assertNull(startWith(dirs, "-addr", "127.0.0.12", "-in", file.getPath()));
		assertNull(startWith(dirs + "overwrite=yes\n", "-addr", "127.0.0.13"));
		assertNull(startWith(dirs + "createDirectories=yes\n", "-addr", "127.0.0.14"));
	}

	// ServerFrom with these lines in TftpSvr.cfg, in the working directory
	private static TftpServer startWith(String settings, String... args) throws IOException {
		File cfg = new File(PropFilename);
		write(cfg, settings.getBytes());
		try {
			return ServerFrom(args);
		} finally {
			cfg.delete();
		}
	}

	@Test
	public void downloadsFilesOfSeveralBlocksAndExactMultiplesOf512() throws IOException {
		byte[] several = bytes(1300), exact = bytes(1024);
		write(new File(out, "several.bin"), several);
		write(new File(out, "exact.bin"), exact);
		assertArrayEquals(several, client().download("several.bin"));
		// the helper only returns after a DATA block shorter than 516 bytes: here an empty one
		assertArrayEquals(exact, client().download("exact.bin"));
	}

	@Test
	public void downloadResendsUnacknowledgedBlockAndDropsSecondRequest() throws IOException {
		write(new File(out, "late.txt"), "late".getBytes());
		TftpClient client = client();
		client.request(OP_RRQ, "late.txt");
		client.expect(OP_DATA, 1);
		int transferPort = client.peerPort;
		client.request(OP_RRQ, "late.txt");
		client.expect(OP_DATA, 1);
		assertEquals("resent by the running transfer, not a second one", transferPort, client.peerPort);
		client.ack(1);
	}

	@Test
	public void downloadRefusals() throws IOException {
		assertRefused(OP_RRQ, "missing.txt", ERR_FILE_NOT_FOUND);
		assertRefused(OP_RRQ, "caf\u00e9.txt", ERR_FILE_NOT_FOUND); // the error names the file
		assertRefused(OP_RRQ, "../in/x.txt", ERR_ACCESS_VIOLATION);
		write(new File(dir, "secret.txt"), "secret".getBytes());
		Files.createSymbolicLink(new File(out, "link.txt").toPath(), new File(dir, "secret.txt").toPath());
		assertRefused(OP_RRQ, "link.txt", ERR_ACCESS_VIOLATION);
		server.setOutboundDirectory(null);
		try {
			assertRefused(OP_RRQ, "missing.txt", ERR_ACCESS_VIOLATION);
		} finally {
			server.setOutboundDirectory(out);
		}
	}

	// A ReadTransfer of its own, reporting its outcome to a server on 127.0.0.3
	@Test
	public void downloadSendsFullBlocksFromShortReadsAndFailsWhenNoAckComes() throws Exception {
		final Vector outcomes = new Vector();
		TftpServer recorder = new TftpServer(InetAddress.getByName("127.0.0.3")) {
			void connectionFinished(Object handle, boolean success) {
				outcomes.add(Boolean.valueOf(success));
			}
		};
		recorder.setTimeout(200);
		recorder.setMaxRetries(1);
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		TftpClient client = new TftpClient("127.0.0.1");
		// a stream that hands over at most 100 bytes a call, as a pipe may
		InputStream shortReads = new ByteArrayInputStream(bytes(600)) {
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, 100));
			}
		};
		try {
			Thread transfer = new Thread(new ReadTransfer(recorder, "full", new DatagramSocket(0, loopback), "octet",
					shortReads, loopback, client.socket.getLocalPort()));
			transfer.start();
			assertEquals(516, client.expect(OP_DATA, 1).length);
			client.ack(1);
			assertEquals(92, client.expect(OP_DATA, 2).length);
			client.ack(2);
			transfer.join(5000);
			new ReadTransfer(recorder, "unacknowledged", new DatagramSocket(0, loopback), "octet",
					new ByteArrayInputStream(bytes(10)), loopback, client.socket.getLocalPort()).run();
		} finally {
			recorder.svrSocket.close();
		}
		assertEquals(Arrays.asList(Boolean.TRUE, Boolean.FALSE), outcomes);
	}

	@Test
	public void uploadsIntoSubdirectory() throws Exception {
		byte[] content = bytes(700);
		client().upload("sub/up.bin", content);
		awaitTransfersFinished(); // a transfer that failed after all would delete the file
		assertArrayEquals(content, Files.readAllBytes(new File(in, "sub/up.bin").toPath()));
	}

	@Test
	public void overwriteAndCreateDirectoriesDecide() throws IOException {
		File existing = new File(in, "existing.txt");
		write(existing, "old".getBytes());
		assertRefused(OP_WRQ, "existing.txt", ERR_FILE_ALREADY_EXISTS);
		assertArrayEquals("old".getBytes(), Files.readAllBytes(existing.toPath()));
		server.setOverwrite(true);
		try {
			client().upload("existing.txt", "new".getBytes());
		} finally {
			server.setOverwrite(false);
		}
		assertArrayEquals("new".getBytes(), Files.readAllBytes(existing.toPath()));
		server.setCreateDirectories(false);
		try {
			// the file cannot be opened without its directory
			assertRefused(OP_WRQ, "nodir/x.txt", ERR_ACCESS_VIOLATION);
		} finally {
			server.setCreateDirectories(true);
		}
	}

	@Test
	public void uploadRefusals() throws IOException {
		assertRefused(OP_WRQ, "../out/x.txt", ERR_ACCESS_VIOLATION);
		Files.createSymbolicLink(new File(in, "away").toPath(), dir.toPath());
		assertRefused(OP_WRQ, "away/x.txt", ERR_ACCESS_VIOLATION);
		server.setInboundDirectory(null);
		try {
			assertRefused(OP_WRQ, "x.txt", ERR_ACCESS_VIOLATION);
		} finally {
			server.setInboundDirectory(in);
		}
	}

	@Test
	public void uploadWritesRepeatedBlockOnceAndRefusesBlockOutOfSequence() throws Exception {
		byte[] content = bytes(600);
		TftpClient client = client();
		client.request(OP_WRQ, "repeat.bin");
		client.expect(OP_ACK, 0);
		client.send(OP_DATA, 1, content, 0, 512);
		client.expect(OP_ACK, 1);
		client.send(OP_DATA, 1, content, 0, 512);
		client.expect(OP_ACK, 1);
		client.send(OP_DATA, 2, content, 512, 88);
		client.expect(OP_ACK, 2);
		assertArrayEquals(content, Files.readAllBytes(new File(in, "repeat.bin").toPath()));

		File partial = new File(in, "skip.bin");
		client = client();
		client.request(OP_WRQ, "skip.bin");
		client.expect(OP_ACK, 0);
		client.send(OP_DATA, 1, content, 0, 512);
		client.expect(OP_ACK, 1);
		client.send(OP_DATA, 3, content, 0, 512);
		client.expect(OP_ERROR, ERR_ILLEGAL_TFTP_OPERATION);
		assertDeleted(partial);
	}

	@Test
	public void errorFromClientEndsTransfer() throws Exception {
		write(new File(out, "long.bin"), bytes(1300));
		TftpClient reader = client();
		reader.request(OP_RRQ, "long.bin");
		reader.expect(OP_DATA, 1);
		reader.error(ERR_NOT_DEFINED, "stop");
		reader.socket.setSoTimeout(1000);
		try {
			reader.receive();
			fail("the download went on after an ERROR");
		} catch (SocketTimeoutException expected) {
		}

		File partial = new File(in, "abandoned.bin");
		TftpClient writer = client();
		writer.request(OP_WRQ, "abandoned.bin");
		writer.expect(OP_ACK, 0);
		writer.send(OP_DATA, 1, bytes(512), 0, 512);
		writer.expect(OP_ACK, 1);
		writer.error(ERR_NOT_DEFINED, "stop");
		assertDeleted(partial);
	}

	@Test
	public void otherPacketsOnPort69AreLoggedOrDropped() throws IOException {
		TftpClient client = client();
		client.error(ERR_FILE_NOT_FOUND, "bye");
		client.error(0x8001, "odd");
		client.send(9, 0, "xyz\0".getBytes(), 0, 4);
		client.ack(0); // four bytes
		client.request(OP_RRQ, "missing.txt");
		// the first reply is to the request: none of the packets before it was answered
		client.expect(OP_ERROR, ERR_FILE_NOT_FOUND);
		String log = log();
		assertTrue(log.contains("received error: file not found: bye"));
		assertTrue(log.contains("received error: Unknown error code (32769): odd"));
		assertTrue(log.contains("Unexpected opcode: 9"));
		assertFalse(log.contains("Dumping buffer: length=4"));
	}

	@Test
	public void traceGoesToLogFileAndStdout() throws IOException {
		write(new File(out, "trace.bin"), bytes(600));
		ByteArrayOutputStream stdout = new ByteArrayOutputStream();
		PrintStream saved = System.out;
		System.setOut(new PrintStream(stdout, true));
		try {
			client().download("trace.bin");
		} finally {
			System.setOut(saved);
		}
		String log = log();
		assertTrue(log.contains("Dumping buffer: length=18"));
		assertTrue(log.contains("00000000 : 000174726163652e  62696e006f637465  |..trace.bin.octe|"));
		assertTrue(log.contains("sending block 2"));
		assertTrue(log.contains("received ack for block 1"));
		assertFalse("appendToLog=false starts a new log", log.contains("old line"));
		assertTrue(stdout.toString().contains("sending block 2"));
	}

	private static TftpClient client() throws IOException {
		return new TftpClient("127.0.0.2");
	}

	private static void assertRefused(int opcode, String filename, int errorCode) throws IOException {
		TftpClient client = client();
		client.request(opcode, filename);
		client.expect(OP_ERROR, errorCode);
	}

	private static void awaitTransfersFinished() throws InterruptedException {
		for (int i = 0; i < 30 && !server.activeConnections.isEmpty(); i++)
			Thread.sleep(100);
	}

	private static void assertDeleted(File partial) throws InterruptedException {
		awaitTransfersFinished();
		assertFalse(partial + " left on disk", partial.exists());
	}

	static byte[] bytes(int length) {
		byte[] content = new byte[length];
		new Random(length).nextBytes(content);
		return content;
	}

	static void write(File file, byte[] content) throws IOException {
		Files.write(file.toPath(), content);
	}

	private static String log() throws IOException {
		return new String(Files.readAllBytes(logFile.toPath()));
	}
}
