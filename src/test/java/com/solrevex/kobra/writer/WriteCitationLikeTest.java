/*
 * Runs write_citation_like on one-row CSV documents into a fresh folder and checks what it leaves
 * there: meta.csv, its zip, and one page per document under docs named by its id. write passes
 * each listed column as the parameter of the same name and the text column as text_attr. The
 * second test gives no id column and expects the run to fail with an OperatorException.
 */
package com.solrevex.kobra.writer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.solrevex.kobra.ProcessRun;
import com.solrevex.operator.OperatorException;

public class WriteCitationLikeTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writesMetadataItsZipAndThePages() throws Exception {
		ProcessRun run = new ProcessRun(tmp.getRoot()).file("docs.csv",
				"id:integer,title:string,author:string,source:string,date:string,text:string\n7,\"Titel, erster\",Meier,Zeitung,2001-05,Der Hund bellt.\n");
		File out = tmp.newFolder("out");
		write(run, out, "id", "title", "author", "source", "date");
		// The comma in the title is dropped and every field is quoted. The date 2001-05 becomes
		// the first of the month at midnight UTC, the fifth field is written as 1, and three
		// fields stay empty.
		assertEquals("\"7\",\"Titel erster\",\"Meier\",\"Zeitung\",\"1\",\"\",\"2001-05-01T00:00:00Z\",\"\",\"\"\n",
				new String(Files.readAllBytes(new File(out, "meta.csv").toPath()), StandardCharsets.UTF_8));
		assertTrue(new File(out, "meta.csv.zip").length() > 0);
		assertTrue(new String(Files.readAllBytes(new File(out, "docs/7.html").toPath()), StandardCharsets.UTF_8).contains("Der Hund bellt."));
	}

	private static void write(ProcessRun run, File out, String... keys) throws Exception {
		// Each key names both the parameter and the column it points to, so the input must have
		// columns with those names.
		String p = "";
		for (String key : keys)
			p += "<parameter key='" + key + "' value='" + key + "'/>";
		// path takes the output folder's File, whose string form is its path.
		run.run("<input id='d' file='docs.csv'/><operator id='w' key='write_citation_like'>" + p + "<parameter key='text_attr' value='text'/>"
				+ "<parameter key='path' value='" + out + "'/></operator><connect from='d' to='w.example set text documents with additional information'/>");
	}

	@Test(expected = OperatorException.class)
	public void aPageThatCannotBeWrittenStopsTheRun() throws Exception {
		// the pages are named by their id, which is not set
		write(new ProcessRun(tmp.getRoot()).file("docs.csv", "title:string,text:string\nTitel,Der Hund bellt.\n"), tmp.newFolder("out"), "title");
	}
}
