/*
 * Runs a TFTP server in which one thread receives read and write requests on UDP port 69. It
 * checks each request against the outbound or inbound directory. It then hands the opened file
 * stream to a ReadTransfer or WriteTransfer running on its own thread with a newly bound socket.
 * The activeConnections table, keyed by the client's address and port, is shared between the
 * receive loop and connectionFinished, and every access to it is synchronized on the table.
 * connectionFinished removes a finished entry and deletes the file of a failed upload. ServerFrom
 * merges defaults, a properties file and command-line flags into a configured instance before
 * run() is called.
 */
package com.ibm.nways.tools.tftp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Random;

public class TftpServer implements Runnable {


	/**
	 * Value stored in activeConnections for each client; writeFile is set only for uploads, so
	 * that connectionFinished can delete the partly written file after a failed write.
	 */
	class Connection {
	   public Transfer transfer;
	   public File writeFile;
	}

	/**
	 * Key identifying one client transfer by its raw IP address bytes and UDP port. hashCode uses
	 * only the port, so clients on the same port share a bucket and are told apart by equals,
	 * which compares port, address length and every address byte.
	 */
	class ConnHandle {

	  private byte[] addr;
	  private int port;

	  public ConnHandle(InetAddress addr, int port) {
	    // Keeps the address bytes rather than the InetAddress, so equality is by content: 4 bytes
	    // for IPv4, 16 for IPv6.
	    this.addr = addr.getAddress();
	    this.port = port;
	  }

	  public int hashCode() {
	    return port;
	  }

	  public boolean equals(Object obj) {
	    if (obj instanceof ConnHandle) {
	      ConnHandle h = (ConnHandle)obj;
	      if (h.port != port) return false;
	      if (h.addr.length != addr.length) return false;
	      for (int i = addr.length-1; i >= 0; i--) {
		if (addr[i] != h.addr[i]) return false;
	      }
	      return true;
	    }
	    return false;
	  }
	}


	final static String Version = "TFTP Server Version 1.13";

	/**
	 * Maps ConnHandle to Connection for every transfer in progress; the request handlers and
	 * connectionFinished only touch it inside synchronized (activeConnections).
	 */
	Hashtable activeConnections = new Hashtable();
	/**
	 * Source of candidate port numbers for getRandomSocket.
	 */
	Random random;

	DatagramSocket svrSocket;
	/**
	 * Polled by the run loop; destroy() clears it, and the loop sees the change once the current
	 * receive returns or times out.
	 */
	boolean isEnabled = true;
	/**
	 * Size of the request buffer: 4 header bytes plus 512 data bytes; a longer datagram is cut to
	 * this size by receive.
	 */
	int maxPacketSize = 516;
	/**
	 * A null directory means every request of that kind is refused with ERR_ACCESS_VIOLATION.
	 */
	File inboundDir, outboundDir;
	int maxRetries = 3;
	/**
	 * The server socket's own receive timeout in run() is a fixed 3000 ms and does not use this
	 * field.
	 */
	int timeout = 3000;
	/**
	 * Any value above zero makes run() hex-dump the first 48 bytes of each request.
	 */
	int traceLevel = 0;
	/**
	 * When false, a write request naming an existing file is answered with
	 * ERR_FILE_ALREADY_EXISTS.
	 */
	boolean overwrite = false;
	/**
	 * When true, missing parent directories of an uploaded file are created with mkdirs.
	 */
	boolean createDirectories = false;

	/**
	 * Shared by all instances because it is static; log() writes to it, when set, and always to
	 * stdout.
	 */
	static PrintWriter logWriter = null;



	// **********
	// TFTP Opcodes
	// **********
	final static int OP_RRQ		= 1;
	final static int OP_WRQ		= 2;
	final static int OP_DATA	= 3;
	final static int OP_ACK		= 4;
	final static int OP_ERROR	= 5;

	// **********
	// TFTP Error codes
	// **********
	final static int ERR_NOT_DEFINED				= 0;
	final static int ERR_FILE_NOT_FOUND				= 1;
	final static int ERR_ACCESS_VIOLATION			= 2;
	final static int ERR_DISK_FULL					= 3;
	final static int ERR_ILLEGAL_TFTP_OPERATION		= 4;
	final static int ERR_UNKNOWN_TRANSFER_ID		= 5;
	final static int ERR_FILE_ALREADY_EXISTS		= 6;
	final static int ERR_NO_SUCH_USER				= 7;


	/**
	 * Indexed by error code in errorPktToString; the array position must equal the ERR_ code, and
	 * codes at or past its length get an "Unknown error code" label.
	 */
	final static String[] errCodeStrings = {
		/*  0 */	"not defined",
		/*  1 */	"file not found",
		/*  2 */	"access violation",
		/*  3 */	"disk full",
		/*  4 */	"illegal TFTP operation",
		/*  5 */	"unknown transfer id",
		/*  6 */	"file already exists",
		/*  7 */	"no such user"
	};


	static boolean debug = false;


	// **********
	// Properties
	// **********

	final static String PropFilename = "TftpSvr.cfg";

	/**
	 * Only these keys are accepted from the configuration file or flags; ServerFrom rejects
	 * startup on any other key. The order must match the PropIndex constants below.
	 */
	final static String[] PropNames = {
		"inboundDirectory",	"outboundDirectory", "logFile",
		"address",			"timeout",			 "maxRetries",
		"appendToLog",		"traceLevel",		 "overwrite",
		"createDirectories"
	};

	/**
	 * Positions in PropNames, read through propNameFor; reordering the array means renumbering
	 * these.
	 */
	final static int InDirPropIndex			= 0;
	final static int OutDirPropIndex		= 1;
	final static int LogPropIndex			= 2;
	final static int LocalAddrPropIndex		= 3;
	final static int TimeoutPropIndex		= 4;
	final static int MaxRetriesPropIndex	= 5;
	final static int AppendToLogPropIndex	= 6;
	final static int TraceLevelPropIndex	= 7;
	final static int overwritePropIndex		= 8;
	final static int createDirectoriesPropIndex		= 9;


	// **********
	// Constructors
	// **********

	public TftpServer() throws SocketException, UnknownHostException {
		// Binds to whatever getLocalHost returns, which throws UnknownHostException if the local
		// name cannot be resolved.
		this(InetAddress.getLocalHost());
	}

	public TftpServer(InetAddress laddr) throws SocketException {
	    // Binds the TFTP well-known port 69 on the given local address; a SocketException is
	    // thrown if that port cannot be bound.
	    svrSocket = new DatagramSocket(69, laddr);
	    random = new Random();
	}


	// **********
	// Configuration
	// **********

	public void setInboundDirectory(File inDir) {
		// Stores the canonical form so that later isWithin checks start from a resolved path; if
		// canonicalising fails, the File as given is kept and the error logged.
		inboundDir = inDir;
		if (inDir != null) {
			try {
				String s = inDir.getCanonicalPath();
				inboundDir = new File(s);
			}
			catch (IOException ioe) {
				log("setInboundDirectory() has IOException: " + ioe);
			}
		}
	}

	public File getInboundDirectory() {
		return inboundDir;
	}

	public void setOutboundDirectory(File outDir) {
		// Same canonicalisation as setInboundDirectory; a null directory turns off read requests.
		outboundDir = outDir;
		if (outDir != null) {
			try {
				String s = outDir.getCanonicalPath();
				outboundDir = new File(s);
			}
			catch (IOException ioe) {
				log("setOutboundDirectory() has IOException: " + ioe);
			}
		}
	}

	public File getOutboundDirectory() {
		return outboundDir;
	}

	/**
	 * Closes any earlier writer before replacing it; passing null leaves output on stdout only.
	 */
	public static void setLog(PrintWriter logWriter) {
		if (TftpServer.logWriter != null)
			TftpServer.logWriter.close();
		TftpServer.logWriter = logWriter;
	}


	// **********
	// Logging and Debugging
	// **********

	public static void log(String msg) {

		// Each line is timestamped and flushed at once, so the file stays current even if the
		// process stops abruptly.
		if (logWriter != null) {
			logWriter.print(new Date());
			logWriter.print(" : ");
			logWriter.println(msg);
			logWriter.flush();
		}

		System.out.print(new Date());
		System.out.print(" : ");
		System.out.println(msg);
	}

	public void destroy() {
		// Only clears the flag; run() then leaves its loop, closes port 69 and closes the log.
		isEnabled = false;
	}


	// **********
	// Connection parameters
	// **********

	/**
	 * Set the maximum number of retries in case of transmission error.
	 * @param maxRetries Maximum number of retries
	 */
	public void setMaxRetries(int maxRetries) {
		this.maxRetries = maxRetries;
	}

	/**
	 * Get the maximum number of retries in case of transmission error.
	 * @return Maximum number of retries
	 */
	public int getMaxRetries() {
		return maxRetries;
	}

	/**
	 * Set the timeout in millisec.
	 * @param timeout Timeout in millisec before retry
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * Get the timeout in millisec.
	 * @return Timeout in millisec before retry
	 */
	public int getTimeout() {
		return timeout;
	}

	/**
	 * Set the trace level: currently, 0 means no trace, non-zero means trace.
	 * @param level     trace level
	 */
	public void setTraceLevel(int level) {
		traceLevel = level;
	}

	/**
	 * Get the trace level.
	 * @return trace level.
	 */
	public int getTraceLevel() {
		return traceLevel;
	}

	/**
	 * Set whether we're willing to overwrite existing files.
	 * @param canOverwriteExistingFiles Is it okay to overwrite existing
	 *  files?
	 */
	public void setOverwrite(boolean canOverwriteExistingFiles) {
		overwrite = canOverwriteExistingFiles;
	}

	/**
	 * Get whether we're willing to overwrite existing files.
	 * @return Is it okay to overwrite existing files?
	 */
	public boolean getOverwrite() {
		return overwrite;
	}

	/**
	 * Set whether we're willing to create new directories.
	 * @param createAllowed Is it okay to create new directories?
	 */
	public void setCreateDirectories(boolean createAllowed) {
		createDirectories = createAllowed;
	}

	/**
	 * Get whether we're willing to create new directories.
	 * @return Is it okay to create new directories?
	 */
	public boolean getCreateDirectories() {
		return createDirectories;
	}


	// **********
	// Server methods
	// **********

	public void run() {

		log("=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=");
		log(Version);
		log("TFTP server running at " + svrSocket.getLocalAddress().toString());
		log("maxRetries = " + getMaxRetries());
		log("timeout = " + getTimeout());
		log("inboundDirectory = " + getInboundDirectory());
		log("outboundDirectory = " + getOutboundDirectory());
		log("overwrite = " + getOverwrite());
		log("createDirectories = " + getCreateDirectories());

		// One buffer and packet are reused for every request the loop receives; the buffer is
		// cleared before each receive, so a name without its zero byte takes none of an earlier one.
		byte[] buf = new byte[maxPacketSize];
		DatagramPacket packet =
		  new DatagramPacket(buf, maxPacketSize);

		try {
			// Receive blocks at most 3000 ms, so the loop re-checks isEnabled even when no request
			// arrives.
			svrSocket.setSoTimeout(3000);

			while (isEnabled) {
				try {
					// receive shrinks the packet length to the size of the last datagram, so the
					// length must be reset first or one short request would cap every later one.
					packet.setLength(buf.length);
					Arrays.fill(buf, (byte)0);
					svrSocket.receive(packet);
					byte[] data = packet.getData();
					int pktLen = packet.getLength();

					if (data.length != maxPacketSize) {
						buf = new byte[maxPacketSize];
						packet.setData(buf);
					}

					// Smallest request handled: opcode (2), a one-character filename, its zero
					// byte, and an empty mode's zero byte add up to 5; shorter datagrams are
					// dropped with no reply.
					if (pktLen >= 5) {
						InetAddress remoteAddr = packet.getAddress();
						int remoteTid = packet.getPort();

						if (traceLevel > 0)
							dumpBuf(data, pktLen);

						// Only the low byte of the two-byte big-endian opcode is read; the high
						// byte is not checked.
						int opcode = data[1];
						// The filename starts at offset 2 and ends at its zero byte; the mode
						// begins one byte past that, at 3 plus the filename length. For bytes
						// 0,1,'a','b',0,'o','c','t','e','t',0 the filename is "ab" and the mode
						// starts at 5.
						String filename = getNetAscii(data, 2);
						String mode = getNetAscii(data, 3+filename.length());

						if (opcode == OP_RRQ)
							readRequest(filename, mode, remoteAddr, remoteTid);
						else if (opcode == OP_WRQ)
							writeRequest(filename, mode, remoteAddr, remoteTid);
						else if (opcode == OP_ERROR) {
						  // An error packet sent to port 69 is only logged; no transfer is
						  // touched.
						  log("received error: "+errorPktToString(data));
						}
						else {
							log("Unexpected opcode: " + opcode);
						}
					}
				}
				catch (InterruptedIOException e) {
					// receive timeout: loop again to re-check isEnabled
				}
				catch (IOException ioe) {
					// Any other I/O failure on the server socket stops the loop for good.
					ioe.printStackTrace();
					isEnabled = false;
				}
			}
		}
		catch (SocketException se) {
			// Reached when setSoTimeout fails; the loop never runs, and the socket is still closed
			// below.
			se.printStackTrace();
		}

		// Runs however the loop ended, releasing port 69 before the shared log is closed.
		svrSocket.close();

		if (logWriter != null)
			logWriter.close();
	}

	/**
	 * Handles a read request in a fixed order of checks: no outbound directory, a duplicate
	 * client, a '..' segment, a path outside the outbound directory, and a missing file. Each
	 * refusal except the duplicate sends an error from port 69, and failures to send it are
	 * ignored. On success the file is streamed by a ReadTransfer on its own thread and socket.
	 */
	private void readRequest(String filename,
							 String mode,
							 InetAddress remoteAddr,
							 int remoteTid) {

	  StringBuffer sb = addrToString(remoteAddr);
	  sb.append(": ").append("Read filename=").append(filename).
			append(" mode=").append(mode).append(" port=").append(remoteTid);
	  log(sb.toString());

	   if (getOutboundDirectory() == null) {
	     try { sendError(svrSocket, remoteAddr, remoteTid, ERR_ACCESS_VIOLATION,
			  "Read requests not allowed"); }
	     catch (IOException e) { }
	     log("Read request denied");
	     return;
	   }

	  Object handle = handleFor(remoteAddr, remoteTid);
	  Connection conn;

	  synchronized (activeConnections) {
	    conn = (Connection)activeConnections.get(handle);
	  }
	  // A second request from the same address and port while its transfer is registered is
	  // dropped with no reply.
	  if (conn != null) {
	    log("Duplicate connection from: "+handle);
	    return;
	  }
	   // '..' segments are refused before any path is built; isWithin then checks the canonical
	   // path, which also covers other ways out such as symbolic links.
	   if (hasParentReference(filename)) {
	     try { sendError(svrSocket, remoteAddr, remoteTid, ERR_ACCESS_VIOLATION,
			  "File "+filename+" is outside the outbound directory"); }
	     catch (IOException e) { }
	     log("Read request denied");
	     return;
	   }
	   try {
	      // Unlike writeRequest, '/' in the name is not changed to File.separatorChar here.
	      File file = new File(getOutboundDirectory(), filename);
	      if (!isWithin(getOutboundDirectory(), file)) {
	        try { sendError(svrSocket, remoteAddr, remoteTid, ERR_ACCESS_VIOLATION,
			  "File "+filename+" is outside the outbound directory"); }
	        catch (IOException e) { }
	        log("Read request denied");
	        return;
	      }

	     // Throws FileNotFoundException for a missing or unopenable file, which the catch below
	     // answers with ERR_FILE_NOT_FOUND.
	     FileInputStream istream = new FileInputStream(file);
	     // We need a socket that's different from the server socket.
	     DatagramSocket socket = getRandomSocket();

	     // The transfer receives the raw istream, the new socket and the handle it is expected to
	     // pass back to connectionFinished.
	     ReadTransfer rt = new ReadTransfer(this, handle, socket,
	        mode, istream, remoteAddr, remoteTid);
	     conn = new Connection();
	     conn.transfer = rt;
	     // Registered before the thread starts, so connectionFinished finds the entry even if the
	     // transfer ends at once.
	     synchronized (activeConnections) {
	       activeConnections.put(handle, conn);
	     }
	     Thread th = new Thread(rt);
	     th.start();
	  }
	  catch (FileNotFoundException e) {
	    try {
	      sendError(svrSocket, remoteAddr, remoteTid, ERR_FILE_NOT_FOUND,
		"File "+filename+" is not found");
	      log("File not found error for "+filename);
	    }
	    catch (IOException ioe) {
	      ioe.printStackTrace();
	      log("IOException:" + ioe.toString());
	    }
	  }

	}

	/**
	 * Handles a write request with the same checks as readRequest against the inbound directory.
	 * It also refuses an existing file unless overwrite is set, and it may create missing parent
	 * directories. It then opens the target for writing and starts a WriteTransfer thread,
	 * recording the file so that a failed upload can be removed.
	 */
	private void writeRequest(String filename,
							  String mode,
							  InetAddress remoteAddr,
							  int remoteTid) {

		StringBuffer sb = addrToString(remoteAddr);
		sb.append(": ").append("Write filename=").append(filename).
			  append(" mode=").append(mode).append(" port=").append(remoteTid);
		log(sb.toString());

		if (getInboundDirectory() == null) {
			try { sendError(svrSocket, remoteAddr, remoteTid, ERR_ACCESS_VIOLATION,
				 "Write requests not allowed"); }
			catch (IOException e) { }
			log("Write request denied");
			return;
		}

		Object handle = handleFor(remoteAddr, remoteTid);
		Connection conn;
		synchronized (activeConnections) {
		  conn = (Connection)activeConnections.get(handle);
		}
		if (conn != null) {
		  log("Duplicate connection from: "+handle);
		  return;
		}

		if (hasParentReference(filename)) {
			try { sendError(svrSocket, remoteAddr, remoteTid, ERR_ACCESS_VIOLATION,
				 "File "+filename+" is outside the inbound directory"); }
			catch (IOException e) { }
			log("Write request denied");
			return;
		}

		// Client '/' separators become the local separator, so "sub/a.bin" lands in a subdirectory
		// of the inbound directory on any platform.
		String newFilename = filename.replace('/', File.separatorChar);
		File file = new File(getInboundDirectory(), newFilename);
		if (!isWithin(getInboundDirectory(), file)) {
			try { sendError(svrSocket, remoteAddr, remoteTid, ERR_ACCESS_VIOLATION,
				 "File "+filename+" is outside the inbound directory"); }
			catch (IOException e) { }
			log("Write request denied");
			return;
		}
		// An existing file is replaced only when overwrite is true; otherwise the client gets
		// ERR_FILE_ALREADY_EXISTS and the file is left untouched.
		if (file.exists()) {
			if (!overwrite) {
				try {
					sendError(svrSocket, remoteAddr, remoteTid,
									ERR_FILE_ALREADY_EXISTS,
									"File "+filename+" already exists");
					log("Cannot write file "+filename);
				}
				catch (IOException e) { }
				return;
			}
		}
		else {
			// Parents of a new file are created only when createDirectories is set; without them
			// the FileOutputStream below fails and the client gets an access violation.
			if (createDirectories) {
				String dirName = file.getParent();

				if (dirName != null) {
					File dirFile = new File(dirName);
					dirFile.mkdirs();
				}
			}
		}

		FileOutputStream ostream;

		try {
			// Opening the stream creates or truncates the file now, before any data arrives.
			ostream = new FileOutputStream(file);
		}
		catch (IOException e) {
			try {
				sendError(svrSocket, remoteAddr, remoteTid, ERR_ACCESS_VIOLATION,
				 "File "+filename+" cannot be written");
				log("Cannot write file "+filename);
			}
			catch (IOException e1) { }
			return;
		}

		// We need a socket that's different from the server socket.
		DatagramSocket socket = getRandomSocket();

		WriteTransfer wt = new WriteTransfer(this, handle, socket, mode,
		                                     ostream, remoteAddr, remoteTid);
		conn = new Connection();
		conn.transfer = wt;
		// Kept so that connectionFinished can delete this file if the upload fails.
		conn.writeFile = file;
		// Registered before the thread starts, for the same reason as in readRequest.
		synchronized (activeConnections) {
		  activeConnections.put(handle, conn);
		}
		Thread th = new Thread(wt);
		th.start();

	}

	/**
	 * Builds an error packet with the opcode in two bytes, the error code big-endian in two bytes,
	 * then the message and a zero byte. For code 2 and a 24-character message the packet is
	 * 2+2+24+1 = 29 bytes. Callers pass svrSocket for refusals made before any transfer socket
	 * exists.
	 */
	void sendError(DatagramSocket socket,
				   InetAddress remoteAddr,
				   int remoteTid,
				   int errorCode,
				   String errMsg)
				   throws IOException {

		int pktLen = 2 + 2 + errMsg.length() + 1;
		byte[] errData = new byte[pktLen];
		errData[0] = 0;
		errData[1] = (byte)OP_ERROR;
		errData[2] = (byte)(errorCode >> 8);
		errData[3] = (byte)(errorCode & 0xFF);
		putNetAscii(errMsg, errData, 4);
		DatagramPacket pkt = new DatagramPacket(errData,
												errData.length,
												remoteAddr,
												remoteTid);
		socket.send(pkt);
	}

	/**
	 * Tries random ports until one binds on the server's local address, skipping 1000 and below;
	 * there is no retry limit, so it keeps trying until some port is free.
	 */
	private DatagramSocket getRandomSocket() {

		DatagramSocket socket = null;

		InetAddress laddr = svrSocket.getLocalAddress();

		while (true) {
			// Keeps the low 16 bits, giving 0..65535; for example nextInt() returning -1 gives
			// 65535.
			int port = (random.nextInt() & 0xFFFF);
			if (port <= 1000)
				continue;
			try {
				socket = new DatagramSocket(port, laddr);
				break;
			}
			catch (SocketException e) { }
		}

		return socket;
	}



	// **********
	// Utility methods
	// **********

	// True if the requested name contains a ".." path segment.
	private static boolean hasParentReference(String name) {
		// Splits on both '/' and '\' so a '..' is caught whichever separator the client used:
		// "a/../b" and "a\..\b" return true, while "a..b" does not.
		String[] parts = name.split("[/\\\\]");
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].equals("..")) return true;
		}
		return false;
	}

	// True if the file resolves to a location below the base directory.
	private static boolean isWithin(File base, File file) {
		try {
			// Canonical paths resolve '.', '..' and symbolic links. The separator is appended so
			// that a sibling such as /srv/rootX does not pass as inside /srv/root, while
			// /srv/root/f does. The base itself does not pass, and any I/O failure counts as
			// outside.
			String basePath = base.getCanonicalPath();
			if (!basePath.endsWith(File.separator))
				basePath = basePath + File.separator;
			return file.getCanonicalPath().startsWith(basePath);
		}
		catch (IOException ioe) {
			return false;
		}
	}

	/**
	 * Reads from offset up to the first zero byte or the end of buf; each byte becomes the char of
	 * the same value (0..255), with no charset decoding.
	 */
	private String getNetAscii(byte[] buf, int offset) {
		StringBuffer sb = new StringBuffer();

		for (int i = offset; i < buf.length; i++) {
			char c = (char)(buf[i] & 0xFF);
			if (c == '\0') break;
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Writes each char as one ISO-8859-1 byte, the reverse of getNetAscii, so the caller sizes buf
	 * for str.length() bytes plus the terminating zero written at offset+bytes.length.
	 */
	private void putNetAscii(String str, byte[] buf, int offset) {

		byte[] bytes = str.getBytes(StandardCharsets.ISO_8859_1);
		System.arraycopy(bytes, 0, buf, offset, bytes.length);
		buf[offset+bytes.length] = 0;
	}

	/**
	 * Logs at most 48 bytes as up to three 16-byte rows. Each row has an 8-digit hex offset, then
	 * hex pairs with a wider gap after the eighth, then the characters with control bytes shown as
	 * '.'. For pktLen 20, rows start at 00000000 and 00000010, and the second row holds 4 bytes
	 * padded with spaces.
	 */
	private void dumpBuf(byte[] buf, int pktLen) {

		int len = pktLen;
		if (len > 48) len = 48;

		log("Dumping buffer: length=" + pktLen);
		for (int i = 0; i < len; i += 16) {
			StringBuffer sb = new StringBuffer();

			String hexOffset = Integer.toString(i, 16);
			int zerosRequired = 8 - hexOffset.length();
			if (zerosRequired > 0)
				hexOffset =
					"00000000".substring(0,zerosRequired)+hexOffset;

			sb.append(hexOffset + " : ");
			for (int j = 0; j < 16; j++) {

				if (i+j < len) {
					int hexValue = buf[i+j] & 0xFF;
					if (hexValue < 0x10) sb.append("0");
					sb.append(Integer.toString(hexValue, 16));
					if (j == 7) sb.append("  ");
				}
				else {
					if (j == 7) sb.append("    ");
					else sb.append("  ");
				}
			}

			sb.append("  |");
			for (int j = 0; j < 16; j++) {

				if (i+j < len) {
					char charValue = (char)(buf[i+j] & 0xFF);
					if (charValue < 0x20) sb.append(".");
					else sb.append(charValue);
				}
				else {
					sb.append(" ");
				}
			}
			sb.append("|");
			log(sb.toString());
		}
	}

	String errorPktToString(byte[] buf) {

	  // The code is big-endian in bytes 2 and 3 and the message starts at byte 4: code 1 gives
	  // "file not found: " plus the message, and code 9 gives "Unknown error code (9)".
	  int errCode = ((buf[2] & 0xFF) << 8) + (buf[3] & 0xFF);
	  String errMsg = getNetAscii(buf, 4);
	  String errCodeString;
	  if (errCode < errCodeStrings.length)
		errCodeString = errCodeStrings[errCode];
	  else
		errCodeString = "Unknown error code (" + errCode + ")";
	  return errCodeString + ": " + errMsg;
	}

	/**
	 * Called when a transfer completes.
	 *
	 * @param handle The connection handle of the transfer.
	 * @param success False if the transfer failed; a partially written
	 *  file is then deleted.
	 */
	void connectionFinished(Object handle, boolean success) {
		// The entry is read and removed under one lock, so a second call with the same handle
		// finds nothing and only logs.
		Connection conn;
		synchronized (activeConnections) {
		  conn = (Connection)activeConnections.get(handle);
		  activeConnections.remove(handle);
		}
		if (conn == null) {
		  log("Bogus handle in connectionFinished():"+handle);
		  return;
		}
		// Only uploads have a file to clean up; a failed read leaves the outbound file in place.
		if (conn.transfer instanceof WriteTransfer) {
			if (!success) {
				conn.writeFile.delete();
				log("Deleted " + conn.writeFile);
			}
		}
	}


	// **********
	// Configuration methods --
	//   ServerFrom() gathers arguments from both the configuration
	//   file and the command-line arguments into a property set,
	//   and then calls the other methods to set the configuration
	//   parameters
	// **********


	private ConnHandle handleFor(InetAddress addr, int port) {

	  // Returns a new key on each call; lookups still match because ConnHandle compares by
	  // content.
	  return new ConnHandle(addr, port);
	}



	/**
	 * Returns a configured server, or null on any error, with precedence rising from built-in
	 * defaults to TftpSvr.cfg in the working directory to command-line flags. A missing
	 * configuration file only prints a stack trace and the defaults stand.
	 */
	static TftpServer ServerFrom(String[] args) {

		TftpServer svr = null;

		// Initial defaults
		Properties properties = new Properties();
		properties.put(propNameFor(InDirPropIndex),  "./SvrRoot");
		properties.put(propNameFor(OutDirPropIndex), "./SvrRoot");
		properties.put(propNameFor(LogPropIndex),    "./Logs/TftpSvr.log");

		// Read from configuration file
		try {
			FileInputStream propStream = new FileInputStream(PropFilename);
			properties.load(propStream);
			propStream.close();
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
		}


		// Check for command-line arguments and override properties

		for (int i = 0; i < args.length; i++) {
			// Flags are matched by prefix, so "-outbound" and "-out" both set the outbound
			// directory; each value flag consumes the argument after it.
			String arg = args[i];
			if (arg.startsWith("-help")) {
				help();
				return null;
			}
			else if (arg.startsWith("-out"))
			  properties.put(propNameFor(OutDirPropIndex), args[++i]);
			else if (arg.startsWith("-in"))
			  properties.put(propNameFor(InDirPropIndex), args[++i]);
			else if (arg.startsWith("-log"))
			  properties.put(propNameFor(LogPropIndex), args[++i]);
			else if (arg.startsWith("-addr"))
			  properties.put(propNameFor(LocalAddrPropIndex), args[++i]);
			else if (arg.startsWith("-debug"))
			  debug = true;
			else {
			  System.out.println("Illegal argument: " + arg);
			  help();
			  return null;
			}
		}

		// Get log parameters, and open log file

		boolean appendToLog = true;

		// Defaults to appending; a value other than true or false is logged and the default kept.
		String prop = (String)properties.get(propNameFor(AppendToLogPropIndex));
		if (prop != null) {
			prop = prop.trim();
			if (prop.equalsIgnoreCase("true"))
				appendToLog = true;
			else if (prop.equalsIgnoreCase("false"))
				appendToLog = false;
			else
			  log
			    (propNameFor(AppendToLogPropIndex) + " must be 'true' or 'false'");
		}

		PrintWriter errWriter = null;
		prop = (String)properties.get(propNameFor(LogPropIndex));
		// A blank log name leaves logging on stdout only; a log file that cannot be opened aborts
		// startup.
		if (prop != null && prop.trim().length() > 0) {
			try {
				FileWriter writer = new FileWriter(prop.trim(), appendToLog);
				errWriter = new PrintWriter(writer);
				setLog(errWriter);
			}
			catch (IOException ioe) {
				System.out.println("I/O Exception for log file: " + ioe.getMessage());
				return null;
			}
		}

		// Get host param

		prop = (String)properties.get(propNameFor(LocalAddrPropIndex));
		try {
			InetAddress addr;
			// A missing or blank address binds to the local host address.
			if (prop == null || prop.trim().length() <= 0) {
				addr = InetAddress.getLocalHost();
			}
			else {
				addr = InetAddress.getByName(prop.trim());
			}

			svr = new TftpServer(addr);
		}
		catch (java.net.UnknownHostException e) {
		  log("Unknown host");
			return null;
		}
		catch (java.net.SocketException se) {
			log( se.getMessage() );
			return null;
		}

		// Get directory params
		prop = (String)properties.get(propNameFor(InDirPropIndex));
		// The directory must already exist. A blank value leaves it unset, so that request type is
		// refused.
		if (prop != null && prop.trim().length() > 0) {
			File inDirFile = new File(prop.trim());
			if (!inDirFile.isDirectory()) {
			  log("Inbound directory " + prop +
						  " is not a directory");
				return null;
			}
			svr.setInboundDirectory(inDirFile);
		}

		prop = (String)properties.get(propNameFor(OutDirPropIndex));
		if (prop != null && prop.trim().length() > 0) {
			File outDirFile = new File(prop.trim());
			if (!outDirFile.isDirectory()) {
			  log("Outbound directory " + prop +
						  " is not a directory");
				return null;
			}
			svr.setOutboundDirectory(outDirFile);
		}

		// Get the transaction parameters

		prop = (String)properties.get(propNameFor(TimeoutPropIndex));
		// Numeric settings that fail to parse are logged and the default kept, whereas bad boolean
		// settings below abort startup.
		if (prop != null && prop.trim().length() > 0) {
			try {
				svr.setTimeout(Integer.parseInt(prop.trim()));
			} catch (NumberFormatException nfe) {
			  log("Illegal " + propNameFor(TimeoutPropIndex) +
									  " property '" +
									  prop + "': " + nfe.getMessage());
			}
		}

		prop = (String)properties.get(propNameFor(MaxRetriesPropIndex));
		if (prop != null && prop.trim().length() > 0) {
			try {
				svr.setMaxRetries(Integer.parseInt(prop.trim()));
			} catch (NumberFormatException nfe) {
			  log("Illegal " + propNameFor(MaxRetriesPropIndex) +
									  " property '" +
									  prop + "': " + nfe.getMessage());
			}
		}

		prop = (String)properties.get(propNameFor(TraceLevelPropIndex));
		if (prop != null && prop.trim().length() > 0) {
			try {
				svr.setTraceLevel(Integer.parseInt(prop.trim()));
			} catch (NumberFormatException nfe) {
			  log("Illegal " + propNameFor(TraceLevelPropIndex) +
									  " property '" +
									  prop + "': " + nfe.getMessage());
			}
		}

		// Accepts true or false in any case; any other value aborts startup.
		prop = (String)properties.get(propNameFor(overwritePropIndex));
		if (prop != null) {
			prop = prop.trim();
			if (prop.equalsIgnoreCase("true"))
				svr.setOverwrite( true );
			else if (prop.equalsIgnoreCase("false"))
				svr.setOverwrite( false );
			else {
			  log
			    (propNameFor(overwritePropIndex) + " must be 'true' or 'false'");
				return null;
			}
		}

		prop = (String)properties.get(propNameFor(createDirectoriesPropIndex));
		if (prop != null) {
			prop = prop.trim();
			if (prop.equalsIgnoreCase("true"))
				svr.setCreateDirectories( true );
			else if (prop.equalsIgnoreCase("false"))
				svr.setCreateDirectories( false );
			else {
			  log
			    (propNameFor(createDirectoriesPropIndex) + " must be 'true' or 'false'");
				return null;
			}
		}

		// Check for unrecognized properties
		Enumeration keys = properties.keys();
		// Every key is checked, so all unknown keys are logged before null is returned.
		while (keys.hasMoreElements()) {
			String key = (String)keys.nextElement();

			boolean found = false;
			for (int i = 0; i < PropNames.length; i++) {
				if (PropNames[i].equals(key)) {
					found = true;
					break;
				}
			}

			if (!found) {
			  log("ERROR: Unrecognized property '" +
							  key + "' in " +
							  (new File(PropFilename)).getAbsolutePath());
				svr = null;
			}
		}

		return svr;
	}

	public static void main(String[] args) {

		// run() executes on the calling thread and returns only after the server stops.
		TftpServer svr = ServerFrom(args);

		if (svr != null)
			svr.run();
	}

	private static void help() {
		System.out.println("Allowed arguments:");
		System.out.println("\t-help\t\tThis message");
		System.out.println("\t-outbound\tOutbound directory");
		System.out.println("\t-inbound\tInbound directory");
		System.out.println("\t-addr\t\tlocal IP address for server");
		System.out.println("\t-log\t\tLog file");
	}


	private StringBuffer addrToString(InetAddress addr) {
	  StringBuffer sb = new StringBuffer();
	  byte[] a = addr.getAddress();
	  for (int i = 0; i < a.length; i++) {
		if (i > 0) sb.append(".");
		sb.append(a[i] & 0xFF);
	  }
	  return sb;
	}



	static String propNameFor(int index) {
		return PropNames[index];
	}



}
