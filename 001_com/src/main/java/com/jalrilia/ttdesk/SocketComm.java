/*
 * Wraps a TCP socket to exchange newline-terminated UTF-8 text lines, either by connecting out or
 * by adopting an already accepted socket. Each constructor sets a name used in messages and calls
 * open to set a read timeout before any I/O. readLine and writeLine work on the raw streams, and
 * getWriter and getReader give character wrappers over the same streams. Only the constructor that
 * takes a logger makes each line get echoed for debugging.
 */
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

final class SocketComm {
  private Socket socket;
  private InputStream input;
  private OutputStream output;

  /**
   * Reused by every readLine call, so it caps a line at its length, and one instance must not read
   * from two threads at once.
   */
  private byte[] buffer = new byte[10000];

  private String name;
  private MobileCommThread logger;

  SocketComm(String host, int port)
      throws IOException {
    name = "ClientComm";
    socket = new Socket(host, port);
    open(2000);
  }

  SocketComm(InetAddress address, int port, MobileCommThread logger)
      throws IOException {
    name = "iPhoneComm";
    this.logger = logger;
    socket = new Socket(address, port);
    open(20000);
  }

  SocketComm(Socket socket)
      throws IOException {
    name = "ServerComm";
    this.socket = socket;
    open(2000);
  }

  /**
   * Timeouts are in milliseconds: a read that gets no byte within that time throws
   * SocketTimeoutException. The logger constructor waits 20000 ms, the others 2000 ms.
   */
  private void open(int socketTimeout)
      throws IOException {
    socket.setSoTimeout(socketTimeout);
    input = socket.getInputStream();
    output = socket.getOutputStream();
  }

  PrintWriter getWriter() {
    return new PrintWriter(output, true);
  }

  Reader getReader() {
    return new InputStreamReader(input);
  }

  void writeLine(String s)
      throws IOException {
    if (logger != null) {
      logger.showCommDebugMsg(name + ", writing:" + s);
    }
    output.write(s.getBytes("UTF-8"));
    // The newline is flushed with the text, so the peer's readLine gets the whole line at once.
    output.write('\n');
    output.flush();
  }

  String readLine()
      throws IOException {
    int ndx = 0;
    while (true) {
      // Reads a single byte at a time so nothing past the newline is taken from the stream.
      // Multi-byte UTF-8 characters are decoded only after the whole line is collected.
      int i = input.read();
      if (i == -1) {
        throw new EOFException(name + ": connection closed before end of line");
      }
      if (i == '\n') {
        break;
      }
      if (ndx >= buffer.length) {
        throw new IOException(name + ": line exceeds " + buffer.length + " bytes");
      }
      buffer[ndx++] = (byte) i;
    }
    //	the newline is not stored in the buffer, so it is not returned
    String s = new String(buffer, 0, ndx, "UTF-8");
    if (logger != null) {
      logger.showCommDebugMsg(name + ", read:" + (s == null ? "-null string-" : s));
    }
    return s;
  }

  void close()
      throws IOException {
    socket.close();
  }
}
