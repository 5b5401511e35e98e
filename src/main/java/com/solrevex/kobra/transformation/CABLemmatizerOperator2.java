/*
 * Lemmatizes a string attribute through the same remote service, optionally word by word, with a
 * cache kept on disk. At the start, two serialized Trove maps are loaded from the working
 * directory: mapTokens.ser maps URL-encoded text to an ID, and mapLemmas.ser maps an ID to a lemma
 * string. Each word, or the whole text when tokenizing is off, is looked up in that cache. A miss
 * is sent to the service and its lemmas are stored under a new ID. After the result set is
 * delivered, both maps are written back, so later runs skip texts already looked up.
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

import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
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

public class CABLemmatizerOperator2 extends Operator {

	public static String PARAMETER_MODEL_FILE = "model";
	public static String PARAMETER_LANGUAGE = "language";
	public static String LANGUAGES[] = { "german", "english" };
	public static int GERMAN = 0;
	public static int ENGLISH = 1;

	public static String PARAMETER_TEXT_ATTRIBUTE = "text attribute";
	public static String PARAMETER_APPEND = "append";
	public static String PARAMETER_TOKENINZE = "tokenize";
	private final InputPort exampleSetInput = getInputPorts().createPort(
			"example set", ExampleSet.class);
	private final OutputPort output = getOutputPorts().createPort(
			"example set");
	
	/**
	 * lemmas maps a cache ID to the joined lemmas of one request; tokens maps the URL-encoded
	 * request text to that ID.
	 */
	TIntObjectHashMap<String> lemmas;
	TObjectIntHashMap<String> tokens;
	

	public CABLemmatizerOperator2(OperatorDescription description) {
		super(description);

	}
	/**
	 * The next free cache ID; after loading it is raised to one past the highest stored key.
	 */
	int nextId = 0;

	public void doWork() throws OperatorException {
		/* load the token/lemma cache of previous runs */
		File f = new File("mapTokens.ser");
		if (f.exists()){
			try {
				FileInputStream fileIn = new FileInputStream(f);
				ObjectInputStream in = new ObjectInputStream(fileIn);
				tokens = (TObjectIntHashMap<String>) in.readObject();
				in.close();
				fileIn.close();
				f = new File("mapLemmas.ser");
				if (f.exists()){
				fileIn = new FileInputStream(f);
				 in = new ObjectInputStream(fileIn);
				lemmas = (TIntObjectHashMap<String>) in.readObject();
				in.close();
				fileIn.close();
				// Example: keys {0, 1, 4} raise nextId to 5, so new entries never overwrite loaded
				// ones.
				for (int i:lemmas.keys()){
					if ((i) >= nextId)
						nextId = i + 1;
				}
				}
		      }catch(Exception e) {
		         e.printStackTrace();
		        tokens = new TObjectIntHashMap<String>();
		        lemmas = new TIntObjectHashMap<String>();
		      }
			
		}else 
		{
			tokens = new TObjectIntHashMap<String>();
			lemmas = new TIntObjectHashMap<String>();
		}
		
		 

		URL url = null;
		URLConnection con = null;
		String server = "http://www.deutschestextarchiv.de/demo/cab/";
		String query = "query?a=default&fmt=json&clean=1&pretty=1&raw=1&q=";

		/* get input example set */
		ExampleSet exampleSet = exampleSetInput.getData(ExampleSet.class);

		/* Determine text attributes to be analyzed */
		Attribute textAttribute = null;
		Example tmpex = exampleSet.getExample(0);
		Attributes tmpattr = tmpex.getAttributes();
		String colName = getParameterAsString(PARAMETER_TEXT_ATTRIBUTE);
		for (Attribute att : tmpattr) {
			if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(att.getValueType(),
					Ontology.STRING)) {
				if (colName.equals(""))
					textAttribute = att;
				else if (colName.equals(att.getName()))
					textAttribute = att;
			}
		}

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
			exampleSet.getExampleTable().addAttribute(newAtt);
			exampleSet.getAttributes().addRegular(newAtt);
		}
		
		// When true, the text is split into words and each word is looked up or sent on its own.
		boolean tokenize = getParameterAsBoolean(PARAMETER_TOKENINZE);

		/* iterate over examples and lemmatize -> delegate to cab-server */
		for (int i = 0; i < exampleSet.size(); i++) {
			Example ex = exampleSet.getExample(i);
			String texts = ex.getValueAsString(textAttribute);
			String[] words = null;	
			// Splitting on a single space means two adjacent spaces yield an empty word, which is
			// looked up like any other.
			if (tokenize)
				  words = texts.split(" ");
			else 
				words = new String[]{texts};
			String res = "";
			String lemmatized = "";
			for (String text: words){
				String word = text;
			try {
				// The cache key is the encoded form, so it equals the text placed in the query.
				text = URLEncoder.encode(text, "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			
			// A cache hit appends the stored lemma string plus a space; tags are not cached, so
			// hits never glue punctuation to the previous lemma.
			if (tokens.contains(text)){
				String lemma = lemmas.get(tokens.get(text));
				res = res + lemma.toString() + " ";
			}else {
			String com1 = server + query + text;
			try {
				url = new URL(com1);
				System.out.println(com1);
				con = url.openConnection();
				BufferedReader in = new BufferedReader(new InputStreamReader(
						con.getInputStream(), "UTF-8"));
				StringBuffer buf = new StringBuffer();
				String inputLine;
				while ((inputLine = in.readLine()) != null)
					buf.append(inputLine);

				in.close();

				JSONParser parser = new JSONParser();
				JSONObject pOb = (JSONObject) parser.parse(buf.toString());
				JSONArray sentences = (JSONArray) pOb.get("body");
				// got collects only the lemmas of this request, while res grows over the whole
				// example.
				String got = "";
				for (int k = 0; k < sentences.size(); k++) {
					JSONObject next = (JSONObject) sentences.get(k);
					JSONArray jtokens = (JSONArray) next.get("tokens");
					for (int j = 0; j < jtokens.size(); j++) {
						JSONObject nextToken = (JSONObject) jtokens.get(j);
						JSONObject moot = (JSONObject) nextToken.get("moot");
						String lemma = (String) moot.get("lemma");
						// The replacement is the encoded text, so a word like "Häuser" with an
						// empty lemma appears as "H%C3%A4user".
						if (lemma.trim().length() == 0)
							lemma = text;
						String tag = (String) moot.get("tag");
						if (tag.toString().contains("$")) {
							res = res.trim();
							res = res + lemma.toString();
							got = got.trim() + lemma;
						} else {
							res = res + lemma.toString() + " ";
							got = got + lemma + " ";
						}
						// The cached text maps to the lemmas of all tokens its request returned.
						lemmas.put(nextId, got.trim());
						tokens.put(text, nextId);
					}
				}
				// One ID is used per request, after all its tokens. Example: tokens "Haus" and "."
				// store lemmas[id] as "Haus" and then "Haus.", and the text maps to that ID.
				nextId++;
				lemmatized = res;
			
			} catch (IOException e) {
				e.printStackTrace();
				// On failure the unencoded word is used and nothing is cached, so the same word is
				// requested again next time.
				res = res + word + " ";
			} catch (ParseException e) {
				e.printStackTrace();
				res = res + word + " ";
			}}
			}
			// res is built up over all words, so this assignment replaces the value set inside the
			// loop; a word whose request failed stands in for its own lemma.
			lemmatized = res;
			/*
			 * if no appending only is chosen -- create new attribute and create
			 * new example set
			 */
			if (!append) {
				DataRow row = factory.create(table.getNumberOfAttributes());
				table.addDataRow(row);
				row.set(attributeList.get(0), attributeList.get(0).getMapping()
						.mapString(lemmatized));
			} else {
				ex.setValue(newAtt, attributeList.get(0).getMapping()
						.mapString(lemmatized));
			}
		}
		if (!append) {
			ExampleSet set = new SimpleExampleSet(table);
			output.deliver(set);
		} else {
			output.deliver(exampleSet);
		}
		
		/* store the token/lemma cache for later runs */
		try {
	         // The cache is saved after delivery in every run; a write error is only printed.
	         FileOutputStream fileOut =
	         new FileOutputStream("mapTokens.ser");
	         ObjectOutputStream out = new ObjectOutputStream(fileOut);
	         out.writeObject(tokens);
	         out.close();
	         fileOut.close();
	        
	          fileOut =
		         new FileOutputStream("mapLemmas.ser");
		         out = new ObjectOutputStream(fileOut);
		         out.writeObject(lemmas);
		         out.close();
		         fileOut.close();
	         
	      }catch(IOException i) {
	          i.printStackTrace();
	      }
		

	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeCategory(PARAMETER_LANGUAGE,
				"Specify language for the parser.", LANGUAGES, 0));
		types.add(new ParameterTypeString(PARAMETER_TEXT_ATTRIBUTE,
				"Attribute name of text columns of interest.", ""));
		types.add(new ParameterTypeBoolean(PARAMETER_APPEND,
				"Shall sequence only be appended as additional attribute?",
				true));
		// Defaults to word-wise lookup, which lets the cache reuse single words across examples.
		types.add(new ParameterTypeBoolean(PARAMETER_TOKENINZE,
				"Lematize token-wise instead of sentence-wise?",
				true));
		return types;
	}
	
}
