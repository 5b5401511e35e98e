/*
 * Runs tei_query once on a single XML file and once on a folder that holds two files, both with
 * context size 20 and UTF-8. It checks the first match row of the file run and the line count of
 * the folder run.
 */
package com.solrevex.kobra.inter;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.solrevex.kobra.ProcessRun;

public class TEIQueryOperatorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void findsMatchesWithContextInAFileAndInAFolder() throws Exception {
		ProcessRun run = new ProcessRun(tmp.getRoot())
				.file("corpus/a.xml", "<corpus><doc><reference>Diskussion Hund</reference><posting><timestamp>12 May 2011</timestamp>"
						+ "Der Hund bellt laut. Ein *Hund* ist ein Tier.</posting><posting>Die Katze schläft.</posting></doc></corpus>")
				.file("corpus/b.xml", "<corpus><doc><reference>Diskussion Katze</reference><posting>Eine *Katze* jagt.</posting></doc></corpus>");
		String params = "<parameter key='context size' value='20'/><parameter key='encoding' value='UTF-8'/>";
		run.run("<operator id='one' key='tei_query'><parameter key='file' value='" + run.dir + "/corpus/a.xml'/>" + params + "</operator>"
				+ "<operator id='all' key='tei_query'><parameter key='file' value='" + run.dir + "/corpus'/>" + params + "</operator>");
		assertEquals("*Hund*,10,16,laut. Ein *Hund* ist,1,Diskussion Hund", run.csv("one.example set").split("\n")[1].replaceAll(",[^,]*$", ""));
		// The CSV of the folder run has three lines: a header and two rows.
		assertEquals(3, run.csv("all.example set").split("\n").length);
	}
}
