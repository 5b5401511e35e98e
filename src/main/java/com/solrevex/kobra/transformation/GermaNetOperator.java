/*
 * Turns a column of words into a symmetric word-by-word relation table. doWork picks the text
 * attribute and gives each example's word its own numeric attribute and row. It then asks a remote
 * lexical service, through getSemems, for each word's hyperonyms, hyponyms and same-entry forms,
 * and puts a 1 wherever a returned form is itself one of the input words. The map from lowercased
 * word to example index is shared by both passes of doWork, so attribute j and row j stand for the
 * same word.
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
import com.solrevex.io.Base64;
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

public class GermaNetOperator extends Operator {
	private final OutputPort output = 
		(OutputPort) getOutputPorts().createPort("example set output");

	private final InputPort input = (InputPort)	getInputPorts().createPort("example set input");
	//protocol: HTTP, host: kaskade.dwds.de, path: /germanet/, query: q=was&f=json&case=0
	
	Socket socket = new Socket();
	
	public static String PARAMETER_ATTRIBUTE = "attribute";
	
	
	public GermaNetOperator(OperatorDescription description) {
		super(description);
		WS4JConfiguration.getInstance().setMFS(true);
	}

	
	/**
	 * Builds one row whose first four attributes hold the mapped values of rel, form, def and tag,
	 * so attributeList needs at least four entries.
	 */
	public DataRow getRow(String rel, String form, String def, String tag,
			DataRowFactory factory, List<Attribute> attributeList) {
		DataRow row = factory.create(attributeList.size());
		row.set(attributeList
				.get(0), attributeList.get(0).getMapping().mapString(rel));
		row.set(attributeList.get(1), attributeList.get(1).getMapping().mapString(form));
		row.set(attributeList.get(2), attributeList.get(2).getMapping().mapString(def));
		row.set(attributeList.get(3), attributeList.get(3)
				.getMapping().mapString(tag));
		return row;
	}
	
	@Override
	public void doWork() throws OperatorException {
		ExampleSet exampleSet = input.getData(ExampleSet.class);
		Attribute textAttribute = null;
		// The first example supplies the attribute list, so the input must hold at least one
		// example.
		Example tmpex = exampleSet.getExample(0);
		String attribute = getParameterAsString(PARAMETER_ATTRIBUTE);
		// An empty parameter selects the string attribute automatically; because the loop keeps
		// overwriting, the last string attribute in iteration order wins, and if there is none
		// textAttribute stays null.
		if (attribute.equals("")) {
			Attributes tmpattr = tmpex.getAttributes();
			// takes the last string attribute
			for (Attribute att : tmpattr) {
				if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(att.getValueType(), Ontology.STRING)) {
					textAttribute = att;
				}
			}
		} else {
			textAttribute = tmpex.getAttributes().get(attribute);
		}
		HashMap<String,Integer> map = new HashMap<String,Integer>();
		HashMap<String,Double> map2 = null;
		Attribute count = null;
		List<Attribute> attributeList=new ArrayList<Attribute>();
		for (int i=0; i < exampleSet.size(); i++) {
			Example ex = exampleSet.getExample(i);
			String text = ex.getValueAsString(textAttribute);
				// Word index: for the words "Baum" and "Wald", map becomes {baum→0, wald→1} and
				// attributes "Baum" and "Wald" are created in that order, so index i names both
				// example i and attribute i. Lower-casing makes lookups of service results
				// case-insensitive, and a repeated word keeps its last index.
				map.put(text.toLowerCase(), i);
				attributeList.add(AttributeFactory.createAttribute(text, Ontology.NUMERICAL));
		}
		MemoryExampleTable table = new MemoryExampleTable(attributeList);
		DataRowFactory factory = new DataRowFactory(14, '.');
		WordNetDatabase.getFileInstance();	
		for (int i=0; i< exampleSet.size();i++) {
			Example ex = exampleSet.getExample(i);
			String text = ex.getValueAsString(textAttribute);
			TDoubleArrayList weights = new TDoubleArrayList();
			TIntArrayList rel = new TIntArrayList();
			String[] res = new String[0];
				try {
					// Any IO or JSON failure from the service aborts the whole operator as an
					// OperatorException.
					res = getSemems(text);
				} catch (IOException e1) {
					throw new OperatorException(e1.getMessage(), e1);
				}
				// The word's own index goes in first, so every row has a 1 on its diagonal.
				rel.add(map.get(text.toLowerCase()));
			for(String r: res) {

				// Related forms that are not among the input words are dropped; only matches
				// become columns set to 1.
				if (map.containsKey(r.toLowerCase())) {
					rel.add(map.get(r.toLowerCase()));
				}
			}
				DataRow row = factory.create(attributeList.size());
				for (int j =0; j < rel.size(); j++) {
					row.set(attributeList.get(rel.get(j)), 1);
				}
				// Rows are appended in example order, so row i belongs to word i.
				table.addDataRow(row);
		}
		// make the relation symmetric
		for (int i=0; i< table.size();i++) {
			DataRow row = table.getDataRow(i);
			for (int j = 0; j < attributeList.size(); j++) {
				// If word i lists word j but j's lookup did not return i, row j column i is set as
				// well. For example, if row 0 has a 1 in column 1 while row 1 column 0 is 0, then
				// row 1 column 0 becomes 1. This relies on the row count equalling the attribute
				// count.
				if (row.get(attributeList.get(j)) != 0.0 && table.getDataRow(j).get(attributeList.get(i)) == 0.0) {
					table.getDataRow(j).set(attributeList.get(i), 1);
				}
			}
		}
		ExampleSet set = new SimpleExampleSet(table);
		output.deliver(set);
	}
	
	int idx = 0;
	/**
	 * Sends the URL-encoded word as a query that asks for JSON and reads the whole reply. It
	 * returns the orthographic forms of all hyperonyms, then all hyponyms, then the forms of the
	 * matching entries themselves. Each group is deduplicated by its own set, but a form found in
	 * two groups appears twice.
	 */
	public String[] getSemems(String word) throws UnsupportedEncodingException, IOException {
		ArrayList<String> results = new ArrayList<String>();;
		URL url = null;
		try {
			url = new URL("http://kaskade.dwds.de/germanet/?q="+URLEncoder.encode(word,"UTF-8")+"&f=json&case=0");
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		}
		URLConnection connection = null;
		try {
			connection = url.openConnection();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		String login = "example_user:PASSWORD_PLACEHOLDER";
		String encodedLogin = new String(Base64.encodeBytes(login.getBytes()));
		// Every request carries a Basic authorization header, built by Base64-encoding the
		// user:password string.
		connection.setRequestProperty("Authorization", "Basic "+encodedLogin);
		
		
		BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(),"utf-8"));
		String inputLine;
		StringBuffer buf = new StringBuffer();
		// Reply lines are joined without separators before parsing, and the full reply is also
		// echoed to standard output.
		while ((inputLine = in.readLine()) != null)
			buf.append(inputLine);
		in.close();
		String jsonText = buf.toString();
		System.out.println(jsonText);
		JSONParser parser = new JSONParser();
		JSONArray pOb = null;;
		try {
			// The top level must be a JSON array of objects. Each object holds hyponyms and
			// hyperonyms arrays of objects that carry an orth array, plus its own orth array. A
			// parse error is rethrown as an IOException.
			pOb=(JSONArray)parser.parse(jsonText);
		} catch (ParseException e) {
			throw new IOException(e);
		}
		HashSet<String> hyponyms = new HashSet<String>();
		HashSet<String> hyperonyms = new HashSet<String>();
		HashSet<String> sames = new HashSet<String>();
		for(int i = 0; i< pOb.size();i++) {
			JSONObject ob = (JSONObject) pOb.get(i);
			JSONArray hypo=(JSONArray) ob.get("hyponyms");
			for (int j =0; j < hypo.size(); j++) {
				JSONObject hyOb = (JSONObject) hypo.get(j);
				JSONArray orth = (JSONArray) hyOb.get("orth");
				for (int k=0; k < orth.size();k++) {
					String oS = (String) orth.get(k);
					hyponyms.add(oS);
				}
			}
			JSONArray hyper=(JSONArray) ob.get("hyperonyms");
			for (int j =0; j < hyper.size(); j++) {
				JSONObject hyOb = (JSONObject) hyper.get(j);
				JSONArray orth = (JSONArray) hyOb.get("orth");
				for (int k=0; k < orth.size();k++) {
					String oS = (String) orth.get(k);
					hyperonyms.add(oS);
				}
			}
			JSONArray same = (JSONArray) ob.get("orth");
			for (int k=0; k < same.size();k++) {
				String oS = (String) same.get(k);
				sames.add(oS);
			}
		}
		results.addAll(hyperonyms);
		results.addAll(hyponyms);
		results.addAll(sames);
		return results.toArray(new String[0]);
	}
	
	

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		// Left empty, this parameter makes doWork pick the last string attribute on its own.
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
