/*
 * Picks a word sense for each sample text by comparing word profiles, where a profile maps each
 * co-occurring lemma to an array of log-Dice scores, one slot per grammatical relation. doWork
 * groups the dictionary input into key word → candidate senses and sense → joined definitions. It
 * fetches profiles over HTTP through setRelations for every definition token, sample token and
 * sample key word, and caches each of the three profile maps in a serialized file. Each candidate
 * sense is scored with match2, and the highest score wins. The boolean parameters are copied into
 * fields that match2 reads, and relToIdx is shared by all setRelations calls.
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
import com.solrevex.kobra.reader.Socket;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.Ontology;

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

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class WordProfileTransformOperator2 extends Operator {

	private final OutputPort output = getOutputPorts().createPort(
			"example set output");
	/**
	 * Sample table: each example supplies a text, a key word and optionally its true sense; doWork
	 * reads example 0 before anything else, so the table needs at least one example.
	 */
	private final InputPort input = getInputPorts()
			.createPort("example set input sample texts");

	/**
	 * Dictionary table: each example adds one sense to its key word's candidate list and appends
	 * its definition to that sense's text, so several rows may share a sense.
	 */
	private final InputPort inputD = getInputPorts().createPort(
			"example set input dictionary");

	Socket socket = new Socket();

	/**
	 * Keys under which doWork reads its settings; those added in getParameterTypes appear as
	 * operator parameters.
	 */
	public static String PARAMETER_ATTRIBUTE = "attribute";

	public static String PARAMETER_SENSE_DICT = "sense dictionary";

	public static String PARAMETER_KEY_DICT = "key dictionary";

	public static String PARAMETER_DEFINITION_DICT = "definition dictionary";

	public static String PARAMETER_KEY_SAMPLES = "key samples";

	public static String PARAMETER_TEXT_SAMPLES = "text samples";

	public static String PARAMETER_SENSE_SAMPLES = "sense samples";

	public static String PARAMETER_WORD = "query";

	public static String PARAMETER_KEYWORD_REG = "key word regularization";

	public static String PARAMETER_SUMLOGDICES = "sum up log dices";

	public WordProfileTransformOperator2(OperatorDescription description) {
		super(description);

	}

	/**
	 * Builds a row whose first four attributes hold the four strings, each stored as the value its
	 * attribute's mapping returns for it; attributeList needs at least four attributes with
	 * mappings.
	 */
	public DataRow getRow(String rel, String form, String def, String tag,
			DataRowFactory factory, List<Attribute> attributeList) {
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
	 * Set from the parameters at the start of doWork and read by match2, so the initial values
	 * only apply before the first run.
	 */
	public boolean doKeyWordRegularization = false;
	public boolean sumUpLogDices = true;

	@SuppressWarnings("unchecked")
	@Override
	public void doWork() throws OperatorException {
		doKeyWordRegularization = getParameterAsBoolean(PARAMETER_KEYWORD_REG);
		sumUpLogDices = getParameterAsBoolean(PARAMETER_SUMLOGDICES);

		// mapS keeps senses in dictionary row order and repeats a sense once per row that names
		// it; mapD holds each sense's definitions joined, each preceded by a space.
		HashMap<String, ArrayList<String>> mapS = new HashMap<String, ArrayList<String>>();
		HashMap<String, String> mapD = new HashMap<String, String>();

		ExampleSet exampleSet = (ExampleSet) input.getData(ExampleSet.class);
		Example example = null;
		Attribute attribute = null;

		example = exampleSet.getExample(0);
		String wordAttrName = getParameterAsString(PARAMETER_ATTRIBUTE);

		String key_D = getParameterAsString(PARAMETER_KEY_DICT);
		String definition_D = getParameterAsString(PARAMETER_DEFINITION_DICT);
		String sense_D = getParameterAsString(PARAMETER_SENSE_DICT);

		HashMap<String, HashMap<String, double[]>> mapP = new HashMap<String, HashMap<String, double[]>>();
		ExampleSet exampleSetD = (ExampleSet) inputD.getData(ExampleSet.class);
		for (int i = 0; i < exampleSetD.size(); i++) {
			example = exampleSetD.getExample(i);
			Attribute key_D_att = example.getAttributes().get(key_D);
			Attribute def_D_att = example.getAttributes().get(definition_D);
			Attribute sense_D_att = example.getAttributes().get(sense_D);
			String s = example.getNominalValue(sense_D_att);
			if (s.lastIndexOf("_") > 4) {
			}
			String d = "";
			if (mapD.containsKey(s)) {
				d = mapD.get(s);
			}
			// Because of the leading space, splitting the joined text later yields an empty first
			// token that counts like any other. For example, two rows of one sense with
			// definitions "a" and "b" give " a b".
			mapD.put(s, d + " " + example.getNominalValue(def_D_att));

			ArrayList<String> tmp_L = mapS.get(example
					.getNominalValue(key_D_att));
			if (tmp_L == null) {
				tmp_L = new ArrayList<String>();
				mapS.put(example.getNominalValue(key_D_att), tmp_L);
			}
			s = example.getNominalValue(sense_D_att);
			if (s.lastIndexOf("_") <= 4) {
			}
			tmp_L.add(s);
		}

		// deserialize
		File f = new File("mapP.ser");
		// A missing or unreadable cache leaves mapP empty, since readObject failures are only
		// printed, and every definition token is then fetched from the service again.
		if (f.exists()) {
			try {
				FileInputStream fileIn = new FileInputStream(f);
				ObjectInputStream in = new ObjectInputStream(fileIn);
				mapP = (HashMap<String, HashMap<String, double[]>>) in
						.readObject();
				in.close();
				fileIn.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		String def;
		for (String s : mapD.keySet()) {
			System.out.println(s);
			def = mapD.get(s);
			// Punctuation and square brackets become spaces, so "bird, flying" turns into "bird
			// flying" and splits into "bird", "", "flying". The cleaned text is written back
			// because the scoring loop splits the same string and must see the same tokens.
			def = def.replaceAll("[,.?;:!\\]\\[]", " ");
			mapD.put(s, def);
			
			String def_tokens[] = def.split(" ");
			System.out.println(def);
			HashSet<String> hash1 = new HashSet<String>();
			for (String def_token : def_tokens) {
				// Only tokens missing from the cache trigger a request, so the cache grows across
				// runs and a stored entry is never refreshed.
				if (!mapP.containsKey(def_token)){
					
					mapP.put(
							def_token,
							setRelations(def_token,
									new HashMap<String, double[]>()));
				}
			}
		}

		// serialize
		FileOutputStream fileOut;
		// The whole map, old entries plus new ones, overwrites mapP.ser; a write failure is only
		// printed, and the profiles in memory still serve this run.
		try {
			fileOut = new FileOutputStream("mapP.ser");
			ObjectOutputStream out = new ObjectOutputStream(fileOut);
			out.writeObject(mapP);
			out.close();
			fileOut.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		String key_S = getParameterAsString(PARAMETER_KEY_SAMPLES);
		String text = getParameterAsString(PARAMETER_TEXT_SAMPLES);

		// mapWords holds profiles of sample text tokens and mapKeys holds profiles of sample key
		// words; both are loaded, extended and saved the same way as mapP.
		HashMap<String, HashMap<String, double[]>> mapWords = new HashMap<String, HashMap<String, double[]>>();
		HashMap<String, HashMap<String, double[]>> mapKeys = new HashMap<String, HashMap<String, double[]>>();

		// deserialize
		f = new File("mapW.ser");
		if (f.exists()) {
			try {
				FileInputStream fileIn = new FileInputStream(f);
				ObjectInputStream in = new ObjectInputStream(fileIn);
				mapWords = (HashMap<String, HashMap<String, double[]>>) in
						.readObject();
				in.close();
				fileIn.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// deserialize
		f = new File("mapK.ser");
		if (f.exists()) {
			try {
				FileInputStream fileIn = new FileInputStream(f);
				ObjectInputStream in = new ObjectInputStream(fileIn);
				mapKeys = (HashMap<String, HashMap<String, double[]>>) in
						.readObject();
				in.close();
				fileIn.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
				
		for (int i = 0; i < exampleSet.size(); i++) {
			example = exampleSet.getExample(i);
			Attribute text_att = example.getAttributes().get(text);
			Attribute key_S_att = example.getAttributes().get(key_S);

			String t = example.getNominalValue(text_att);
			String k = example.getNominalValue(key_S_att);
			
			System.out.println(i + " : " + t);
			
			// Sample texts are split on single spaces without removing punctuation, unlike
			// definitions, so "bird," and "bird" are separate tokens with separate profiles.
			String[] tokens = t.split(" ");
			
			for (String token : tokens) {
				if (!mapWords.containsKey(token)) {
					mapWords.put(token,
							setRelations(token,
									new HashMap<String, double[]>()));											
				}
			}
			if (!mapKeys.containsKey(k)) {
				mapKeys
						.put(k, setRelations(k, new HashMap<String, double[]>()));
			}	
		}

		// serialize
		try {
			fileOut = new FileOutputStream("mapW.ser");
			ObjectOutputStream out = new ObjectOutputStream(fileOut);
			out.writeObject(mapWords);
			out.close();
			fileOut.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// serialize
		try {
			fileOut = new FileOutputStream("mapK.ser");
			ObjectOutputStream out = new ObjectOutputStream(fileOut);
			out.writeObject(mapKeys);
			out.close();
			fileOut.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		ArrayList<String> res = new ArrayList<String>();
		List<Attribute> attributeList = new ArrayList<Attribute>();
		// Output schema: predicted and true sense as strings, the winning score, and the score of
		// the true sense.
		attributeList
				.add(AttributeFactory.createAttribute("pred_sense", Ontology.STRING));
		attributeList
				.add(AttributeFactory.createAttribute("true_sense", Ontology.STRING));
		attributeList
				.add(AttributeFactory.createAttribute("confidence", Ontology.NUMERICAL));
		attributeList
				.add(AttributeFactory.createAttribute("confidence in true sense", Ontology.NUMERICAL));
		MemoryExampleTable table = new MemoryExampleTable(attributeList);
		DataRowFactory factory = new DataRowFactory(14, '.');

		String sense_sample = getParameterAsString(PARAMETER_SENSE_SAMPLES);
		for (int i = 0; i < exampleSet.size(); i++) {
			DataRow row = factory.create(attributeList.size());
			example = exampleSet.getExample(i);
			example.getAttributes();
			Attribute key_S_att = example.getAttributes().get(key_S);
			String k = example.getNominalValue(key_S_att);

			Attribute sense_sample_attr = example.getAttributes().get(
					sense_sample);
			// Without a sense column the true sense stays empty, so no candidate equals it and
			// conf_true keeps its default of 1.
			String se = "";
			if (sense_sample_attr != null) {
				se = example.getNominalValue(sense_sample_attr);
			}

			Attribute text_att = example.getAttributes().get(text);

			String t = example.getNominalValue(text_att);
			String[] tokens = t.split(" ");

			double score = 0;
			double maxScore = 0;
			String sense = "";

			ArrayList<String> tmp_L = mapS.get(example
					.getNominalValue(key_S_att));
			// Samples whose key word has no dictionary entry are skipped and produce no output
			// row.
			if (tmp_L != null) {
				HashMap<String, Double> sMap = new HashMap<String, Double>();
				HashMap<String, String> sCompMap = new HashMap<String, String>();
				double conf_true = 1;
				for (String s : tmp_L) {
					String nextGroupeSense = s;
					score = 0;
					def = mapD.get(s);
					String def_tokens[] = def.split(" ");
					int c = 0;
					HashSet<String> hash1 = new HashSet<String>();
					for (String def_token : def_tokens) {
						// Each distinct definition token is matched only once, but the divisor
						// below is the full token count, with duplicates and empty tokens
						// included.
						if (!hash1.contains(def_token)) {
							hash1.add(def_token);
						}
						else continue;
						
						HashSet<String> hash2 = new HashSet<String>();
						double max = 0;
						for (String token : tokens) {
							if (!hash2.contains(token)) {								
								hash2.add(token);
								String lemma = token;

								// A pair contributes only when all three profiles are cached. A
								// token whose response was empty still has an entry, an empty map,
								// and match2 returns 0 for an empty definition-token profile.
								if (mapP.containsKey(def_token)
										&& mapWords.containsKey(lemma)
										&& mapKeys.containsKey(k)) {
									double tmp = 0;
									if (doKeyWordRegularization) {
										tmp = match2(mapP.get(def_token),
												mapWords.get(lemma),
												mapKeys.get(k), lemma);
									} else {
										tmp = match2(mapP.get(def_token),
												mapWords.get(lemma),
												lemma);
									}

									score += tmp;
									if (tmp > max) {
										max = tmp;
									}
									c++;
								}
							}
						}
					}

					// Example: definition tokens "", "a", "bird", "", "flying" give a divisor of
					// 5, so a summed match of 2.5 scores 0.5.
					sMap.put(nextGroupeSense, (score / def_tokens.length));
					score = sMap.get(nextGroupeSense);
					if (se.equals(s)) {
						conf_true = score;
					}
					System.out.println(s + " " +
					score);
					// Uses strictly greater with maxScore starting at 0, so if every candidate
					// scores 0 or less, sense stays empty and confidence is 0. On a tie the
					// earlier candidate in mapS order wins.
					if (score > maxScore) {
						maxScore = score;
						sense = (nextGroupeSense);
					}
				}
				res.add(sense);

				row.set(attributeList.get(0), attributeList.get(0).getMapping()
						.mapString(sense));
				row.set(attributeList.get(1), attributeList.get(1).getMapping()
						.mapString(se));
				row.set(attributeList.get(2), maxScore);
				row.set(attributeList.get(3), conf_true);

				table.addDataRow(row);
			}

		}
		ExampleSet set = new SimpleExampleSet(table);
		output.deliver(set);

	}

	/**
	 * Scores 0.5 per entry in the profile of lemma, so a profile of 4 entries gives 2.0; a lemma
	 * not in map gives 0.
	 */
	public double match(HashMap<String, HashMap<String, Double>> map,
			String lemma) {
		HashMap<String, Double> r = map.get(lemma);
		double res = 0;
		if (r == null) {
			return 0;
		}
		for (String s : r.keySet()) {
			res += .5;
		}
		return res;
	}

	/**
	 * Jaccard overlap of the two lemma sets. With 3 and 5 lemmas sharing 2, it returns 2 / (3 + 5
	 * − 2) = 1/3; an empty first map returns 0, so the divisor is never 0.
	 */
	public double match(HashMap<String, HashMap<String, Double>> map,
			HashMap<String, HashMap<String, Double>> map2, String lemma) {
		int commons = 0;

		for (String lemma1 : map.keySet()) {
			if (map2.containsKey(lemma1)) {
				commons++;
			}
		}

		if (map.size() == 0)
			return 0;

		return commons / (double) (map.size() + map2.size() - commons);
	}

	// sums the relation scores of lemmas found in both profiles (or only
	// counts them), normalized by the sizes of both profiles
	public double match2(HashMap<String, double[]> map,
			HashMap<String, double[]> map2, String lemma) {
		// Example: map has 3 lemmas and map2 has 5, two of them shared. If the arrays of these two
		// sum to 3 and 1 in map and to 4 and 6 in map2, res is 14 and the result is 14 / 8 = 1.75,
		// or 2 / 8 = 0.25 when only counting. Slot order inside the arrays does not matter because
		// every slot is summed.
		int commons = 0;
		double res = 0;

		for (String lemma1 : map.keySet()) {
			if (map2.containsKey(lemma1)) {
				double r[] = map2.get(lemma1);
				double tmp1 = 0;
				for (int i = 0; i < r.length; ++i) {
					tmp1 += r[i];
				}
				res += tmp1;

				r = map.get(lemma1);
				double tmp2 = 0;
				for (int i = 0; i < r.length; ++i) {
					tmp2 += r[i];
				}
				res += tmp2;

				commons++;
			}
		}
		// The loop does nothing for an empty map; any non-empty map keeps the divisor above 0.
		if (map.size() == 0)
			return 0;
		if (!sumUpLogDices) {
			return commons / (double) (map.size() + map2.size());
		}
		return res / (double) (map.size() + map2.size());
	}

	// like match2, but a lemma only counts if it is also in the key word's
	// profile
	public double match2(HashMap<String, double[]> map,
			HashMap<String, double[]> map2, HashMap<String, double[]> map3,
			String lemma) {
		int commons = 0;

		double res = 0;

		for (String lemma1 : map.keySet()) {
			// Only map2's scores are added here, and map3 limits which lemmas count without
			// entering the divisor. With the numbers above, if only the shared lemma whose map2
			// array sums to 4 is in map3, the result is 4 / 8 = 0.5.
			if (map2.containsKey(lemma1) && map3.containsKey(lemma1)) {
				double r[] = map2.get(lemma1);
				double tmp1 = 0;
				for (int i = 0; i < r.length; ++i) {
					tmp1 += r[i];
				}
				res += tmp1;

				commons++;
			}
		}
		if (map.size() == 0)
			return 0;

		if (!sumUpLogDices) {
			return commons / (double) (map.size() + map2.size());
		}
		return res / (double) (map.size() + map2.size());
	}

	/**
	 * Requires lemma in map and POS in its inner map, since the stored Double is unboxed to the
	 * return type.
	 */
	public double match(HashMap<String, HashMap<String, Double>> map,
			String lemma, String POS) {
		return map.get(lemma).get(POS);
	}

	/**
	 * Fetches the profile of w and adds each co-occurrence's log-Dice score into its relation's
	 * slot in that lemma's array, writing into the given map and returning it. An empty response
	 * returns the map unchanged. A failure to send or read, or a reply that is not JSON, raises
	 * OperatorException, while other I/O errors are only printed.
	 */
	public HashMap<String, double[]> setRelations(String w,
			HashMap<String, double[]> map) throws OperatorException {

		System.out.println(w);
		HashMap<String, double[]> result = map;		
		// get a profile
		HttpURLConnection httpcon = null;
		try {
			httpcon = (HttpURLConnection) ((HttpURLConnection) new URL(
					"http://dspin.dwds.de:8080/kobra/wortprofil")
					.openConnection());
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
			// Asks for up to 1000 co-occurrences across the relations listed by getJSONString.
			outputBytes = getJSONString(w, 1000).getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		OutputStream os = null;
		InputStream is = null;
		try {
			// The body must be written before getInputStream, which completes the request and
			// waits for the response.
			os = httpcon.getOutputStream();
			os.write(outputBytes);

			is = (InputStream) httpcon.getInputStream();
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
		// The response must contain at least one result set.
		JSONObject cOb = (JSONObject) res.get(0);
		JSONObject meta = (JSONObject) cOb.get("meta_info");
		JSONArray rel = (JSONArray) meta.get("relations");

		int wordIdx = 0;

		// Every result set merges into the same map, so a lemma seen under several relations, or
		// in several sets, accumulates scores in several slots or in the same slot.
		for (int i = 0; i < res.size(); ++i) {
			cOb = (JSONObject) res.get(i);
			JSONArray cCo = (JSONArray) cOb.get("cooccurrences");
			for (int j = 0; j < cCo.size(); ++j) {
				JSONObject nCo = (JSONObject) cCo.get(j);
				String lemma = "";
				double score = -1;
				try {
					lemma = new String(nCo.get("lemma").toString().getBytes("UTF-8"),
							"UTF-8");
					score = ((Number) ((JSONObject) nCo.get("score"))
							.get("log_dice")).doubleValue();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				// A new lemma gets a zeroed array; an existing lemma keeps its array, and the
				// score is added to it.
				if (!result.containsKey(lemma)) {
					if (!map.containsKey(lemma)) {
						// One slot per requested relation (27), indexed by relToIdx.
						double[] tmp_M = new double[27];
						result.put(lemma, tmp_M);					
					} else {
						result.put(lemma, map.get(lemma));
					}
				}

				String relation = nCo.get("relation").toString();
				// Relation names get indices in order of first appearance across all calls on this
				// instance, so a name always lands in the same slot. The arrays have 27 slots, one
				// per requested name, so relToIdx can hold at most 27 names.
				if (!relToIdx.containsKey(relation)) {
					relToIdx.put(relation, relToIdx.size());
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

	/**
	 * Maps each relation name to an array slot; it lives as long as the operator and is not stored
	 * with the caches, so cached arrays from an earlier run may use other slots, which match2
	 * ignores by summing all slots.
	 */
	HashMap<String, Integer> relToIdx = new HashMap<String, Integer>();

	@Override
	public List<ParameterType> getParameterTypes() {
		// Adds six strings that name columns of the two input tables, plus the two booleans read
		// at the start of doWork.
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

		type = new ParameterTypeString(PARAMETER_SENSE_SAMPLES,
				"The attribute of the sense column in the sample table.");
		types.add(type);

		type = new ParameterTypeString(PARAMETER_TEXT_SAMPLES,
				"The attribute of the text sample column in the sample table.");
		types.add(type);

		type = new ParameterTypeBoolean(PARAMETER_KEYWORD_REG,
				"regularize such that match must also be in profile of key word",
				false);
		types.add(type);

		type = new ParameterTypeBoolean(PARAMETER_SUMLOGDICES,
				"sum up log dices of the matches or only count them",
				true);
		types.add(type);

		return types;
	}

	/**
	 * Builds the request body: the word with case sensitivity and lemmatization on, up to num
	 * results, and 27 relation names, matching the array size in setRelations. JSONObject is a
	 * HashMap, so key order in the output is not fixed.
	 */
	public String getJSONString(String word, int num) {
		JSONObject ob = new JSONObject();

		@SuppressWarnings("unchecked")
		JSONObject joRequest = new JSONObject();
		ob.put("request", joRequest);

		@SuppressWarnings("unchecked")
		JSONObject joService = new JSONObject();
		joRequest.put("web_service", joService);
		joService.put("host", "lal.dwds.de");
		joService.put("port", "8888");

		@SuppressWarnings("unchecked")
		JSONObject joInput = new JSONObject();
		joRequest.put("input", joInput);
		joInput.put("word", word);
		joInput.put("case_sensitive", 1);
		joInput.put("lemmatizer", 1);

		@SuppressWarnings("unchecked")
		JSONObject joOutput = new JSONObject();
		joRequest.put("output", joOutput);
		joOutput.put("number", num);
		joOutput.put("order_by", "mi_log_freq");
		joOutput.put("min_freq", 0);
		joOutput.put("min_stat", -2147483647);
		joOutput.put("mfs_form", 1);

		@SuppressWarnings("unchecked")
		JSONArray jaRelation = new JSONArray();
		String[] ar = { "KON", "GMOD", "~GMOD", "SUBJ", "~SUBJ", "SUBJA",
				"~SUBJA", "SUBJP", "~SUBJP", "OBJ", "~OBJ", "OBJA", "~OBJA",
				"OBJD", "~OBJD", "PRED", "~PRED", "ADV", "~ADV", "ATTR",
				"~ATTR", "KOM", "~KOM", "PP", "~PP", "VZ", "~VZ" };
		jaRelation.addAll(Arrays.asList(ar));

		joOutput.put("relations", jaRelation);

		return (ob.toString());
	}

	/**
	 * Reads one char at a time until end of stream; UTF-8 decoding happens in the
	 * InputStreamReader that the caller wraps around the stream.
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
