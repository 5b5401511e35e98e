/*
 * Checks that each kind of broken process fails with a Launcher.ProcessError whose one-line
 * message names the fault: an unknown operator key, a missing input or output port, an unreadable
 * input file or an unknown CSV value type.
 */
package com.solrevex.kobra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.solrevex.Launcher;

public class LauncherTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes w.csv and t.csv, whose header gives the type text, and then runs the process.
	 * Reaching fail means the process succeeded when it should not have, and the return null only
	 * satisfies the compiler.
	 */
	private String error(String process) throws Exception {
		try {
			new ProcessRun(tmp.getRoot()).file("w.csv", "a,b\n1,2\n").file("t.csv", "a:text\n1\n").run(process);
			fail("the process ran");
			return null;
		} catch (Launcher.ProcessError e) {
			return e.getMessage();
		}
	}

	@Test
	public void namesWhatIsWrongInOneLine() throws Exception {
		assertEquals("unknown operator key 'lsj'", error("<operator id='x' key='lsj'/>"));
		assertEquals("operator 'x' has no input port 'examples'",
				error("<input id='w' file='w.csv'/><operator id='x' key='lsi'/><connect from='w' to='x.examples'/>"));
		assertEquals("operator 'x' has no output port 'out'",
				error("<operator id='x' key='lsi'/><operator id='y' key='lsi'/><connect from='x.out' to='y.example set'/>"));
		String missing = error("<input id='w' file='nowhere.csv'/>");
		// The message holds the full path under the temporary folder, so only its start and the
		// file name at its end are checked.
		assertTrue(missing, missing.startsWith("cannot read input file '") && missing.endsWith("nowhere.csv'"));
		assertEquals("unknown value type 'text' in a CSV header", error("<input id='t' file='t.csv'/>"));
	}
}
