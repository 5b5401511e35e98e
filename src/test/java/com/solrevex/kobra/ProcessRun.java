package com.solrevex.kobra;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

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
		this.dir = dir;
	}

	public ProcessRun file(String name, String content) throws IOException {
		File file = new File(dir, name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return this;
	}

	public ProcessRun run(String process) throws Exception {
		file("process.xml", "<process>\n" + process + "\n</process>\n");
		results = new Launcher().run(new File(dir, "process.xml"));
		return this;
	}

	public ExampleSet set(String output) {
		return (ExampleSet) results.get(output);
	}

	public String csv(String output) {
		return Launcher.toCSV(set(output));
	}
}
