/*
 * Receives a file from the peer in lock-step: it sends an ACK for the current block, waits for the
 * next DATA packet and writes its payload to the stream. Each step is retried on socket timeout,
 * and packets from other hosts or ports are skipped. An ERROR packet, an out-of-sequence block or
 * an IO failure ends the loop. Afterwards the stream and socket are closed and the server is told
 * the outcome.
 */
package com.ibm.nways.tools.tftp;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

// 
// This class implements the runnable transfer of data from a remote system 
// to the local system 
// 
class WriteTransfer extends Transfer implements Runnable {
	OutputStream ostream;

	public WriteTransfer(TftpServer myServer, Object handle, DatagramSocket sock, String mode, OutputStream ostream,
			InetAddress remoteAddr, int remoteTid) {
		super(myServer, handle, sock, mode, remoteAddr, remoteTid);
		this.ostream = ostream;
	}

	public void run() {
		boolean success = true;
		boolean writing = true;
		boolean recvdOk = false;
		byte[] dataBuf = new byte[516];
		byte[] ackBuf = new byte[4];

		try {
			socket.setSoTimeout(timeout);
		} catch (SocketException se) {
			se.printStackTrace();
			// Without a timeout a lost DATA packet would block forever: receive nothing and fail below.
			success = false;
			writing = false;
		}

		// Bytes 2-3 take the block number before each send.
		ackBuf[0] = 0;
		ackBuf[1] = TftpServer.OP_ACK;
		initBlockNum(); // start at block 0, the ack for the write request
		DatagramPacket dataPacket = new DatagramPacket(dataBuf, dataBuf.length);
		DatagramPacket ackPacket = new DatagramPacket(ackBuf, ackBuf.length, remoteAddr, remoteTid);
		while (writing) {
			try {
				recvdOk = false; // assume not successfully received
				ackBuf[2] = (byte) (blockNum >> 8);
				ackBuf[3] = (byte) (blockNum & 0xff);
				// With retries at 3, the ACK goes out up to four times; a receive timeout or a
				// duplicate block uses one attempt and resends it.
				for (int i = 0; (i <= retries && !recvdOk); ++i) {
					socket.send(ackPacket);
					try {
						dataPacket.setLength(dataBuf.length);
						socket.receive(dataPacket);
						while (!isFromRemote(dataPacket)) {
							log("discarding packet from " + dataPacket.getAddress() + ":" + dataPacket.getPort());
							dataPacket.setLength(dataBuf.length);
							socket.receive(dataPacket);
						}
						if (dataBuf[1] == TftpServer.OP_ERROR) { // error
							log("received error " + myServer.errorPktToString(dataBuf));
							success = false;
							writing = false;
							break;
						} else { // verify data block number
							int newBlockNum = (dataBuf[2] << 8) + (dataBuf[3] & 0xff);
							// Masking to 16 bits corrects a negative high byte, so bytes 0xFF,0x00
							// give 65280 rather than -256.
							newBlockNum = newBlockNum & 0xffff;
							if (newBlockNum == blockNum) // dup packet error
							{
								log("discarding dup data packet:" + newBlockNum);
								continue;
							}
							if (newBlockNum != nextBlockNum()) {
								sendError(TftpServer.ERR_ILLEGAL_TFTP_OPERATION, "did not expect block number " + newBlockNum);
								log("Expected block " + nextBlockNum() + ", got " + newBlockNum);
								success = false;
								writing = false;
								break;
							}
						}
						if (dataBuf[1] != TftpServer.OP_DATA) {
							sendError(TftpServer.ERR_ILLEGAL_TFTP_OPERATION, "Did not get expected DATA");
							log("Did not get expected DATA");
							success = false;
							writing = false;
							break;
						} else { // data ok
							recvdOk = true;
						}
					} catch (InterruptedIOException ioe) {
						log("retrying");
					}
				}
				if (recvdOk) {
					// The payload excludes the 4-byte header, so a 300-byte packet carries 296
					// bytes; anything under 512 marks the last block.
					int bytesRead = dataPacket.getLength() - 4;
					if (bytesRead < 512)
						writing = false;
					ostream.write(dataBuf, 4, bytesRead);
					incrBlockNum();
				} else {
					log("error receiving file");
					writing = false;
				}
			} catch (IOException ioe) {
				try {
					sendError(TftpServer.ERR_NOT_DEFINED, ioe.getMessage());
				} catch (IOException ioe2) {
				}
				writing = false;
				success = false;
			}
		}
		// The last block's ACK is sent only here, once; blockNum was already advanced to that
		// block.
		if (recvdOk) {
			ackBuf[2] = (byte) (blockNum >> 8);
			ackBuf[3] = (byte) (blockNum & 0xff);
			try {
				socket.send(ackPacket);
			} catch (IOException ioe) {
			}
		} else {
			success = false;
		}
		try {
			ostream.close();
		} catch (IOException ioe) {
		}
		socket.close();
		log("finished receiving");
		finished(success);
	}

	private boolean isFromRemote(DatagramPacket packet) {
		return packet.getPort() == remoteTid && remoteAddr.equals(packet.getAddress());
	}
}
