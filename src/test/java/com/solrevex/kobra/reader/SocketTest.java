/*
 * Runs Socket's main against the server that StandIn.start sets as the HTTP proxy, captures
 * System.out in a buffer, and looks for the hit line.
 */
package com.solrevex.kobra.reader;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import com.solrevex.kobra.StandIn;

public class SocketTest {

	@Test
	public void mainQueriesTheStandInOnPort50011() throws Exception {
		StandIn.start();
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true, "UTF-8"));
		try {
			Socket.main(new String[0]);
		} finally {
			// System.out is restored in finally so that a failing main leaves no later output in
			// the buffer.
			System.setOut(out);
		}
		// the empty query of main matches every sentence of the corpus
		assertTrue(buffer.toString("UTF-8"), buffer.toString("UTF-8").contains("33 hits wirtschaft_01.xml:12"));
	}
}
