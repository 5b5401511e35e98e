/*
 * Looks up a probability for every input word and returns a two-column table of "word" and
 * "total". Each word is read from the attribute named by the text attribute parameter and sent by
 * getP to a remote language-model service. The reply, taken as a base-10 logarithm, is turned into
 * a plain probability. The "total" column is the one WordNetTransformOperator reads in its None
 * mode.
 */
package com.solrevex.kobra.transformation;

import com.solrevex.example.Attribute;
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
import com.solrevex.parameter.ParameterTypeFile;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.Ontology;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class WordProbNGramOperator extends Operator {

    public static String PARAMETER_MODEL_FILE = "model";

    public static String PARAMETER_LANGUAGE = "language";

    public static String[] LANGUAGES = { "german", "english" };

    public static int GERMAN = 0;
    public static int ENGLISH = 1;

    public static String PARAMETER_TEXT_ATTRIBUTE = "text attribute";

    public static String PARAMETER_APPEND = "append";

    private final InputPort exampleSetInput = getInputPorts().createPort(
	    "example set", ExampleSet.class);

    private final OutputPort output = getOutputPorts().createPort(
	    "example set");

    public WordProbNGramOperator(OperatorDescription description) {
	super(description);
    }

    /**
     * Sends s in one HTTP GET and parses the whole reply, with its lines joined without
     * separators, as a single double; a reply that is not a number throws NumberFormatException,
     * which is not caught here.
     */
    public double getP(String s) throws UnsupportedEncodingException,
	    IOException {

	URL url = null;
	try {
	    // The word is URL-encoded as UTF-8 and appended as the value of the last query parameter,
	    // so spaces and non-ASCII letters survive the request.
	    url = new URL(
		    "http://weblm.research.microsoft.com/rest.svc/bing-body/2013-12/3/jp?u=YOUR_USER_TOKEN&p="
			    + URLEncoder.encode(String.valueOf(s), "utf-8"));
	} catch (MalformedURLException e) {
	    e.printStackTrace();
	}
	URLConnection connection = null;
	try {
	    connection = url.openConnection();
	} catch (IOException e) {
	    e.printStackTrace();
	}

	// Decodes the reply as UTF-8, the same encoding used for the query.
	BufferedReader in = new BufferedReader(new InputStreamReader(
		connection.getInputStream(), "utf-8"));

	StringBuffer buf = new StringBuffer();

	String inputLine;
	while ((inputLine = in.readLine()) != null)
	    buf.append(inputLine);

	return Double.parseDouble(buf.toString());
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.solrevex.operator.Operator#doWork()
     */
    @Override
    public void doWork() throws OperatorException {

	// If getData yields null, the loop is skipped and an empty table with the two columns is
	// delivered.
	ExampleSet wordProbs = exampleSetInput.getData(ExampleSet.class);

	List<Attribute> attributeList = new ArrayList<Attribute>();

	// The "word" column; its mapping turns each string into the index stored in the row.
	Attribute at = AttributeFactory.createAttribute("word", Ontology.STRING);

	attributeList.add(at);

	attributeList.add(AttributeFactory.createAttribute("total",
		Ontology.NUMERICAL));

	MemoryExampleTable table = new MemoryExampleTable(attributeList);

	DataRowFactory factory = new DataRowFactory(
		DataRowFactory.TYPE_DOUBLE_ARRAY, '.');

	if (wordProbs != null) {

	    for (int i = 0; i < wordProbs.size(); i++) {

		Example e = wordProbs.getExample(i);

		// Looked up on every example by the parameter's name, so each row must carry an attribute
		// with that name.
		Attribute wordAttribute = e.getAttributes().get(getParameterAsString(PARAMETER_TEXT_ATTRIBUTE));
		// The result is discarded; only the text attribute is read from the input.
		e.getAttributes().get("total");

		String w = e.getNominalValue(wordAttribute);

		try {

		    // The row is added once its values are set, so a word whose request fails is skipped.
		    DataRow row = factory.create(table.getNumberOfAttributes());

		    row.set(at, at.getMapping().mapString(w));

		    // getP's result is treated as a base-10 log probability: a reply of -3 becomes 10^-3 =
		    // 0.001, and a reply of 0 becomes 1.
		    row.set(attributeList.get(1), Math.pow(10.0, getP(w)));

		    table.addDataRow(row);

		} catch (IOException ioException) {
		    ioException.printStackTrace();
		}
	    }
	}

	ExampleSet set = new SimpleExampleSet(table);

	output.deliver(set);

    }

    /*
     * (non-Javadoc)
     * 
     * @see com.solrevex.operator.Operator#getParameterTypes()
     */
    @Override
    public List<ParameterType> getParameterTypes() {
	List<ParameterType> types = super.getParameterTypes();

	// The language, append and model parameters are declared here, but doWork never reads them.
	types.add(new ParameterTypeCategory(PARAMETER_LANGUAGE,
		"Specify language for the parser.", LANGUAGES, GERMAN));

	// The default "word" matches the name of the column this operator writes.
	types.add(new ParameterTypeString(PARAMETER_TEXT_ATTRIBUTE,
		"Attribute name of text columns of interest.", "word"));

	types.add(new ParameterTypeBoolean(PARAMETER_APPEND,
		"Shall sequence only be appended as additional attribute?",
		true));
	types.add(new ParameterTypeFile(
		PARAMETER_MODEL_FILE,
		"Choose File",
		".tagger",
		"/home/jdoe/Downloads/stanford-postagger-full-2014-01-04/models/german-fast.tagger"));
	
	return types;
    }

}
