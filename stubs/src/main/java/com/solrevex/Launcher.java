/*
 * Stand-in for the host program's process runner. It does the host's part and no more: it reads the
 * plug-in's operator registry and a process file, creates each operator through its
 * OperatorDescription constructor, sets its parameters, hands data to its input ports, runs the
 * operators in order and prints every output that no later operator takes.
 *
 * A process file:
 * <process>
 *   <input id="words" file="words.csv"/>            a CSV file becomes an example set, any other a Document
 *   <operator id="lsi" key="lsi">                   an operator by registry key
 *     <parameter key="c" value="2"/>
 *   </operator>
 *   <connect from="words" to="lsi.example set"/>    from an input or "operator.output port" to "operator.input port"
 * </process>
 * A CSV header cell is name[:type[:role]], type one of string, nominal, binominal, numerical, real,
 * integer (without one: numerical where every cell is a number, else nominal), role e.g. label, id,
 * prediction, batch. Relative file names are read beside the process file.
 */
package com.solrevex;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.set.SimpleExampleSet;
import com.solrevex.example.table.DataRow;
import com.solrevex.example.table.MemoryExampleTable;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.text.Document;
import com.solrevex.parameter.ParameterTypeConfiguration;
import com.solrevex.tools.Ontology;

public class Launcher {

	/** The plug-in's operator registry on the class path. */
	public static final String REGISTRY = "com/solrevex/kobra/resources/OperatorsKobra.xml";

	/** A failure of the process itself, told in one line. */
	public static class ProcessError extends Exception {

		private static final long serialVersionUID = 1L;

		public ProcessError(String message) {
			super(message);
		}
	}

	private final Map<String, String> registry = new LinkedHashMap<String, String>();

	private final Map<String, IOObject> inputs = new HashMap<String, IOObject>();

	private final Map<String, Operator> operators = new LinkedHashMap<String, Operator>();

	/** The operators' outputs that no later operator takes, in process order. */
	private final Map<String, IOObject> results = new LinkedHashMap<String, IOObject>();

	public Launcher() throws ProcessError {
		// the host's own operators that the plug-in's processes need
		registry.put("apply_model", "com.solrevex.operator.ModelApplier");
		registry.put("linear_svm", "com.solrevex.operator.learner.functions.kernel.JMySVMLearner");
		InputStream in = Launcher.class.getClassLoader().getResourceAsStream(REGISTRY);
		if (in == null) {
			throw new ProcessError("operator registry " + REGISTRY + " not found on the class path");
		}
		Element root = parse(in, REGISTRY);
		NodeList list = root.getElementsByTagName("operator");
		for (int i = 0; i < list.getLength(); i++) {
			Element e = (Element) list.item(i);
			registry.put(e.getAttribute("key"), e.getAttribute("class"));
		}
	}

	public Map<String, String> getRegistry() {
		return registry;
	}

	private static Element parse(InputStream in, String name) throws ProcessError {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
		} catch (Exception e) {
			throw new ProcessError("cannot parse " + name + ": " + e.getMessage());
		}
	}

	/** An operator of the registry, created as the host creates it. */
	public Operator createOperator(String key) throws ProcessError {
		String className = registry.get(key);
		if (className == null) {
			throw new ProcessError("unknown operator key '" + key + "'");
		}
		try {
			Constructor<?> constructor = Class.forName(className).getConstructor(OperatorDescription.class);
			return (Operator) constructor.newInstance(new OperatorDescription(key, className));
		} catch (InvocationTargetException e) {
			throw new ProcessError("cannot create operator '" + key + "': " + e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new ProcessError("cannot create operator '" + key + "' (" + className + "): " + e);
		}
	}

	/** Runs a process file; returns the outputs no later operator takes, by "operator.port". */
	public Map<String, IOObject> run(File processFile) throws ProcessError, OperatorException {
		Element root;
		try (InputStream in = Files.newInputStream(processFile.toPath())) {
			root = parse(in, processFile.getPath());
		} catch (IOException e) {
			throw new ProcessError("cannot read process file '" + processFile + "'");
		}
		File base = processFile.getAbsoluteFile().getParentFile();
		List<Element> connections = new ArrayList<Element>();
		NodeList children = root.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (!(children.item(i) instanceof Element)) {
				continue;
			}
			Element e = (Element) children.item(i);
			if (e.getTagName().equals("input")) {
				File file = new File(e.getAttribute("file"));
				if (!file.isAbsolute()) {
					file = new File(base, e.getAttribute("file"));
				}
				inputs.put(e.getAttribute("id"), readInput(file));
			} else if (e.getTagName().equals("operator")) {
				Operator operator = createOperator(e.getAttribute("key"));
				NodeList params = e.getElementsByTagName("parameter");
				for (int j = 0; j < params.getLength(); j++) {
					Element p = (Element) params.item(j);
					operator.setParameter(p.getAttribute("key"), p.getAttribute("value"));
				}
				ParameterTypeConfiguration.openWizards(operator);
				operators.put(e.getAttribute("id"), operator);
			} else if (e.getTagName().equals("connect")) {
				connections.add(e);
			}
		}
		Map<String, List<InputPort>> targets = new HashMap<String, List<InputPort>>();
		for (Element c : connections) {
			String from = c.getAttribute("from");
			if (!inputs.containsKey(from)) {
				outputPort(from);
			}
			targets.computeIfAbsent(from, k -> new ArrayList<InputPort>()).add(inputPort(c.getAttribute("to")));
		}
		for (Map.Entry<String, List<InputPort>> t : targets.entrySet()) {
			if (inputs.containsKey(t.getKey())) {
				for (InputPort port : t.getValue()) {
					port.receive(inputs.get(t.getKey()));
				}
			}
		}
		for (Map.Entry<String, Operator> entry : operators.entrySet()) {
			entry.getValue().doWork();
			for (OutputPort out : entry.getValue().getOutputPorts().getAllPorts()) {
				String name = entry.getKey() + "." + out.getName();
				List<InputPort> to = targets.get(name);
				if (to == null) {
					if (out.getAnyDataOrNull() != null) {
						results.put(name, out.getAnyDataOrNull());
					}
				} else {
					for (InputPort port : to) {
						port.receive(out.getAnyDataOrNull());
					}
				}
			}
		}
		return results;
	}

	private Operator operatorOf(String reference) throws ProcessError {
		int dot = reference.indexOf('.');
		Operator operator = dot < 0 ? null : operators.get(reference.substring(0, dot));
		if (operator == null) {
			throw new ProcessError("no input or operator named '" + (dot < 0 ? reference : reference.substring(0, dot)) + "'");
		}
		return operator;
	}

	private OutputPort outputPort(String reference) throws ProcessError {
		return port(reference, false, operatorOf(reference).getOutputPorts().getPortByName(reference.substring(reference.indexOf('.') + 1)));
	}

	private InputPort inputPort(String reference) throws ProcessError {
		return port(reference, true, operatorOf(reference).getInputPorts().getPortByName(reference.substring(reference.indexOf('.') + 1)));
	}

	private static <P> P port(String reference, boolean input, P port) throws ProcessError {
		if (port == null) {
			int dot = reference.indexOf('.');
			throw new ProcessError("operator '" + reference.substring(0, dot) + "' has no " + (input ? "input" : "output") + " port '" + reference.substring(dot + 1) + "'");
		}
		return port;
	}

	public Operator getOperator(String id) {
		return operators.get(id);
	}

	/** A CSV file as an example set, any other file as a Document. */
	public static IOObject readInput(File file) throws ProcessError {
		String text;
		try {
			text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new ProcessError("cannot read input file '" + file.getPath() + "'");
		}
		return file.getName().toLowerCase().endsWith(".csv") ? readCSV(text) : new Document(text);
	}

	static List<List<String>> parseCSV(String text) {
		List<List<String>> rows = new ArrayList<List<String>>();
		List<String> row = new ArrayList<String>();
		StringBuilder cell = new StringBuilder();
		boolean quoted = false;
		boolean any = false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (quoted) {
				if (c == '"' && i + 1 < text.length() && text.charAt(i + 1) == '"') {
					cell.append('"');
					i++;
				} else if (c == '"') {
					quoted = false;
				} else {
					cell.append(c);
				}
			} else if (c == '"') {
				quoted = true;
				any = true;
			} else if (c == ',') {
				row.add(cell.toString());
				cell.setLength(0);
				any = true;
			} else if (c == '\n' || c == '\r') {
				if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') {
					i++;
				}
				if (any || cell.length() > 0) {
					row.add(cell.toString());
					rows.add(row);
				}
				row = new ArrayList<String>();
				cell.setLength(0);
				any = false;
			} else {
				cell.append(c);
				any = true;
			}
		}
		if (any || cell.length() > 0) {
			row.add(cell.toString());
			rows.add(row);
		}
		return rows;
	}

	private static boolean isMissing(String cell) {
		return cell.isEmpty() || cell.equals("?");
	}

	public static ExampleSet readCSV(String text) throws ProcessError {
		List<List<String>> rows = parseCSV(text);
		List<Attribute> attributes = new ArrayList<Attribute>();
		Map<Attribute, String> roles = new HashMap<Attribute, String>();
		List<String> header = rows.isEmpty() ? new ArrayList<String>() : rows.get(0);
		for (int j = 0; j < header.size(); j++) {
			String[] parts = header.get(j).trim().split(":", -1);
			int type = parts.length > 1 && !parts[1].isEmpty() ? valueType(parts[1]) : guessType(rows, j);
			Attribute attribute = new Attribute(parts[0], type);
			attributes.add(attribute);
			if (parts.length > 2 && !parts[2].isEmpty()) {
				roles.put(attribute, parts[2]);
			}
		}
		MemoryExampleTable table = new MemoryExampleTable(attributes);
		for (int i = 1; i < rows.size(); i++) {
			DataRow row = new DataRow(attributes.size());
			for (int j = 0; j < attributes.size(); j++) {
				Attribute attribute = attributes.get(j);
				String cell = j < rows.get(i).size() ? rows.get(i).get(j) : "";
				if (attribute.isNominal()) {
					row.set(attribute, isMissing(cell) ? Double.NaN : attribute.getMapping().mapString(cell));
				} else {
					row.set(attribute, isMissing(cell) ? Double.NaN : Double.parseDouble(cell.trim()));
				}
			}
			table.addDataRow(row);
		}
		return new SimpleExampleSet(table, roles);
	}

	/** The type names of a CSV header, as the README lists them. */
	private static int valueType(String name) throws ProcessError {
		switch (name.toLowerCase()) {
		case "string":
			return Ontology.STRING;
		case "nominal":
			return Ontology.NOMINAL;
		case "binominal":
			return Ontology.BINOMINAL;
		case "numerical":
			return Ontology.NUMERICAL;
		case "real":
			return Ontology.REAL;
		case "integer":
			return Ontology.INTEGER;
		default:
			throw new ProcessError("unknown value type '" + name + "' in a CSV header");
		}
	}

	private static int guessType(List<List<String>> rows, int column) {
		for (int i = 1; i < rows.size(); i++) {
			String cell = column < rows.get(i).size() ? rows.get(i).get(column).trim() : "";
			if (!isMissing(cell)) {
				try {
					Double.parseDouble(cell);
				} catch (NumberFormatException e) {
					return Ontology.NOMINAL;
				}
			}
		}
		return Ontology.NUMERICAL;
	}

	private static String quote(String cell) {
		if (cell.contains(",") || cell.contains("\"") || cell.contains("\n") || cell.contains("\r")) {
			return "\"" + cell.replace("\"", "\"\"") + "\"";
		}
		return cell;
	}

	/** An example set as CSV: a header line of names (special attributes first), then one line an example. */
	public static String toCSV(ExampleSet set) {
		List<Attribute> columns = new ArrayList<Attribute>(set.getAttributes().getSpecialAttributes().values());
		for (Attribute a : set.getAttributes()) {
			columns.add(a);
		}
		StringBuilder b = new StringBuilder();
		for (int j = 0; j < columns.size(); j++) {
			b.append(j > 0 ? "," : "").append(quote(columns.get(j).getName()));
		}
		b.append('\n');
		for (Example example : set) {
			for (int j = 0; j < columns.size(); j++) {
				b.append(j > 0 ? "," : "").append(quote(example.getValueAsString(columns.get(j))));
			}
			b.append('\n');
		}
		return b.toString();
	}

	public static void print(Map<String, IOObject> results, PrintStream out) {
		for (Map.Entry<String, IOObject> result : results.entrySet()) {
			out.println("== " + result.getKey());
			if (result.getValue() instanceof ExampleSet) {
				out.print(toCSV((ExampleSet) result.getValue()));
			} else {
				out.println(result.getValue());
			}
		}
	}

	public static void main(String[] args) {
		if (args.length != 1) {
			System.err.println("usage: Launcher PROCESS_FILE");
			System.exit(2);
		}
		try {
			print(new Launcher().run(new File(args[0])), System.out);
			// the run ends here, also where a dialog is only hidden and keeps the window system running
			System.exit(0);
		} catch (ProcessError e) {
			System.err.println("kobra: " + e.getMessage());
			System.exit(1);
		} catch (OperatorException e) {
			System.err.println("kobra: operator failed: " + e.getMessage());
			System.exit(1);
		}
	}
}
