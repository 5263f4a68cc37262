/*
 * Holds the per-connection state shared by the TFTP transfer subclasses: the socket, the peer's
 * address and port, the transfer mode and a 16-bit block counter. The constructor copies the
 * timeout, retry and trace settings from the owning TftpServer. Errors and completion are reported
 * back to that server through the stored handle.
 */
package com.ibm.nways.tools.tftp;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;

// 
// Superclass for the read and write transfer classes 
// 
class Transfer {

	TftpServer myServer;
	String mode;
	int blockNum;
	DatagramSocket socket;
	InetAddress remoteAddr;
	/**
	 * Port of the peer, used as its transfer identifier; every packet sent goes to this port.
	 */
	int remoteTid;
	int retries = 3; // number of retries
	int timeout = 3000; // millisecs
	String msgPrefix;
	Object handle;
	int traceLevel;

	public Transfer(TftpServer myServer, Object handle, DatagramSocket sock, String mode, InetAddress remoteAddr,
			int remoteTid) {
		msgPrefix = addrToString(remoteAddr).append(": ").toString();
		this.handle = handle;
		this.myServer = myServer;
		this.socket = sock;
		this.mode = mode;
		this.remoteAddr = remoteAddr;
		this.remoteTid = remoteTid;
		timeout = myServer.getTimeout();
		retries = myServer.getMaxRetries();
		traceLevel = myServer.getTraceLevel();
	}

	// indicate the transfer has finished, with success if no errors
	void finished(boolean success) {
		myServer.connectionFinished(handle, success);
	}

	void initBlockNum() {
		blockNum = 0;
	}

	int nextBlockNum() {
		// Gives the block after blockNum without changing it, so 65535 is followed by 0.
		return (blockNum + 1) & 0xffff;
	}

	// calculate and set the next block number, wrapping at 65535
	int incrBlockNum() {
		blockNum = (blockNum + 1) & 0xffff;
		return blockNum;
	}

	// call throws an IO-Error so the caller knows the thread has to quit
	void sendError(int errCode, String msg) throws IOException {
		myServer.sendError(socket, remoteAddr, remoteTid, errCode, msg);
	}

	void log(String msg) {
		TftpServer.log(msgPrefix + msg);
	}

	private StringBuffer addrToString(InetAddress addr) {
		StringBuffer sb = new StringBuffer();
		byte[] bytes = addr.getAddress();
		for (int i = 0; i < bytes.length; ++i) {
			if (i > 0)
				sb.append(".");
			// Masks to 0..255 so that a byte of -56 prints as 200.
			sb.append(bytes[i] & 0xff);
		}
		return sb;
	}

	protected static class TftpError extends Exception {

		private Transfer transfer;

		protected TftpError(Transfer transfer) {
			super();
			this.transfer = transfer;
		}

	}
}
