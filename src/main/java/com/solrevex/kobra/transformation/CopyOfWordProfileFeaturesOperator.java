/*
 * Builds word-sense feature rows from a table of sample texts and a sense dictionary, using
 * word-profile co-occurrence data fetched over HTTP. doWork first reads the dictionary into a
 * key-word-to-senses map and a sense-to-definition map. It then fetches a profile for every
 * definition token, text token and key word that lacks a cached profile, optionally seeding the
 * cache from a serialized file. Next it emits one row per sample and dictionary sense of its key
 * word (only the sample's own sense unless augmentation is on), holding a Lesk overlap count and
 * per-relation sums from match3. LemmasToIdx and relToIdx are shared by doWork and the fetch
 * methods, which add to them as new lemmas and relation names arrive.
 */
package com.solrevex.kobra.transformation;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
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
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.Ontology;

import gnu.trove.map.hash.TIntDoubleHashMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class CopyOfWordProfileFeaturesOperator extends Operator {

	private final OutputPort output = getOutputPorts().createPort("example set output");
	/**
	 * Sample set: must contain the columns named by the key-samples and text-samples parameters,
	 * plus a column with the same name as the dictionary sense column.
	 */
	private final InputPort input = getInputPorts().createPort("example set input sample texts");
	/**
	 * Dictionary set: one row per key word, sense and definition part; several rows for one sense
	 * have their definitions joined.
	 */
	private final InputPort inputD = getInputPorts().createPort("example set input dictionary");

	Socket socket = new Socket();

	public static String PARAMETER_ATTRIBUTE = "attribute";

	public static String PARAMETER_SENSE_DICT = "sense dictionary";
	public static String PARAMETER_KEY_DICT = "key dictionary";
	public static String PARAMETER_DEFINITION_DICT = "definition dictionary";

	public static String PARAMETER_KEY_SAMPLES = "key samples";
	public static String PARAMETER_TEXT_SAMPLES = "text samples";

	public static String PARAMETER_WORD = "query";

	public static String PARAMETER_INCLUDE_NONLIKELY = "none likely";

	public static String PARAMETER_KEYWORD_REG = "key word regularization";

	public static String PARAMETER_SUMLOGDICES = "sum up log dices";
	
	public static String PARAMETER_AUGEMENT = "augement";
	
	public static String PARAMETER_TRAINSIZE = "train size";	
	
	/**
	 * Seeds relToIdx with the 27 relation names at indices 0 to 26, in the same order that
	 * getJSONString requests them; these indices address the 27-slot arrays used by the match and
	 * setRelations methods.
	 */
	public CopyOfWordProfileFeaturesOperator(OperatorDescription description) {
		super(description);
		
		relToIdx = new HashMap<String, Integer>();
		
		String[] ar = { "KON", "GMOD", "~GMOD", "SUBJ", "~SUBJ", "SUBJA", "~SUBJA", "SUBJP", "~SUBJP", "OBJ",
				"~OBJ", "OBJA", "~OBJA", "OBJD", "~OBJD", "PRED", "~PRED", "ADV", "~ADV", "ATTR", "~ATTR", "KOM",
				"~KOM", "PP", "~PP", "VZ", "~VZ" }; 
		for (int i=0;i<ar.length;i++)
			relToIdx.put(ar[i], i);		
	}

	/**
	 * Fills a row whose first four attributes are nominal columns for relation, form, definition
	 * and tag, mapping each string through that attribute's own nominal mapping; attributeList
	 * must hold at least four such attributes, and the rest of the row is left as created.
	 */
	public DataRow getRow(String rel, String form, String def,
			String tag, DataRowFactory factory, List<Attribute> attributeList) {
		DataRow row = factory.create(attributeList.size());

		row.set(attributeList.get(0), attributeList.get(0).getMapping()
				.mapString(rel));

		row.set(attributeList.get(1), attributeList.get(1).getMapping()
				.mapString(form));

		row.set(attributeList.get(2), attributeList.get(2).getMapping()
				.mapString(def));

		row.set(attributeList.get(3), attributeList.get(3).getMapping()
				.mapString(tag));

		return row;
	}

	/**
	 * Both flags are overwritten from parameters at the start of doWork and read by the match
	 * methods, so those methods reflect the parameters only once doWork has begun.
	 */
	public boolean doKeyWordRegularization = false;
	public boolean sumUpLogDices = true;

	public void doWork() throws OperatorException {
		
		doKeyWordRegularization = getParameterAsBoolean(PARAMETER_KEYWORD_REG);
		sumUpLogDices = getParameterAsBoolean(PARAMETER_SUMLOGDICES);
		boolean doAugementation = getParameterAsBoolean(PARAMETER_AUGEMENT);
		int trainsize = getParameterAsInt(PARAMETER_TRAINSIZE);
		
		// key word -> senses
		HashMap<String, ArrayList<String>> mapS = new HashMap<String, ArrayList<String>>();

		// defs
		HashMap<String, String> mapD = new HashMap<String, String>();

		ExampleSet exampleSet = input.getData(ExampleSet.class);

		Attribute textAttribute = null;
		// Reading example 0 requires the sample set to be non-empty; this example is used later
		// only to check for a label.
		Example exOld = exampleSet.getExample(0);
		String attName = getParameterAsString(PARAMETER_ATTRIBUTE);

		// import sense dictionary
		String key_D = getParameterAsString(PARAMETER_KEY_DICT);
		String definition_D = getParameterAsString(PARAMETER_DEFINITION_DICT);
		String sense_D = getParameterAsString(PARAMETER_SENSE_DICT);

		HashMap<String, HashMap<String, double[]>> mapP = new HashMap<String, HashMap<String, double[]>>();
		TIntObjectHashMap<TIntObjectHashMap<TIntDoubleHashMap>> map = new TIntObjectHashMap<TIntObjectHashMap<TIntDoubleHashMap>>();

		ExampleSet exampleSetD = inputD.getData(ExampleSet.class);
		for (int i = 0; i < exampleSetD.size(); i++) {
			Example ex = exampleSetD.getExample(i);

			Attribute key_D_att = ex.getAttributes().get(key_D);
			Attribute def_D_att = ex.getAttributes().get(definition_D);
			Attribute sense_D_att = ex.getAttributes().get(sense_D);

			// Senses are trimmed before use as keys, so rows whose sense differs only in
			// surrounding spaces share one definition; key words are not trimmed.
			String s = ex.getNominalValue(sense_D_att).trim();
			
			String d = "";
			if (mapD.containsKey(s))
				d = mapD.get(s);
			// Each row appends a space and then its definition, so the stored text starts with a
			// space. Example: rows for sense A with "x y" and "z" give " x y z", whose split
			// yields an empty first token followed by x, y and z.
			mapD.put(s, d + " " + ex.getNominalValue(def_D_att));

			// A sense is added once per dictionary row, so a key with two rows for the same sense
			// lists it twice and later yields two output rows for each matching sample.
			ArrayList<String> tmp_L = mapS.get(ex
					.getNominalValue(key_D_att));
			if (tmp_L == null) {
				tmp_L = new ArrayList<String>();
				mapS.put(ex.getNominalValue(key_D_att), tmp_L);
			}

			tmp_L.add(s);
		}

		// A profile map serialized under this name in the working directory seeds the cache, so
		// lemma ids it holds skip the HTTP request; a failed read is printed and the empty map is
		// kept.
		File f = new File("map.ser");
		if (f.exists()) {
			try {
				FileInputStream fileIn = new FileInputStream(f);
				ObjectInputStream in = new ObjectInputStream(fileIn);
				map = (TIntObjectHashMap<TIntObjectHashMap<TIntDoubleHashMap>>) in
						.readObject();
				in.close();
				fileIn.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		boolean didChange = false;
		// Every definition token gets a lemma id; ids start at 0 because nextLemmasId starts at -1
		// and is incremented before use.
		for (String s : mapD.keySet()) {
			System.out.println(s);
			
			String def = mapD.get(s);
			String[] def_tokens = def.split(" ");
			System.out.println(def);

			HashSet<String> set = new HashSet<String>();
			for (String token : def_tokens) {

				// falls wir das nicht schon mal nachgeguckt haben
				if (!LemmasToIdx.contains(token)) {
					nextLemmasId++;
					LemmasToIdx.put(token, nextLemmasId);
				}
				int lId = LemmasToIdx.get(token);

				// Only lemmas without a cached profile trigger a request. setRelations2 also
				// registers the id of every co-occurring lemma it receives, so LemmasToIdx grows
				// well beyond the tokens seen here.
				if (!map.contains(lId)) {
					didChange = true;

					map.put(lId, setRelations2(token,
							new TIntObjectHashMap<TIntDoubleHashMap>()));
				}
			}
		}

		String key_S = getParameterAsString(PARAMETER_KEY_SAMPLES);
		String text = getParameterAsString(PARAMETER_TEXT_SAMPLES);

		// Both names refer to the same map object, so every check and lookup on them in the row
		// loop reads the one profile cache.
		TIntObjectHashMap<TIntObjectHashMap<TIntDoubleHashMap>> mapWords = map;
		TIntObjectHashMap<TIntObjectHashMap<TIntDoubleHashMap>> mapKeys = map;

		for (int i = 0; i < exampleSet.size(); i++) {
			Example ex = exampleSet.getExample(i);

			Attribute text_att = ex.getAttributes().get(text);

			Attribute key_S_att = ex.getAttributes().get(key_S);

			String t = ex.getNominalValue(text_att);
			String k = ex.getNominalValue(key_S_att);
			String[] tokens = t.split(" ");

			for (String token : tokens) {
				// falls wir das nicht schon mal nachgeguckt haben
				if (!LemmasToIdx.contains(token)) {
					nextLemmasId++;
					LemmasToIdx.put(token, nextLemmasId);
				}
				int lId = LemmasToIdx.get(token);

				if (!map.contains(lId)) {
					didChange = true;

					map.put(lId, setRelations2(token,
							new TIntObjectHashMap<TIntDoubleHashMap>()));
				}
			}

			// now also the keys
			if (!LemmasToIdx.contains(k)) {
				nextLemmasId++;
				LemmasToIdx.put(k, nextLemmasId);
			}
			int lId = LemmasToIdx.get(k);
			if (!map.contains(lId)) {
				didChange = true;

				map.put(lId, setRelations2(k,
						new TIntObjectHashMap<TIntDoubleHashMap>()));
			}
		}

		// Runs only when this call fetched at least one new profile.
		if (didChange) {
			try {
				FileOutputStream fileOut = new FileOutputStream("mapP.ser");
				ObjectOutputStream out = new ObjectOutputStream(fileOut);
				out.writeObject(mapP);
				out.close();
				fileOut.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Each dictionary key word gets a dense block index from 0 to n-1 in HashMap iteration
		// order, so the column order is not tied to the dictionary order.
		HashMap<String, Integer> mapKey2Idx = new HashMap<String, Integer>();
		int nid = 0;
		for (String s : mapS.keySet()) {
			mapKey2Idx.put(s, nid);
			nid++;
		}

		List<Attribute> attributeList = new ArrayList<Attribute>();
		
		// attNum is read after all fetches, so relation names added by setRelations2 widen every
		// block beyond 27 columns.
		int attNum = relToIdx.size();
		// Each key word owns a block of attNum+1 columns: one per relation, then its Lesk count.
		// Example: 27 relations and 2 keys give 56 slots; key index 1 covers slots 28 to 55, with
		// Lesk at 55.
		for (int i = 0; i < (attNum + 1) * mapKey2Idx.size(); i++)
			attributeList.add(null); // Platzhalter

		System.out.println(attributeList.size());

		// createAttListe
		for (String w : mapKey2Idx.keySet()) {
			// für jede relation
			for (String r : relToIdx.keySet())
				attributeList.set((relToIdx.size() + 1) * mapKey2Idx.get(w) + relToIdx.get(r),
						AttributeFactory.createAttribute(w + "_" + r,
								Ontology.NUMERICAL));

			// und noch der lesk
			attributeList.set((relToIdx.size() + 1) * mapKey2Idx.get(w)
					+ relToIdx.size(),
					AttributeFactory.createAttribute(mapKey2Idx.size() > 1 ? w + "_Lesk" : "Lesk", Ontology.NUMERICAL));
		}

		// With augmentation, the per-key blocks are replaced by a single shared block of relation
		// columns plus Lesk, followed by label, true-sense and sample-id columns, so rows for
		// every key word write into the same columns.
		if (doAugementation) {
			attributeList = new ArrayList<Attribute>();
			
			attNum = relToIdx.size();
			for (int i = 0; i < attNum; i++)
				attributeList.add(null); // Platzhalter

			System.out.println(attributeList.size());
			
			for (String r : relToIdx.keySet())
				attributeList.set(
						relToIdx.get(r),
						AttributeFactory.createAttribute(r,
								Ontology.NUMERICAL));
			
			attributeList.add(AttributeFactory.createAttribute("Lesk", Ontology.NUMERICAL));
		}
		
		Attribute label = null;
		Attribute trueSense = null;
		Attribute idAttr = null;
		if (doAugementation) {
			label = AttributeFactory.createAttribute("label_attr", Ontology.BINOMINAL);
			attributeList.add(label);
			
			trueSense = AttributeFactory.createAttribute("true_sense_attr", Ontology.STRING);
			attributeList.add(trueSense);
			
			idAttr = AttributeFactory.createAttribute("id_attr", Ontology.INTEGER);
			attributeList.add(idAttr);
		}
		
		// The candidate-sense column is added in both modes, after all numeric columns.
		Attribute sense = AttributeFactory.createAttribute("sense_attr", Ontology.STRING);
		attributeList.add(sense);

		Map<Attribute, String> specialAttributesMap = new HashMap<Attribute, String>();
		Attribute newLabelAttr = null;
		// A label in the input is copied to a new attribute that is registered under the original
		// role name, so the output set keeps a label.
		if (exOld.getAttributes().getLabel() != null) {
			Attribute labelAttr = exampleSet.getAttributes().getLabel();

			newLabelAttr = AttributeFactory
					.createAttribute(labelAttr);
			attributeList.add(newLabelAttr);

			AttributeRole role = exampleSet.getAttributes().getRole(labelAttr);
			specialAttributesMap.put(newLabelAttr, role.getSpecialName());
		}

		MemoryExampleTable table = new MemoryExampleTable(attributeList);
		DataRowFactory factory = new DataRowFactory(7, '.');
	
		// Starts at -1 and is incremented once per augmented row from samples whose index is at
		// most trainsize, so it ends as the index of the last such row. Example: trainsize 1 and
		// three senses per sample give six rows from samples 0 and 1, so the value is 5.
		int startTest = -1;
		for (int i = 0; i < exampleSet.size(); i++) {

			Example ex = exampleSet.getExample(i);

			ex.getAttributes();

			Attribute key_S_att = ex.getAttributes().get(key_S);

			String k = ex.getNominalValue(key_S_att);

			Attribute text_att = ex.getAttributes().get(text);

			String t = ex.getNominalValue(text_att);

			String[] tokens = t.split(" ");

			// sense
			ArrayList<String> tmp_L = mapS.get(ex
					.getNominalValue(key_S_att));
			if (tmp_L != null) {
				// The sample's own sense is read from a sample column named like the dictionary
				// sense column.
				Attribute sense_S = exampleSet.getAttributes().get(sense_D);
				String s1 = ex.getNominalValue(sense_S);

				for (String s : tmp_L) {
					// Without augmentation, only the dictionary sense equal to the sample's sense
					// after trimming yields a row; with augmentation, every candidate sense does.
					if (!doAugementation && !s.trim().equals(s1.trim())) continue;
	
					double lesk = 0;

					System.out.println(s);					

					// One slot per relation index plus a final Lesk slot, matching the block width
					// used when the columns were laid out.
					double[] vals = new double[relToIdx.size() + 1];
					DataRow row = factory.create(attributeList.size());

					String def = mapD.get(s.trim());
					String[] def_tokens = def.split(" ");

					int c = 0;
					HashSet<String> hash1 = new HashSet<String>();
					// Definition tokens are de-duplicated, so each distinct word adds to the Lesk
					// count once per matching text occurrence.
					for (String def_token : def_tokens) {
						if (hash1.contains(def_token))
							continue;
						hash1.add(def_token);

						// wieviele symbole aus der def. kommen im text vor?
						HashSet<String> hash2 = new HashSet<String>();
						// The Lesk check runs before text tokens are de-duplicated, so repeated
						// text words all count. Example: definition "Geld Bank" and text "Geld
						// Geld Konto" give a lesk of 2.
						for (String token : tokens) {
							if (token.trim().equals(def_token.trim()))
								lesk++;

							if (hash2.contains(token)) {
								continue;
							}
							hash2.add(token);

							String lemma = token;
							
							// All three lookups find ids registered in the fetch loops above,
							// which gave every text token, key word and definition token an id.
							int lId = LemmasToIdx.get(lemma);
							int klId = LemmasToIdx.get(k);
							int defId = LemmasToIdx.get(def_token);

							// Relation sums are added only when key-word regularization is on and
							// the definition token, text token and key word all have a cached
							// profile.
							if (doKeyWordRegularization && map.contains(defId)
									&& mapWords.contains(lId) && mapKeys.contains(klId)) {
								double[] v = match3(map.get(defId), mapWords.get(lId),
										mapKeys.get(klId));
								for (int id = 0; id < v.length; id++) {
									vals[id] += v[id];
								}
							}
						}
					}

					// The Lesk count is stored in the last slot, after the
					// relation sums.
					vals[vals.length - 1] = lesk;

					// Without augmentation, the values go into the key's block starting at
					// vals.length*idx; vals.length equals the block width because relToIdx has not
					// changed since the columns were laid out.
					int idx = mapKey2Idx.get(k);
					for (int id = 0; id < vals.length; id++) {
						if (!doAugementation)
							row.set(attributeList.get(vals.length * idx + id),
									vals[id]);
						else
							row.set(attributeList.get(id),
									vals[id]);
					}

					if (doAugementation) {
						if (trainsize >= i)
							startTest++;
						// The sample index lets rows of one sample be grouped. The label is "1"
						// for the sample's own sense and "-1" for the other candidates.
						row.set(idAttr, i);
						row.set(trueSense, trueSense.getMapping().mapString(s1));
						if (s.trim().equals(s1.trim()))
							row.set(label, label.getMapping().mapString("1"));
						else
							row.set(label, label.getMapping().mapString("-1"));
					}
					if (newLabelAttr != null)
						row.set(newLabelAttr, ex.getValue(exampleSet.getAttributes().getLabel()));
					row.set(sense, sense.getMapping().mapString(s));

					table.addDataRow(row);
				}
			}

		}

		// The special-attribute map gives the copied label its role; the augmented label column
		// stays a regular attribute.
		ExampleSet set = new SimpleExampleSet(table, specialAttributesMap);
		
		System.out.println(startTest);
		
		output.deliver(set);

	}

	/**
	 * Lemma-to-id map shared by doWork and setRelations2; it lives as long as the operator
	 * instance, so ids keep growing across doWork calls.
	 */
	TObjectIntHashMap<String> LemmasToIdx = new TObjectIntHashMap<String>();
	int nextLemmasId = -1;
	int[] relationIdx;
	/**
	 * Relation name to index. It starts with the 27 fixed names, and setRelations and
	 * setRelations2 append any new name the service returns.
	 */
	HashMap<String, Integer> relToIdx;

	/**
	 * For each co-occurring lemma id in the definition token's profile that also appears in both
	 * the text token's and the key word's profiles, adds the text token's per-relation scores into
	 * a 27-slot result, or adds 1 per relation when sumUpLogDices is off. Example: if lemma a is
	 * in all three profiles and the text profile holds SUBJ 5.2 and OBJ 4.0 for it, slots 3 and 9
	 * get 5.2 and 4.0, or 1 and 1. Relation indices must stay below 27.
	 */
	public double[] match3(TIntObjectHashMap<TIntDoubleHashMap> map,
			TIntObjectHashMap<TIntDoubleHashMap> map2,
			TIntObjectHashMap<TIntDoubleHashMap> map3) {
		double[] result = new double[27];
		for (int i = 0; i < map.keys().length; i++) {
			int lemmaId = map.keys()[i];
			if (map2.containsKey(lemmaId) && map3.containsKey(lemmaId)) {
				TIntDoubleHashMap r = map2.get(lemmaId);

				for (int j = 0; j < r.size(); j++) {
					if (sumUpLogDices)
						result[r.keys()[j]] += r.get(r.keys()[j]);
					else
						result[r.keys()[j]]++;
				}
			}
		}

		return result;
	}

	/**
	 * Same three-way intersection, but over lemma strings with dense 27-slot score arrays; when
	 * counting, only nonzero slots add 1.
	 */
	public double[] match3(HashMap<String, double[]> map,
			HashMap<String, double[]> map2, HashMap<String, double[]> map3,
			HashMap<String, Integer> mapRelToIndex) {
		double[] result = new double[27];
		for (String lemma1 : map.keySet()) {
			if (map2.containsKey(lemma1) && map3.containsKey(lemma1)) {
				double[] r = map2.get(lemma1);

				for (int i = 0; i < r.length; i++) {
					if (sumUpLogDices)
						result[i] += r[i];
					else {
						if (r[i] != 0)
							result[i]++;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Like the string form of match3, but intersects only two profiles, with no key-word filter.
	 */
	public double[] match4(HashMap<String, double[]> map,
			HashMap<String, double[]> map2, HashMap<String, Integer> mapRelToIndex) {
		double[] result = new double[27];
		for (String lemma1 : map.keySet()) {
			if (map2.containsKey(lemma1)) {
				double[] r = map2.get(lemma1);

				for (int i = 0; i < r.length; i++) {
					if (sumUpLogDices)
						result[i] += r[i];
					else {
						if (r[i] != 0)
							result[i]++;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Unboxes the result of the nested lookup, so a missing lemma or POS entry throws
	 * NullPointerException.
	 */
	public double match(HashMap<String, HashMap<String, Double>> map,
			String lemma, String POS) {
		return map.get(lemma).get(POS);
	}

	/**
	 * Posts a profile request for w and records each returned co-occurrence as lemma id, then
	 * relation index, then log-Dice score, registering new lemmas and relation names in the shared
	 * maps. An empty response returns map unchanged. Failures while writing the request, reading
	 * the response or parsing the JSON become OperatorException.
	 */
	public TIntObjectHashMap<TIntDoubleHashMap> setRelations2(String w,
			TIntObjectHashMap<TIntDoubleHashMap> map) throws OperatorException {
		System.out.println(w);
		// result is the same object as map, so entries are added straight into the caller's map.
		TIntObjectHashMap<TIntDoubleHashMap> result = map;
		HttpURLConnection httpcon = null;
		try {
			httpcon = (HttpURLConnection) (HttpURLConnection) new URL(
					"http://dspin.dwds.de:8080/kobra/wortprofil")
					.openConnection();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		httpcon.setDoOutput(true);
		httpcon.setRequestProperty("Content-Type",
				"application/json;charset=UTF-8");
		httpcon.setRequestProperty("Accept", "application/json");
		try {
			httpcon.setRequestMethod("POST");
		} catch (ProtocolException e) {
			e.printStackTrace();
		}
		try {
			httpcon.connect();
		} catch (IOException e) {
			e.printStackTrace();
		}

		byte[] outputBytes = null;
		try {
			// Requests up to 1000 co-occurrences.
			outputBytes = getJSONString(w, 1000).getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		OutputStream os = null;
		InputStream is = null;

		try {
			os = httpcon.getOutputStream();
			os.write(outputBytes);
			is = httpcon.getInputStream();
		} catch (IOException e) {
			throw new OperatorException("Could not read from word profile service: " + e.getMessage(), e);
		}

		String jsonText = "";
		try {
			jsonText = readAll(new BufferedReader(new InputStreamReader(is,
					"UTF-8")));
			if (jsonText.length() == 0) {
				return result;
			}
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		JSONParser parser = new JSONParser();

		JSONObject pOb = null;
		try {
			pOb = (JSONObject) parser.parse(jsonText);
		} catch (ParseException e1) {
			throw new OperatorException("Word profile service sent no JSON: " + e1.getMessage(), e1);
		}

		// The response must hold a result_set array whose entries each carry a cooccurrences
		// array, and each item needs lemma, relation and score.log_dice.
		JSONArray res = (JSONArray) pOb.get("result_set");
		JSONObject cOb = (JSONObject) res.get(0);
		JSONObject meta = (JSONObject) cOb.get("meta_info");
		JSONArray rel = (JSONArray) meta.get("relations");
		int wordIdx = 0;
		for (int i = 0; i < res.size(); i++) {
			cOb = (JSONObject) res.get(i);
			JSONArray cCo = (JSONArray) cOb.get("cooccurrences");
			for (int j = 0; j < cCo.size(); j++) {
				JSONObject nCo = (JSONObject) cCo.get(j);

				String lemma = "";
				double score = -1;
				
				try {
					// Encoding to UTF-8 and decoding back yields the same string.
					lemma = new String(nCo.get("lemma").toString().getBytes(
							"UTF-8"), "UTF-8");
					// An integer log_dice arrives as a Long, so it is read as a Number.
					score = ((Number) ((JSONObject) nCo.get("score"))
							.get("log_dice")).doubleValue();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				if (!LemmasToIdx.contains(lemma)) {
					nextLemmasId++;
					LemmasToIdx.put(lemma, nextLemmasId);
				}
				int lId = LemmasToIdx.get(lemma);
				// Because result and map are the same object, a lemma missing from result is also
				// missing from map, so it always gets a fresh relation map.
				if (!result.contains(lId)) {
					if (!map.contains(lId)) {
						TIntDoubleHashMap tmp_M = new TIntDoubleHashMap();
						result.put(lId, tmp_M);
					} else
						result.put(lId, map.get(lId));
				}

				String relation = nCo.get("relation").toString();

				// An unseen relation name is given the next value of nextRelIdx and stored in
				// relToIdx.
				if (!relToIdx.containsKey(relation)) {
					nextRelIdx++;
					relToIdx.put(relation, nextRelIdx);
				}

				TIntDoubleHashMap tmp_M = result.get(lId);
				// put replaces any earlier value, so when the same lemma and relation appear twice
				// the last score wins. Example: OBJ scores 6.1 then 5.0 leave 5.0.
				tmp_M.put(relToIdx.get(relation), score);
			}

		}

		try {
			is.close();
			os.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}

	int nextRelIdx = -1;

	/**
	 * HashMap variant of setRelations2, keyed by lemma string with 27-slot arrays. Repeated
	 * lemma-relation pairs are summed rather than replaced, so 6.1 and 5.0 give 11.1. A relation
	 * index of 27 or more throws ArrayIndexOutOfBoundsException.
	 */
	public HashMap<String, double[]> setRelations(String w,
			HashMap<String, double[]> map) throws OperatorException {
		System.out.println("get relations for: " + w);
		HashMap<String, double[]> result = map;
		HttpURLConnection httpcon = null;
		try {
			httpcon = (HttpURLConnection) (HttpURLConnection) new URL(
					"http://dspin.dwds.de:8080/kobra/wortprofil")
					.openConnection();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		httpcon.setDoOutput(true);
		httpcon.setRequestProperty("Content-Type",
				"application/json;charset=UTF-8");
		httpcon.setRequestProperty("Accept", "application/json");
		try {
			httpcon.setRequestMethod("POST");
		} catch (ProtocolException e) {
			e.printStackTrace();
		}
		try {
			httpcon.connect();
		} catch (IOException e) {
			e.printStackTrace();
		}

		byte[] outputBytes = null;
		try {
			outputBytes = getJSONString(w, 1000).getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		OutputStream os = null;
		InputStream is = null;

		try {
			os = httpcon.getOutputStream();
			os.write(outputBytes);
			is = httpcon.getInputStream();
		} catch (IOException e) {
			throw new OperatorException("Could not read from word profile service: " + e.getMessage(), e);
		}

		String jsonText = "";
		try {
			jsonText = readAll(new BufferedReader(new InputStreamReader(is,
					"UTF-8")));
			if (jsonText.length() == 0) {
				return result;
			}
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		JSONParser parser = new JSONParser();

		JSONObject pOb = null;
		try {
			pOb = (JSONObject) parser.parse(jsonText);
		} catch (ParseException e1) {
			throw new OperatorException("Word profile service sent no JSON: " + e1.getMessage(), e1);
		}

		JSONArray res = (JSONArray) pOb.get("result_set");
		JSONObject cOb = (JSONObject) res.get(0);
		JSONObject meta = (JSONObject) cOb.get("meta_info");
		JSONArray rel = (JSONArray) meta.get("relations");
		int wordIdx = 0;
		for (int i = 0; i < res.size(); i++) {
			cOb = (JSONObject) res.get(i);
			JSONArray cCo = (JSONArray) cOb.get("cooccurrences");
			for (int j = 0; j < cCo.size(); j++) {
				JSONObject nCo = (JSONObject) cCo.get(j);

				String lemma = "";
				double score = -1;
				try {
					lemma = new String(nCo.get("lemma").toString().getBytes(
							"UTF-8"), "UTF-8");
					score = ((Number) ((JSONObject) nCo.get("score"))
							.get("log_dice")).doubleValue();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				if (!result.containsKey(lemma)) {
					if (!map.containsKey(lemma)) {
						double[] tmp_M = new double[27];
						result.put(lemma, tmp_M);
					} else
						result.put(lemma, map.get(lemma));
				}

				String relation = nCo.get("relation").toString();

				if (!relToIdx.containsKey(relation)) {
					nextRelIdx++;
					relToIdx.put(relation, nextRelIdx);
				}

				double[] tmp_M = result.get(lemma);
				tmp_M[relToIdx.get(relation)] += score;
			}

		}

		try {
			is.close();
			os.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		// Registers the column-name, flag and train-size parameters that doWork reads; train size
		// is limited to the range 1 to Integer.MAX_VALUE.
		List<ParameterType> types = super.getParameterTypes();

		ParameterType type = new ParameterTypeString(PARAMETER_KEY_DICT,
				"The attribute of the key word in the dictionary table.");
		types.add(type);

		type = new ParameterTypeString(PARAMETER_KEY_SAMPLES,
				"The attribute of the key word in the sample table.");
		types.add(type);

		type = new ParameterTypeString(PARAMETER_DEFINITION_DICT,
				"The attribute of the defintion column in the dictionary table.");
		types.add(type);

		type = new ParameterTypeString(PARAMETER_SENSE_DICT,
				"The attribute of the sense column in the dictionary table.");
		types.add(type);

		type = new ParameterTypeString(PARAMETER_TEXT_SAMPLES,
				"The attribute of the text sample column in the sample table.");
		types.add(type);

		type = new ParameterTypeBoolean(PARAMETER_KEYWORD_REG,
				"regularize such that match must also be in profile of key word",
				false);
		types.add(type);

		type = new ParameterTypeBoolean(PARAMETER_SUMLOGDICES,
				"sum up log dices of the matches or only count them", true);
		types.add(type);

		type = new ParameterTypeBoolean(PARAMETER_AUGEMENT,
				"augement feature vectors", true);
		types.add(type);
		
		type = new ParameterTypeInt(PARAMETER_TRAINSIZE,
				"Until this many examples is train set", 1, Integer.MAX_VALUE);
		types.add(type);
		
		return types;
	}

	/**
	 * Builds the request body: the input word with case-sensitivity and lemmatizer flags set to 1,
	 * and output limits of num results ordered by mi_log_freq with min_freq 0, followed by the
	 * relation list.
	 */
	public String getJSONString(String word, int num) {

		JSONObject ob = new JSONObject();

		JSONObject joRequest = new JSONObject();
		ob.put("request", joRequest);

		JSONObject joService = new JSONObject();
		joRequest.put("web_service", joService);

		joService.put("host", "lal.dwds.de");
		joService.put("port", "8888");

		JSONObject joInput = new JSONObject();
		joRequest.put("input", joInput);

		joInput.put("word", word);
		joInput.put("case_sensitive", 1);
		joInput.put("lemmatizer", 1);

		JSONObject joOutput = new JSONObject();
		joRequest.put("output", joOutput);

		joOutput.put("number", num);
		joOutput.put("order_by", "mi_log_freq");
		joOutput.put("min_freq", 0);
		joOutput.put("min_stat", -2147483647);
		joOutput.put("mfs_form", 1);

		JSONArray jaRelation = new JSONArray();

		// Same names and order as the constructor's seed for relToIdx, so each requested relation
		// already has a fixed index.
		String[] ar = { "KON", "GMOD", "~GMOD", "SUBJ", "~SUBJ", "SUBJA", "~SUBJA", "SUBJP", "~SUBJP", "OBJ",
				"~OBJ", "OBJA", "~OBJA", "OBJD", "~OBJD", "PRED", "~PRED", "ADV", "~ADV", "ATTR", "~ATTR", "KOM",
				"~KOM", "PP", "~PP", "VZ", "~VZ" }; 
		jaRelation.addAll(Arrays.asList(ar));

		joOutput.put("relations", jaRelation);

		return ob.toString();
	}

	/**
	 * Reads one char at a time until the end of the stream. The reader is not closed here;
	 * setRelations2 and setRelations close the underlying stream afterwards.
	 */
	private String readAll(Reader rd) throws IOException {
		StringBuilder sb = new StringBuilder();
		int cp;
		while ((cp = rd.read()) != -1) {
			sb.append((char) cp);
		}
		return sb.toString();
	}

	public static void main(String[] args) {
	}
	
}
