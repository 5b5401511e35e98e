/*
 * Opens a TCP connection and exchanges one length-prefixed message: the query length sent as a
 * single char, then the query text, and a reply read the same way. connect must run before query
 * and close, as both use the socket it sets.
 */
package com.solrevex.kobra.reader;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

public class Socket {

  java.net.Socket socket;

  public void connect(String adr, int port) {
    try {
      socket = new java.net.Socket(adr, port);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void query(String q) {
    try {
      
      
      // Echoes the same frame to standard output before sending it.
      PrintWriter out = new PrintWriter(System.out);
      BufferedReader stdout_reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));

      
      out.print((char) q.length());
      out.print('\n');
      out.print(q);
      out.flush();
      
      
      PrintWriter printWriter = new PrintWriter(new OutputStreamWriter(socket.getOutputStream()));
      BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
      
      printWriter.flush();

      // The length is cast to one char, so e.g. a 3-character query is sent as the char with code
      // 3 followed by the text.
      printWriter.write(new char[]{(char) q.length()});
      printWriter.flush();
      printWriter.write(q.toCharArray());
      printWriter.flush();

      // The reply's first char gives its length; if the stream ends first, read returns -1, the
      // array allocation throws and the catch prints it.
      int anzahlZeichen = bufferedReader.read();
      char buffer[] = new char[anzahlZeichen];
      bufferedReader.read(buffer, 0, anzahlZeichen);
      System.out.println(anzahlZeichen);
      String nachricht = new String(buffer, 0, anzahlZeichen);
      System.out.println(nachricht);
    

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void close() {
    try {
      socket.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void main(String[] args) {
    System.out.println("Start");
    Socket s = new Socket();
    s.connect("", 50011);
    s.query("");
    s.close();
  }
}
