package com.jalrilia.ttdesk;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.InetAddress;
import java.net.Socket;

/**
A utility class to make client/server communication marginally easier.
Basically just an InputStream and OutputStream.
*/
final class CommSocket {
    /**
     * Socket timeouts throw SocketTimeoutException from reads; name tags debug output and
     * exception messages.
     */
    private Socket socket;
    private InputStream inputStream;
    private OutputStream outputStream;
    private String name;
    /**
     * Reused by every readln call, so reads must not overlap; it caps a line at 10000 bytes.
     */
    private byte[] readBuf = new byte[10000];
    private MobileCommThread mct;
    
    /**
    Creates a new CommSocket.  Can throw an IOException if the host is unknown, or there
    is trouble creating I/O Streams
    @param hostName the name of the host that we will be connecting with.
    @param portNumber the port number we will be connecting on.
    */
    CommSocket(String hostName, int portNumber) throws IOException {
        name = "ClientComm";
        socket = new Socket(hostName, portNumber);
        // Reads that wait longer than 2 seconds throw SocketTimeoutException.
        makeIos(2000);
    }

    CommSocket(java.net.InetAddress netAddress, int portNumber, MobileCommThread aMct) throws IOException {
        name = "iPhoneComm";
        mct = aMct;
        mct.showCommDebugMsg("CommSocket: creating socket");
        socket = new Socket(netAddress, portNumber);
        mct.showCommDebugMsg("CommSocket: opening streams");
        // This connection allows reads to wait up to 20 seconds.
        makeIos(20000);
    }
    
    /**
    Creates a new CommSocket from a socket already constructed.  Intended to be called from an
    instance of ServerSocket.accept().
    @param inSocket the socket to use
    */
    CommSocket(Socket inSocket) throws IOException {
        name = "ServerComm";
        socket = inSocket;
        makeIos(2000);
    }
    
    private void makeIos(int timeout) throws IOException {
        socket.setSoTimeout(timeout);
        inputStream = socket.getInputStream();
        outputStream = socket.getOutputStream();
    }
    
    /** Returns an auto-flushing PrintWriter on the socket's output stream. */
    PrintWriter getPrintWriter() {
        return new PrintWriter(outputStream, true);
    }

    /**
    Returns an InputStreamReader on the socket's input stream.
    */
    Reader getReader() {
        // InputStreamReader may buffer bytes ahead, so mixing it with readln on one socket can
        // lose data; it decodes with the platform default charset.
        return new InputStreamReader(inputStream);
    }

    void println(String msg) throws IOException {
        if (mct != null) mct.showCommDebugMsg(name+", writing:"+msg);
        // Writes UTF-8 then a bare '\n', the terminator readln looks for; the flush sends the line
        // at once.
        outputStream.write(msg.getBytes("UTF-8"));
        outputStream.write((byte) '\n');
        outputStream.flush();
    }

    /** Reads bytes up to a newline and returns them, without the newline, as a UTF-8 string. */
    String readln() throws IOException {
        int rByte;
        int idx = 0;
        // Reads one byte at a time; a '\r' before the '\n' is kept in the result.
        while ((rByte = inputStream.read()) != '\n') {
            if (rByte < 0) {
                throw new EOFException(name + ": end of stream before end of line");
            }
            if (idx >= readBuf.length) {
                throw new IOException(name + ": line exceeds " + readBuf.length + " bytes");
            }
            readBuf[idx++] = (byte) rByte;
        }
        // Decoding only after the whole line keeps multi-byte UTF-8 characters intact; an empty
        // line gives "".
        String retval = new String(readBuf, 0, idx, "UTF-8");
        if (mct != null) {
        }
        return retval;
    }
    
    /**
    Closes the CommSocket's connection
    */
    void close() throws IOException { socket.close(); }

}
