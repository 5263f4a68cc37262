/*
 * Test client: sends TFTP packets from its own UDP socket and reads the replies. Each receive
 * waits at most five seconds, so that no test hangs.
 */
package com.ibm.nways.tools.tftp;

import static com.ibm.nways.tools.tftp.TftpServer.*;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

class TftpClient {

	DatagramSocket socket;
	InetAddress server;
	/**
	 * Port 69 for a request, then the port of the transfer's socket, taken from its last reply.
	 */
	int peerPort = 69;

	TftpClient(String serverAddr) throws IOException {
		server = InetAddress.getByName(serverAddr);
		socket = new DatagramSocket();
		socket.setSoTimeout(5000);
	}

	void request(int opcode, String filename) throws IOException {
		peerPort = 69;
		send(("\0" + (char) opcode + filename + "\0octet\0").getBytes("ISO-8859-1"));
	}

	// Sends the opcode, then the block number or error code, then length bytes of body.
	void send(int opcode, int number, byte[] body, int from, int length) throws IOException {
		byte[] pkt = new byte[4 + length];
		pkt[1] = (byte) opcode;
		pkt[2] = (byte) (number >> 8);
		pkt[3] = (byte) number;
		System.arraycopy(body, from, pkt, 4, length);
		send(pkt);
	}

	private void send(byte[] pkt) throws IOException {
		socket.send(new DatagramPacket(pkt, pkt.length, server, peerPort));
	}

	void ack(int block) throws IOException {
		send(OP_ACK, block, new byte[0], 0, 0);
	}

	void error(int code, String msg) throws IOException {
		byte[] body = (msg + "\0").getBytes("ISO-8859-1");
		send(OP_ERROR, code, body, 0, body.length);
	}

	byte[] receive() throws IOException {
		DatagramPacket packet = new DatagramPacket(new byte[600], 600);
		socket.receive(packet);
		peerPort = packet.getPort();
		return Arrays.copyOf(packet.getData(), packet.getLength());
	}

	// Receives a packet and checks its opcode and its block number or error code.
	byte[] expect(int opcode, int number) throws IOException {
		byte[] pkt = receive();
		assertEquals("opcode", opcode, pkt[1]);
		assertEquals("block number or error code", number, ((pkt[2] & 0xff) << 8) | (pkt[3] & 0xff));
		return pkt;
	}

	byte[] download(String filename) throws IOException {
		request(OP_RRQ, filename);
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		for (int block = 1; ; block++) {
			byte[] pkt = expect(OP_DATA, block);
			content.write(pkt, 4, pkt.length - 4);
			ack(block);
			if (pkt.length < 516)
				return content.toByteArray();
		}
	}

	void upload(String filename, byte[] content) throws IOException {
		request(OP_WRQ, filename);
		expect(OP_ACK, 0);
		for (int block = 1; (block - 1) * 512 <= content.length; block++) {
			int from = (block - 1) * 512;
			send(OP_DATA, block, content, from, Math.min(512, content.length - from));
			expect(OP_ACK, block);
		}
	}
}
