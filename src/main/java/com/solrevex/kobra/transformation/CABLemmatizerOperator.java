/*
 * Lemmatizes one string attribute by sending each example's text to a remote web service and
 * joining the lemmas in its JSON reply. The text attribute is picked from the attributes of the
 * first example. Each text is URL-encoded, appended to a fixed query and fetched. The reply is
 * then walked from body through sentences and tokens to each token's moot lemma and tag. The
 * result goes into a string attribute "Lemmas". Depending on the append parameter, that attribute
 * is added to the input set or forms a new one-column example set.
 */
package com.solrevex.kobra.transformation;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.set.SimpleExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.DataRow;
import com.solrevex.example.table.DataRowFactory;
import com.solrevex.example.table.MemoryExampleTable;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.Ontology;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class CABLemmatizerOperator extends Operator {

	public static String PARAMETER_MODEL_FILE = "model";
	public static String PARAMETER_LANGUAGE = "language";
	public static String LANGUAGES[] = { "german", "english" };
	public static int GERMAN = 0;
	public static int ENGLISH = 1;

	public static String PARAMETER_TEXT_ATTRIBUTE = "text attribute";
	public static String PARAMETER_APPEND = "append";
	private final InputPort exampleSetInput = getInputPorts().createPort(
			"example set", ExampleSet.class);
	private final OutputPort output = getOutputPorts().createPort(
			"example set");

	public CABLemmatizerOperator(OperatorDescription description) {
		super(description);

	}

	public void doWork() throws OperatorException {

		URL url = null;
		URLConnection con = null;
		// The server base and the fixed query string are concatenated with the encoded text to
		// form each request URL.
		String server = "http://www.deutschestextarchiv.de/demo/cab/";
		String query = "query?a=default&fmt=json&clean=1&pretty=1&raw=1&q=";

		/* get input example set */
		ExampleSet exampleSet = exampleSetInput.getData(ExampleSet.class);

		/* Determine text attributes to be analyzed */
		Attribute textAttribute = null;
		Example tmpex = exampleSet.getExample(0);
		Attributes tmpattr = tmpex.getAttributes();
		String colName = getParameterAsString(PARAMETER_TEXT_ATTRIBUTE);
		// With an empty name the last string attribute in iteration order wins. Example: title and
		// body are strings and count is numeric, so body is chosen. With a name, only a string
		// attribute of that name matches.
		for (Attribute att : tmpattr) {
			if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(att.getValueType(),
					Ontology.STRING)) {
				if (colName.equals(""))
					textAttribute = att;
				else if (colName.equals(att.getName()))
					textAttribute = att;
			}
		}

		// Reached when there is no string attribute at all or when the given name is not a string
		// attribute.
		if (textAttribute == null) {
			throw new OperatorException("No string attribute found for text attribute '"
					+ colName + "'.");
		}

		/* create new string attribute for the lemmatized text */
		Attribute newAtt = AttributeFactory.createAttribute("Lemmas",
				Ontology.STRING);
		List<Attribute> attributeList = new ArrayList<Attribute>();
		attributeList.add(newAtt);

		/*
		 * if no augmentation of the first example set is selected create new
		 * example set otherwise just append the new column
		 */
		boolean append = getParameterAsBoolean(PARAMETER_APPEND);
		MemoryExampleTable table = null;
		DataRowFactory factory = null;
		if (!append) {
			table = new MemoryExampleTable(attributeList);
			factory = new DataRowFactory(DataRowFactory.TYPE_DOUBLE_ARRAY, '.');
		} else {
			// The new column must be added both to the underlying table and to the set's regular
			// attributes, so that setValue and later readers see it.
			exampleSet.getExampleTable().addAttribute(newAtt);
			exampleSet.getAttributes().addRegular(newAtt);
		}

		/* iterate over examples and lemmatize -> delegate to cab-server */
		for (int i = 0; i < exampleSet.size(); i++) {
			Example ex = exampleSet.getExample(i);
			String text = ex.getValueAsString(textAttribute);
			try {
				// Encoding keeps spaces and umlauts valid in the URL, e.g. "Das Haus" becomes
				// "Das+Haus". UTF-8 is a charset every Java platform supports.
				text = URLEncoder.encode(text, "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			// If the request or parsing fails, the exception is printed and the example keeps its
			// own text in place of the lemmas.
			String lemmatized = "";
			String com1 = server + query + text;
			try {
				url = new URL(com1);
				System.out.println(com1);
				con = url.openConnection();
				BufferedReader in = new BufferedReader(new InputStreamReader(
						con.getInputStream(), "UTF-8"));
				// Lines are joined without separators; this is harmless because line breaks
				// between JSON tokens are only whitespace.
				StringBuffer buf = new StringBuffer();
				String inputLine;
				while ((inputLine = in.readLine()) != null)
					buf.append(inputLine);

				in.close();

				JSONParser parser = new JSONParser();
				JSONObject pOb = (JSONObject) parser.parse(buf.toString());
				// The expected reply holds a body array of sentences, each with a tokens array
				// whose entries carry a moot object with lemma and tag.
				JSONArray sentences = (JSONArray) pOb.get("body");
				String res = "";
				for (int k = 0; k < sentences.size(); k++) {
					JSONObject next = (JSONObject) sentences.get(k);
					JSONArray tokens = (JSONArray) next.get("tokens");
					for (int j = 0; j < tokens.size(); j++) {
						JSONObject nextToken = (JSONObject) tokens.get(j);
						JSONObject moot = (JSONObject) nextToken.get("moot");
						String lemma = (String) moot.get("lemma");
						String tag = (String) moot.get("tag");
						// A tag containing '$' glues its lemma to the previous one: "Haus"/NN then
						// "."/"$." gives "Haus ." trimmed to "Haus.". Otherwise each lemma is
						// followed by a space, so the result usually ends with one.
						if (tag.toString().contains("$")) {
							res = res.trim();
							res = res + lemma.toString();
						} else {
							res = res + lemma.toString() + " ";
						}
					}
				}
				lemmatized = res;
			} catch (IOException e) {
				e.printStackTrace();
				lemmatized = ex.getValueAsString(textAttribute);
			} catch (ParseException e) {
				e.printStackTrace();
				lemmatized = ex.getValueAsString(textAttribute);
			}

			/*
			 * if no appending only is chosen -- create new attribute and create
			 * new example set
			 */
			if (!append) {
				// Each example gets one new row, so the new set keeps the input order.
				DataRow row = factory.create(table.getNumberOfAttributes());
				table.addDataRow(row);
				// The string is registered in the attribute's nominal mapping and its index is
				// stored as the row value.
				row.set(attributeList.get(0), attributeList.get(0).getMapping()
						.mapString(lemmatized));
			} else {
				// In append mode newAtt and attributeList.get(0) are the same attribute, so the
				// value lands in the added column.
				ex.setValue(newAtt, attributeList.get(0).getMapping()
						.mapString(lemmatized));
			}
		}
		// Exactly one of the two sets is delivered, matching the table chosen before the loop.
		if (!append) {
			ExampleSet set = new SimpleExampleSet(table);
			output.deliver(set);
		} else {
			output.deliver(exampleSet);
		}

	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeCategory(PARAMETER_LANGUAGE,
				"Specify language for the parser.", LANGUAGES, 0));
		// An empty default selects the last string attribute, as in doWork.
		types.add(new ParameterTypeString(PARAMETER_TEXT_ATTRIBUTE,
				"Attribute name of text columns of interest.", ""));
		// Append defaults to true, so the input set is extended unless switched off.
		types.add(new ParameterTypeBoolean(PARAMETER_APPEND,
				"Shall sequence only be appended as additional attribute?",
				true));
		return types;
	}
}
