/*
 * Builds a square, symmetric 0/1 relatedness matrix over the words in one text column, with one
 * numeric attribute per input word and one row per input example. doWork first maps each
 * lower-cased word to its example index. For each word it asks getSemems for the hyperonyms,
 * hyponyms and synonyms returned by an OpenThesaurus JSON query, then sets 1.0 in the word's own
 * column and in the column of each returned term that is also among the input words. A final pass
 * mirrors every set cell so that cell (i, j) and cell (j, i) agree. A failed lookup ends the
 * operator with an OperatorException.
 */
package com.solrevex.kobra.transformation;

import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.set.SimpleExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.DataRow;
import com.solrevex.example.table.DataRowFactory;
import com.solrevex.example.table.MemoryExampleTable;
import com.solrevex.kobra.reader.Socket;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.Ontology;

import edu.cmu.lti.ws4j.util.WS4JConfiguration;
import edu.smu.tspell.wordnet.WordNetDatabase;

import gnu.trove.TIntArrayList;
import gnu.trove.list.array.TDoubleArrayList;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Builds a word relatedness matrix from the OpenThesaurus synonyms, hyponyms
 * and hyperonyms of each word.
 */
public class OpenThesaurusOperator extends Operator {

	private final OutputPort output = getOutputPorts().createPort(
			"example set output");
	private final InputPort input = getInputPorts().createPort(
			"example set input");

	Socket socket = new Socket();
	public static String PARAMETER_ATTRIBUTE = "attribute";
	
	public OpenThesaurusOperator(OperatorDescription description) {
		super(description);
		// Switches on the MFS setting of the shared WS4J configuration instance when the operator
		// is constructed, before any doWork call.
		WS4JConfiguration.getInstance().setMFS(true);
	}
			
	
	/**
	 * Fills a new row with four nominal values, rel, form, def and tag, in list order, so
	 * attributeList must hold at least four attributes with nominal mappings.
	 */
	public DataRow getRow(String rel, String form, String def, String tag, 
			DataRowFactory factory, List<com.solrevex.example.Attribute> attributeList){
		DataRow row = factory.create(attributeList.size());
		
		row.set(attributeList.get(0), attributeList.get(0).getMapping().mapString(rel));
		row.set(attributeList.get(1), attributeList.get(1).getMapping().mapString(form));
		row.set(attributeList.get(2), attributeList.get(2).getMapping().mapString(def));
		row.set(attributeList.get(3), attributeList.get(3).getMapping().mapString(tag));

		return row;
	}

	public void doWork() throws OperatorException {
		ExampleSet exampleSet = input.getData(ExampleSet.class);

		// Only the first example's attributes are inspected. With an empty parameter the loop
		// keeps overwriting its choice, so the last string-typed attribute wins; otherwise the
		// attribute is looked up by its name.
		com.solrevex.example.Attribute textAttribute = null;
		Example tmpex = exampleSet.getExample(0);
		String attribute = getParameterAsString(PARAMETER_ATTRIBUTE);
		if (attribute.equals("")){
			com.solrevex.example.Attributes tmpattr = tmpex.getAttributes();
			for (com.solrevex.example.Attribute att : tmpattr){
				if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(
						att.getValueType(), com.solrevex.tools.Ontology.STRING)) {
					textAttribute = att;
				}
			}		
		} else {
			textAttribute = tmpex.getAttributes().get(attribute); 
		}
		HashMap<String, Integer> map = new HashMap<String, Integer>();
		HashMap<String, Double> map2 = null;
		com.solrevex.example.Attribute count = null;
		List<com.solrevex.example.Attribute> attributeList = new ArrayList<com.solrevex.example.Attribute>();
		for (int i = 0; i < exampleSet.size(); i++){
			Example ex = exampleSet.getExample(i);
			String text = ex.getValueAsString(textAttribute);
			// A word that occurs twice, ignoring case, keeps the index of its last occurrence in
			// the map, while each occurrence still gets its own attribute.
			map.put(text.toLowerCase(), i);
			attributeList.add(AttributeFactory.createAttribute(
					text, com.solrevex.tools.Ontology.NUMERICAL));
		}
		MemoryExampleTable table = new MemoryExampleTable(attributeList);

		DataRowFactory factory = new DataRowFactory(14,
				'.');

		
		WordNetDatabase.getFileInstance();
		for (int i = 0; i < exampleSet.size(); i++){
			Example ex = exampleSet.getExample(i);
			String text = ex.getValueAsString(textAttribute);
			new TDoubleArrayList();
			TIntArrayList rel = new TIntArrayList();
			String[] res = new String[0];
			try {
				res = getSemems(text);
			} catch (IOException e) {
				throw new OperatorException(e.getMessage(), e);
			}
			// This lookup finds the word, because every input word was put into the map above; the
			// word's own index gives the 1.0 on the diagonal.
			rel.add(map.get(text.toLowerCase())); //has max relatedness to itself in the order of map 
			for (String r : res){
				// Returned terms are compared in lower case, so case differences between the
				// thesaurus and the input do not block a match; terms not among the input words
				// are dropped.
				if (map.containsKey(r.toLowerCase())){
					rel.add(map.get(r.toLowerCase()));
				}					
			}
			// Rows are added in example order, so row i belongs to example i, and column j to the
			// attribute built from example j; the mirroring pass relies on this pairing.
			DataRow row = factory.create(attributeList.size());
			for (int j = 0; j < rel.size(); j++){
				row.set(attributeList.get(rel.get(j)), 1.0);
			}
			table.addDataRow(row);
		}
		// The table has as many rows as attributes, so the matrix is square. Example: if "Auto" at
		// index 0 lists "Wagen" at index 2 but not the reverse, cell (0, 2) is 1 and cell (2, 0)
		// is 0, so cell (2, 0) is set to 1.
		for (int i = 0; i < table.size(); i++){
			DataRow row = table.getDataRow(i);
			for (int j = 0; j < attributeList.size(); j++){
				// Cells are only ever raised to 1.0 and never cleared, so a single pass leaves
				// every nonzero cell with a nonzero mirror.
				if (row.get(attributeList.get(j)) != 0 && table.getDataRow(j).get(attributeList.get(i)) == 0){
					table.getDataRow(j).set(attributeList.get(i), 1.0);
				}
					
			}
		}		
		ExampleSet set = new SimpleExampleSet(table);
		output.deliver(set);
	}

	int idx = 0;

	/**
	 * Sends a query with the word URL-encoded as UTF-8, reads the whole response into one string
	 * and parses it as a JSON array of synset objects. Each object's "orth" array holds synonyms,
	 * and its "hyponyms" and "hyperonyms" arrays hold objects with their own "orth" arrays.
	 */
	public String[] getSemems(String word) throws UnsupportedEncodingException,
			IOException {
		ArrayList<String> results = new ArrayList<String>();

		URL url = null;
		try {
			url = new URL(
					"http://kaskade.dwds.de/openthesaurus/?q="
							+ URLEncoder.encode(String.valueOf(word), "utf-8") + "&f=json&case=0");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		URLConnection connection = null;
		try {
			connection = url.openConnection();
		} catch (IOException e) {
			e.printStackTrace();
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(
				connection.getInputStream(), "utf-8"));
		StringBuffer buf = new StringBuffer();
		String inputLine;
		while ((inputLine = in.readLine()) != null) {
			buf.append(inputLine);
		}
		in.close();
		String jsonText = buf.toString();
		// The raw JSON response is printed to standard output for every word looked up.
		System.out.println(jsonText);
		JSONParser parser = new JSONParser();
		JSONArray pOb = null;
		try {
			// A response that is not valid JSON is rethrown as IOException, which doWork turns
			// into an OperatorException.
			pOb = (JSONArray) parser.parse(jsonText);
		} catch (ParseException e) {
			throw new IOException(e);
		}
		HashSet<String> hyponyms = new HashSet<String>();
		HashSet<String> hyperonyms = new HashSet<String>();
		HashSet<String> sames = new HashSet<String>();
		// Sets remove duplicates within each category only, so a term can still appear in more
		// than one category.
		for (int i = 0; i < pOb.size(); i++){
			JSONObject ob = (JSONObject) pOb.get(i);
			JSONArray hypo = (JSONArray) ob.get("hyponyms");
			for (int j = 0; j < hypo.size(); j++){
				JSONObject hyOb = (JSONObject) hypo.get(j);
				JSONArray orth = (JSONArray) hyOb.get("orth");
				for (int k = 0; k < orth.size(); k++){
					String oS = (String) orth.get(k);
					hyponyms.add(oS);
				}
			} 
			JSONArray hyper = (JSONArray) ob.get("hyperonyms");
			for (int j = 0; j < hyper.size(); j++){
				JSONObject hyOb = (JSONObject) hyper.get(j);
				JSONArray orth = (JSONArray) hyOb.get("orth");
				for (int k = 0; k < orth.size(); k++){
					String oS = (String) orth.get(k);
					hyperonyms.add(oS);
				}
			}
			JSONArray same = (JSONArray) ob.get("orth");
			for (int k = 0; k < same.size(); k++){
				String oS = (String) same.get(k);
				sames.add(oS);
			}
		}
		// Results list the hyperonyms first, then the hyponyms, then the synonyms. doWork only
		// tests membership, so this order does not change the matrix.
		results.addAll(hyperonyms);
		results.addAll(hyponyms);
		results.addAll(sames);
		return results.toArray(new String[0]);
	}


	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		// An empty value makes doWork use the last string attribute of the first example.
		ParameterType type = new ParameterTypeString(PARAMETER_ATTRIBUTE,
				"The attribute of the words.");
		types.add(type);
		type.setExpert(false);
		types.add(type);
		return types;
	}
	
	public static void main(String[] args) {
		
	}

}
