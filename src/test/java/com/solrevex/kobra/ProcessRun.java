package com.solrevex.kobra;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import com.solrevex.Launcher;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.IOObject;

/**
 * Test helper: writes a process file and its inputs into a folder and runs it through the registry
 * and the launcher, as the README's start command does.
 */
public class ProcessRun {

	public final File dir;

	public Map<String, IOObject> results;

	public ProcessRun(File dir) {
		// The folder must exist already; the tests hand in a TemporaryFolder root.
		this.dir = dir;
	}

	public ProcessRun file(String name, String content) throws IOException {
		File file = new File(dir, name);
		// Creates parent folders, so names like corpus/a.xml work; an existing file is
		// overwritten.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return this;
	}

	/** Writes the process file around the process's elements. */
	private File process(String process) throws IOException {
		file("process.xml", "<process>\n" + process + "\n</process>\n");
		return new File(dir, "process.xml");
	}

	/**
	 * results maps output names such as 'a.example output set' to what the launcher delivered.
	 */
	public ProcessRun run(String process) throws Exception {
		results = new Launcher().run(process(process));
		return this;
	}

	/**
	 * Runs the process in a JVM of its own through the main of the class given (the launcher's, or
	 * one that hands on to it), as the README's start command does; returns what it printed, or
	 * null if it did not end within a minute.
	 */
	public String start(Class<?> main, String process) throws Exception {
		File out = new File(dir, "out.txt");
		// Uses the running JVM and class path so the child sees the test classes; stderr goes into
		// the same file.
		Process java = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				main.getName(), process(process).getPath()).redirectErrorStream(true).redirectOutput(out).start();
		// On timeout the child is killed and null is returned, so a hung run differs from one that
		// printed nothing.
		if (!java.waitFor(1, TimeUnit.MINUTES)) {
			java.destroyForcibly();
			return null;
		}
		return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * A missing output name gives null; the cast fails if the output is not an ExampleSet.
	 */
	public ExampleSet set(String output) {
		return (ExampleSet) results.get(output);
	}

	public String csv(String output) {
		return Launcher.toCSV(set(output));
	}
}
