/*
 * Sends a file to a TFTP client by reading the stream in 512-byte chunks, wrapping each chunk in a
 * numbered DATA packet and waiting for the matching ACK before reading the next chunk. Each block
 * is sent up to retries+1 times, and each send waits up to timeout milliseconds for its ACK. A
 * chunk shorter than 512 bytes marks the last block. An ERROR packet from the client, an
 * unexpected ACK number, or an I/O failure ends the transfer unsuccessfully. In every case the
 * stream and the socket are closed and finished reports the outcome.
 */
package com.ibm.nways.tools.tftp;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * Handle the transfer of a file to a client system.
 */
class ReadTransfer extends Transfer implements Runnable {

    /**
     * Source of the file data, read in this thread and closed when run ends.
     */
    InputStream istream;

    public ReadTransfer(TftpServer myServer,
                        Object handle,
                        DatagramSocket socket,
                        String mode, InputStream istream,
                        InetAddress remoteAddr, int remoteTid) {
        super(myServer, handle, socket, mode, remoteAddr, remoteTid);
        this.istream = istream;
    }

    public void run() {
        boolean    success = true;
        // 516 bytes holds the 4-byte opcode and block header plus up to 512 data bytes; ackBuf
        // uses the same size.
        byte[]     dataBuf = new byte[516];
        byte[]     ackBuf = new byte[516];
        int        bytesRead;
        boolean    reading = true;
        DatagramPacket dataPacket, ackPacket;

        try {
            socket.setSoTimeout(timeout);
        } catch (SocketException se) {
            se.printStackTrace();
            // Without a timeout a lost ACK would block forever: send nothing and fail below.
            success = false;
            reading = false;
        }

        dataBuf[0] = 0; dataBuf[1] = TftpServer.OP_DATA;
        // The counter is incremented before each send, so the first DATA block is numbered 1.
        blockNum = 0;

        dataPacket = new DatagramPacket(dataBuf, dataBuf.length, remoteAddr, remoteTid);
        ackPacket  = new DatagramPacket(ackBuf, ackBuf.length);
        try {
            while (reading) {
                try {
                    boolean sentOk = false;

                    // Read some data
                    bytesRead = istream.read(dataBuf, 4, 512);
                    // A short read is not yet the end: fill the block until it is full or the
                    // stream ends.
                    for (int n; bytesRead >= 0 && bytesRead < 512 &&
                             (n = istream.read(dataBuf, 4+bytesRead, 512-bytesRead)) > 0;) {
                        bytesRead += n;
                    }
                    // If a file's length is an exact multiple of 512, the next read returns -1, so
                    // a final DATA block with no data is sent to end the transfer.
                    if (bytesRead < 512) {
                        // No more data to read after this
                        if (bytesRead < 0) {
                            bytesRead = 0;
                        }
                        dataPacket.setLength(bytesRead+4);
                        reading = false;
                    }

                    incrBlockNum();
                    // Block number is written big-endian into bytes 2 and 3; for example, 300
                    // becomes 1 and 44.
                    dataBuf[2] = (byte) (blockNum >> 8);
                    dataBuf[3] = (byte) (blockNum&0xff);

                    // Attempt to send some data and get an ack for it
                    for(int i=0;i<=retries;i++) {
                        if (traceLevel > 0) {
                            log("sending block "+blockNum);
                        }
                        socket.send(dataPacket);

                        // This inner wait is bounded by total elapsed time, so stale ACKs that are
                        // discarded do not extend the wait beyond timeout.
                        for(long t0 = System.currentTimeMillis();
                            !sentOk && (System.currentTimeMillis()-t0)<timeout;) {

                            try {
                                ackPacket.setLength(ackBuf.length);

                                socket.receive(ackPacket);

                                // analyse packet - see what we've got
                                if (ackBuf[1] == TftpServer.OP_ERROR) {
                                    log("received error "+myServer.errorPktToString(ackBuf));
                                    throw new TftpError(this);
                                }

                                // ackBuf[2] is sign-extended, so the mask below is needed; for
                                // example, bytes 0xFF and 0xFE give -2 here and 65534 after
                                // masking.
                                int ackdBlockNum = (ackBuf[2]<<8) + (ackBuf[3]&0xff);
                                ackdBlockNum &= 0xffff;
                                if (traceLevel > 0) {
                                    log("received ack for block "+ackdBlockNum);
                                }
                                // An ACK for 0xffff while the counter reads 0 is treated as a
                                // stale ACK from before the counter reached 0.
                                if (ackdBlockNum < blockNum ||
                                    ((ackdBlockNum==0xffff) && (blockNum==0))) {
                                    // This is an old ack packet - discard it and read the next
                                    log("discarding old ack packet");
                                    continue;
                                }

                                // An ACK ahead of the block just sent cannot be valid, so the
                                // client is told the operation is illegal and the transfer is
                                // abandoned.
                                if (ackdBlockNum > blockNum) {
                                    try {
                                        sendError(TftpServer.ERR_ILLEGAL_TFTP_OPERATION, "did not expect block number "+ackdBlockNum);
                                    } catch (IOException ioe) {
                                        // ignore
                                    }
                                    log("Expected block "+(blockNum+1)+", got "+ackdBlockNum);
                                    throw new TftpError(this);
                                }

                                sentOk = true;
                                // Hey - it's ok and all done
                                break;
                            } catch (InterruptedIOException iioe) {
                                log("retrying");
                            }
                        }
                        if (sentOk) {
                            break;
                        }
                    }

                    // When every attempt goes without an ACK, the transfer ends unsuccessfully.
                    if (!sentOk) {
                        reading = false;
                        success = false;
                        log("error sending file");
                    }

                } catch (IOException ioe) {
                    // error reading next block of file - or sending to client
                    try {
                        // ERR_NOT_DEFINED carries the exception text as the message to the client.
                        sendError(TftpServer.ERR_NOT_DEFINED, ioe.getMessage());
                    } catch (IOException ioee) {
                        // ignore, just exit
                    }
                    throw new TftpError(this);
                }
            }
        } catch (TftpError te) {
            success = false;
        }

        // close the file we were reading
        try {
            // The stream is closed after both success and failure, and any close error is ignored
            // so that the socket still gets closed.
            istream.close();
        } catch (IOException ioe) {
            // ignore
        }
        socket.close();

        log("finished sending");
        finished(success);
    }
}
