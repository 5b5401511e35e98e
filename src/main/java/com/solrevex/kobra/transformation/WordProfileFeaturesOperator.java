/*
 * Builds a word-sense feature table: for each sample text and each dictionary sense of the text's
 * key word, it compares the sense's definition with the text through word profiles, and emits one
 * row of per-relation sums plus a Lesk overlap count. Word profiles are per-relation co-occurrence
 * scores, fetched as JSON over HTTP from a word profile service. doWork first reads the dictionary
 * port into sense-to-definition and key-to-senses maps and loads a serialized profile cache. It
 * then fetches, through setRelations, any profile not yet cached for definition tokens, sample
 * tokens and key words, and writes the cache back when it changed. Finally it lays out numeric
 * attributes in 28-wide blocks (27 relations from relToIdx plus Lesk) and fills them with match3
 * or match4.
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
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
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

public class WordProfileFeaturesOperator extends Operator {

	private final OutputPort output = getOutputPorts().createPort("example set output");
	private final InputPort input = getInputPorts().createPort("example set input sample texts");
	private final InputPort inputD = getInputPorts().createPort("example set input dictionary");

	/**
	 * Not read anywhere in this class.
	 */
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
	 * Class names the profile cache reader accepts: the outer and inner HashMap, the String keys,
	 * and "[D", the JVM name of double[], which holds the per-relation score vectors.
	 */
	private static final HashSet<String> PROFILE_CACHE_CLASSES = new HashSet<String>(
			Arrays.asList("java.util.HashMap", "java.lang.String", "[D"));

	/**
	 * Fixes the relation order shared by every score vector: relToIdx maps each of the 27 names to
	 * its array position, so "KON" is 0, "OBJ" is 9 and "~VZ" is 26. getJSONString sends the same
	 * names in the same order, and the vectors of 27 and feature blocks of 28 depend on this
	 * count.
	 */
	public WordProfileFeaturesOperator(OperatorDescription description) {
		super(description);
		relToIdx = new HashMap<String, Integer>();
		String[] ar = { "KON", "GMOD", "~GMOD", "SUBJ", "~SUBJ", "SUBJA",
				"~SUBJA", "SUBJP", "~SUBJP", "OBJ", "~OBJ", "OBJA", "~OBJA",
				"OBJD", "~OBJD", "PRED", "~PRED", "ADV", "~ADV", "ATTR",
				"~ATTR", "KOM", "~KOM", "PP", "~PP", "VZ", "~VZ" };
		for (int i = 0; i < ar.length; i++) {
			relToIdx.put(ar[i], i);
		}
	}

	/**
	 * Fills the first four attributes of attributeList with nominal values mapped through each
	 * attribute's own mapping. attributeList must hold at least four attributes, in the order rel,
	 * form, def, tag.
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
	 * Both flags are read by match3 and match4, so doWork must set them from the parameters before
	 * any matching starts.
	 */
	public boolean doKeyWordRegularization = false;
	public boolean sumUpLogDices = true;

	@Override
	public void doWork() throws OperatorException {
		// Parameters go into fields because match3 and match4 read them during matching.
		doKeyWordRegularization = getParameterAsBoolean(PARAMETER_KEYWORD_REG);
		sumUpLogDices = getParameterAsBoolean(PARAMETER_SUMLOGDICES);
		boolean doAugementation = getParameterAsBoolean(PARAMETER_AUGEMENT);
		int trainsize = getParameterAsInt(PARAMETER_TRAINSIZE);
		// mapS maps a key word to its senses in dictionary order, and mapD maps a trimmed sense to
		// all of its definitions joined by spaces.
		HashMap<String, ArrayList<String>> mapS = new HashMap<String, ArrayList<String>>();
		HashMap<String, String> mapD = new HashMap<String, String>();
		ExampleSet exampleSet = input.getData(ExampleSet.class);
		Attribute textAttribute = null;
		exampleSet.getExample(0);
		String text_attribute_name = getParameterAsString(PARAMETER_ATTRIBUTE);
		String key_D = getParameterAsString(PARAMETER_KEY_DICT);
		String definition_D = getParameterAsString(PARAMETER_DEFINITION_DICT);
		String sense_D = getParameterAsString(PARAMETER_SENSE_DICT);

		HashMap<String, HashMap<String, double[]>> mapP = new HashMap<String, HashMap<String, double[]>>();

		ExampleSet exampleSetD = inputD.getData(ExampleSet.class);
		// A sense that occurs in several rows collects every definition. For example, rows (sense
		// "s", "a b") and (sense "s", "c") leave mapD with "s" -> " a b c". A sense listed twice
		// under one key is added to mapS twice, and the row loop below then emits one output row
		// for each occurrence.
		for (int i = 0; i < exampleSetD.size(); i++) {
			Example ex = exampleSetD.getExample(i);
			Attribute key_D_att = ex.getAttributes().get(key_D);
			Attribute def_D_att = ex.getAttributes().get(definition_D);
			Attribute sense_D_att = ex.getAttributes().get(sense_D);
			String s = ex.getNominalValue(sense_D_att).trim();
			String d = "";
			if (mapD.containsKey(s)) {
				d = mapD.get(s);
			}
			mapD.put(s, d + " " + ex.getNominalValue(def_D_att));
			ArrayList<String> tmp_L = mapS.get(ex.getNominalValue(key_D_att));
			if (tmp_L == null) {
				tmp_L = new ArrayList<String>();
				mapS.put(ex.getNominalValue(key_D_att), tmp_L);
			}
			tmp_L.add(s);
		}
		// word profiles cached by earlier runs, in a file of their own: the transform operators'
		// mapP.ser holds profiles of another form
		File f = new File("mapPF.ser");
		// If the file cannot be read or holds a class outside PROFILE_CACHE_CLASSES, the stack
		// trace is printed and mapP stays the empty map made above, so every profile is fetched
		// again.
		if (f.exists()) {
			try {
				FileInputStream fileIn = new FileInputStream(f);
				// The overrides reject any class outside the whitelist and every proxy class
				// before an object is created from the stream.
				ObjectInputStream in = new ObjectInputStream(fileIn) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc)
							throws IOException, ClassNotFoundException {
						if (!PROFILE_CACHE_CLASSES.contains(desc.getName())) {
							throw new InvalidClassException(desc.getName(),
									"unexpected class in word profile cache");
						}
						return super.resolveClass(desc);
					}

					@Override
					protected Class<?> resolveProxyClass(String[] interfaces)
							throws IOException, ClassNotFoundException {
						throw new InvalidClassException("proxy",
								"unexpected class in word profile cache");
					}
				};
				mapP = (HashMap<String, HashMap<String, double[]>>) in
						.readObject();
				in.close();
				fileIn.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// didChange records whether any profile was fetched, so the cache file is rewritten only
		// when it would gain entries.
		boolean didChange = false;
		// Gives every definition token a lemma id in first-seen order. It fetches a profile for
		// each token not yet in mapP, and that profile is stored under the token itself.
		for (String s : mapD.keySet()) {
			System.out.println(s);
			String def = mapD.get(s);
			String[] def_tokens = def.split(" ");
			System.out.println(def);
			HashSet<String> hash1 = new HashSet<String>();
			for (String token : def_tokens) {
				if (!LemmasToIdx.contains(token)) {
					nextLemmasId++;
					LemmasToIdx.put(token, nextLemmasId);
				}
				if (!mapP.containsKey(token)) {
					didChange = true;
					mapP.put(token, setRelations(token,
							new HashMap<String, double[]>()));
				}
			}
		}

		String key_S = getParameterAsString(PARAMETER_KEY_SAMPLES);
		String text = getParameterAsString(PARAMETER_TEXT_SAMPLES);
		// Both names refer to the same map object as mapP. Profiles fetched for sample tokens and
		// key words therefore land in the cache saved below, and lookups through any of the three
		// names see all entries.
		HashMap<String, HashMap<String, double[]>> mapWords = mapP;
		HashMap<String, HashMap<String, double[]>> mapKeys = mapP;
		// Fetches profiles for every space-separated token of each sample text and for the
		// sample's key word, skipping any that are already cached.
		for (int i = 0; i < exampleSet.size(); i++)

		{

			Example ex = exampleSet.getExample(i);
			Attribute text_att = ex.getAttributes().get(text);
			Attribute key_S_att = ex.getAttributes().get(key_S);
			String t = ex.getNominalValue(text_att);
			String k = ex.getNominalValue(key_S_att);
			String[] tokens = t.split(" ");

			for (String token : tokens) {
				if (!LemmasToIdx.contains(token)) {
					nextLemmasId++;
					LemmasToIdx.put(token, nextLemmasId);
				}
				if (!mapWords.containsKey(token)) {
					didChange = true;
					mapWords.put(token, setRelations(token,
							new HashMap<String, double[]>()));
				}
			}

			if (!mapKeys.containsKey(k)) {
				if (!LemmasToIdx.contains(k)) {
					nextLemmasId++;
					LemmasToIdx.put(k, nextLemmasId);
				}
				didChange = true;
				mapKeys.put(k, setRelations(k, new HashMap<String, double[]>()));
			}
		}
		// Saves the whole profile map, including profiles loaded from the cache, so the next run
		// reads them back through the whitelisted reader.
		if (didChange) {
			try {
				FileOutputStream fileOut = new FileOutputStream("mapPF.ser");
				ObjectOutputStream out = new ObjectOutputStream(fileOut);
				out.writeObject(mapP);
				out.close();
				fileOut.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Numbers every profiled word and every co-occurring lemma consecutively from 0. mapWords,
		// mapKeys and mapP are one map, so the second and third passes find every word already
		// numbered.
		HashMap<String, Integer> mapWordsToIndices = new HashMap<String, Integer>();
		HashMap<String, Integer> mapRelationsToIndices = relToIdx;
		int nextWordIdx = -1;
		int nextRelIdx = -1;
		for (String w : mapWords.keySet()) {
			if (!mapWordsToIndices.containsKey(w)) {
				nextWordIdx++;
				mapWordsToIndices.put(w, nextWordIdx);
			}
			HashMap<String, double[]> t = mapWords.get(w);
			for (String w2 : t.keySet()) {
				if (!mapWordsToIndices.containsKey(w2)) {
					nextWordIdx++;
					mapWordsToIndices.put(w2, nextWordIdx);
				}
			}
		}
		for (String w : mapKeys.keySet()) {
			if (!mapWordsToIndices.containsKey(w)) {
				nextWordIdx++;
				mapWordsToIndices.put(w, nextWordIdx);
			}
			HashMap<String, double[]> t = mapKeys.get(w);
			for (String w2 : t.keySet()) {
				if (!mapWordsToIndices.containsKey(w2)) {
					nextWordIdx++;
					mapWordsToIndices.put(w2, nextWordIdx);
				}
			}
		}

		for (String w : mapP.keySet()) {
			if (!mapWordsToIndices.containsKey(w)) {
				nextWordIdx++;
				mapWordsToIndices.put(w, nextWordIdx);
			}
			HashMap<String, double[]> t = mapP.get(w);
			for (String w2 : t.keySet()) {
				if (!mapWordsToIndices.containsKey(w2)) {
					nextWordIdx++;
					mapWordsToIndices.put(w2, nextWordIdx);
				}
			}
		}
		// Key words get block numbers 0, 1, 2, ... in HashMap iteration order. A block's position
		// in the output columns depends on that order, not on dictionary order.
		HashMap<String, Integer> mapKey2Idx = new HashMap<String, Integer>();
		int nid = 0;
		for (String s : mapS.keySet()) {
			mapKey2Idx.put(s, nid);
			nid++;
		}
		List<Attribute> wordAttributeList = new ArrayList<Attribute>();
		List<Attribute> attributeList = new ArrayList<Attribute>();
		// The list is presized to (27 + 1) block slots per key word, so each attribute can be
		// placed with set() at a computed index rather than appended.
		int attNum = mapRelationsToIndices.size();
		for (int i = 0; i < (attNum + 1) * mapKey2Idx.size(); i++) {
			attributeList.add(null);
		}
		System.out.println(attributeList.size());
		// Key block b starts at 28 * b. A relation sits at its relToIdx index and Lesk at offset
		// 27. For example, key block 2 puts "key_OBJ" at 28 * 2 + 9 = 65 and its Lesk at 83. With
		// a single key word, the Lesk column is named just "Lesk".
		for (String w : mapKey2Idx.keySet()) {
			for (String r : mapRelationsToIndices.keySet()) {
				attributeList.set((mapRelationsToIndices.size() + 1)
						* mapKey2Idx.get(w) + mapRelationsToIndices.get(r),
						AttributeFactory.createAttribute(w + "_" + r, Ontology.NUMERICAL));
			}
			attributeList.set((mapRelationsToIndices.size() + 1) * mapKey2Idx.get(w)
					+ mapRelationsToIndices.size(), AttributeFactory
					.createAttribute(mapKey2Idx.size() > 1 ? w + "_Lesk" : "Lesk", Ontology.NUMERICAL));
		}
		// Augmentation drops the per-key layout for one shared block of 28: the 27 relation
		// columns named by relation alone, then "Lesk". Rows of every key word then share the same
		// columns.
		if (doAugementation) {
			attributeList = new ArrayList<Attribute>();
			attNum = relToIdx.size();
			for (int i = 0; i < attNum; i++) {
				attributeList.add(null);
			}
			System.out.println(attributeList.size());
			for (String r : relToIdx.keySet()) {
				attributeList.set(relToIdx.get(r),
						AttributeFactory.createAttribute(r, Ontology.NUMERICAL));
			}
			attributeList.add(AttributeFactory.createAttribute("Lesk", Ontology.NUMERICAL));
		}
		Attribute label = null;
		Attribute trueSense = null;
		Attribute idAttr = null;
		// With augmentation, each row also carries a binary label, the possibly masked true sense
		// and the sample's position in the input.
		if (doAugementation) {
			label = AttributeFactory.createAttribute("label_attr", Ontology.BINOMINAL);
			attributeList.add(label);
			trueSense = AttributeFactory.createAttribute("true_sense_attr", Ontology.STRING);
			attributeList.add(trueSense);
			idAttr = AttributeFactory.createAttribute("id_attr", Ontology.INTEGER);
			attributeList.add(idAttr);
		}
		// The candidate sense is always placed after the feature and augmentation columns.
		Attribute sense = AttributeFactory.createAttribute("sense_attr", Ontology.STRING);
		attributeList.add(sense);
		Example exOld = exampleSet.getExample(0);
		Map<Attribute, String> specialAttributesMap = new HashMap<Attribute, String>();
		Attribute newLabelAttr = null;

		// Copies the input label attribute and records its special role, so the new example set
		// keeps it as the label.
		if (exOld.getAttributes().getLabel() != null) {
			Attribute labelAttr = exampleSet.getAttributes().getLabel();
			newLabelAttr = AttributeFactory.createAttribute(labelAttr);
			attributeList.add(newLabelAttr);
			AttributeRole role = exampleSet.getAttributes().getRole(labelAttr);
			specialAttributesMap.put(newLabelAttr, role.getSpecialName());
		}

		MemoryExampleTable table = new MemoryExampleTable(attributeList);

		DataRowFactory factory = new DataRowFactory(7, '.');

		// Counts rows written with a known true sense. It starts at -1, so the printed value is
		// that count minus one.
		int startTest = -1;

		// Only samples whose key word appears in the dictionary yield rows. The sample's sense is
		// read from a column named by the dictionary's sense parameter, so the sample table must
		// use that column name too.
		for (int i = 0; i < exampleSet.size(); i++) {
			Example ex = exampleSet.getExample(i);
			ex.getAttributes();
			Attribute key_S_att = ex.getAttributes().get(key_S);
			String k = ex.getNominalValue(key_S_att);
			Attribute text_att = ex.getAttributes().get(text);
			String t = ex.getNominalValue(text_att);

			String[] tokens = t.split(" ");
			ArrayList<String> tmp_L = mapS.get(ex.getNominalValue(key_S_att));
			if (tmp_L != null) {
				Attribute sense_S = exampleSet.getAttributes().get(sense_D);
				String s1 = ex.getNominalValue(sense_S);
				for (String s : tmp_L) {
					// Without augmentation, only the candidate equal to the sample's own sense
					// gives a row. With augmentation, every candidate sense of the key word gives
					// one.
					if (doAugementation || s.trim().equals(s1.trim())) {
						double lesk = 0.0;
						System.out.println(s);
						// 27 relation sums from match3 or match4, plus index 27, which is reserved
						// for the Lesk count and written after the loops.
						double[] vals = new double[28];
						DataRow row = factory.create(attributeList.size());
						String def = mapD.get(s.trim());
						String[] def_tokens = def.split(" ");
						int c = 0;
						HashSet<String> hash1 = new HashSet<String>();
						// Each distinct definition token is compared with the sample tokens. The
						// Lesk count is taken before the sample-token dedup check, so repeated
						// text tokens each count. For example, definition "Bank Geld" against text
						// "Geld Geld Bank" gives lesk 3. Profile matching, by contrast, runs once
						// per distinct token pair.
						for (String def_token : def_tokens) {
							if (!hash1.contains(def_token)) {
								hash1.add(def_token);
								HashSet<String> hash2 = new HashSet<String>();
								for (String token : tokens) {
									if (token.trim().equals(def_token.trim())) {
										lesk++;
									}
									if (!hash2.contains(token)) {
										hash2.add(token);
										String lemma = token;
										// With regularization, a co-occurring lemma counts only if
										// it is in the profiles of the definition token, the
										// sample token and the key word. Without it, only the
										// first two profiles are needed.
										if (doKeyWordRegularization) {
											if (mapP.containsKey(def_token)
													&& mapWords
															.containsKey(lemma)
													&& mapKeys.containsKey(k)) {
												double[] v = match3(
														mapP.get(def_token),
														mapWords.get(lemma),
														mapKeys.get(k),
														mapRelationsToIndices);
												for (int id = 0; id < v.length; id++) {
													vals[id] += v[id];
												}
											}
										} else {
											if (mapP.containsKey(def_token)
													&& mapWords
															.containsKey(lemma)) {
												double[] v = match4(
														mapP.get(def_token),
														mapWords.get(lemma),
														mapRelationsToIndices);
												for (int id = 0; id < v.length; id++) {
													vals[id] += v[id];
												}
											}

										}
									}
								}
							}
						}

						vals[vals.length - 1] = lesk;

						// k is always in mapKey2Idx here, because tmp_L was found under the same
						// key in mapS.
						int idx = mapKey2Idx.get(k);
						for (int id = 0; id < vals.length; id++) {
							if (!doAugementation) {
								// vals.length is 28, matching the block width chosen above, so
								// value id lands in this key's block at offset id.
								row.set(attributeList.get(vals.length * idx
										+ id), vals[id]);
							} else {
								row.set(attributeList.get(id), vals[id]);
							}
						}
						if (doAugementation) {
							// examples beyond the train size get an unknown true sense
							if (!s1.equals("?") && trainsize >= i) {
								startTest++;
							} else {
								s1 = "?";
							}
							row.set(idAttr, i);
							row.set(trueSense, trueSense.getMapping().mapString(
									s1));
							if (s.trim().equals(s1.trim())) {
								row.set(label, label.getMapping().mapString(
										"1"));
							} else {
								row.set(label, label.getMapping().mapString(
										"-1"));
							}
						}
						if (newLabelAttr != null) {
							// Copies the raw value of the input label into the new label attribute
							// for every candidate row of the sample.
							row.set(newLabelAttr, ex.getValue(exampleSet
									.getAttributes().getLabel()));
						}
						row.set(sense, sense.getMapping().mapString(s));
						table.addDataRow(row);
					}
				}
			}
		}
		// Wraps the rows together with the special roles collected above, so a copied label keeps
		// its role.
		ExampleSet set = new SimpleExampleSet(table, specialAttributesMap);

		System.out.println(startTest);
		output.deliver(set);
	}

	/**
	 * Maps each lemma to an id from 0 in first-seen order. nextLemmasId holds the last id
	 * assigned.
	 */
	TObjectIntHashMap<String> LemmasToIdx = new TObjectIntHashMap<String>();
	int nextLemmasId = -1;
	int[] relationIdx;
	/**
	 * Relation name to vector position, filled by the constructor. setRelations adds any relation
	 * name it does not know yet.
	 */
	HashMap<String, Integer> relToIdx;

	/**
	 * Works on integer-keyed Trove maps. For each lemma id of map that is also in map2 and map3,
	 * it adds map2's relation scores at their relation-id index, or counts one per entry when
	 * sumUpLogDices is false.
	 */
	public double[] match3(TIntObjectHashMap<TIntDoubleHashMap> map,
			TIntObjectHashMap<TIntDoubleHashMap> map2,
			TIntObjectHashMap<TIntDoubleHashMap> map3

	) {
		double[] result = new double[27];
		for (int i = 0; i < map.keys().length; i++) {
			int lemmaId = map.keys()[i];
			if (map2.containsKey(lemmaId) && map3.containsKey(lemmaId)) {
				TIntDoubleHashMap r = map2.get(lemmaId);
				for (int j = 0; j < r.size(); j++) {
					if (sumUpLogDices) {
						result[r.keys()[j]] += r.get(r.keys()[j]);
					} else {
						result[r.keys()[j]]++;
					}
				}
			}
		}
		return result;
	}

	/**
	 * For each co-occurring lemma of the definition token that is also in the sample token's and
	 * the key word's profiles, adds the sample token's score vector. For example, a shared lemma
	 * with a score of 5.2 at index 9 and sums on adds 5.2 to result[9]. With sums off, it adds 1
	 * for each nonzero entry. mapRelToIndex is not consulted.
	 */
	public double[] match3(HashMap<String, double[]> map,
			HashMap<String, double[]> map2, HashMap<String, double[]> map3,
			HashMap<String, Integer> mapRelToIndex) {
		double[] result = new double[27];
		for (String lemma1 : map.keySet()) {
			if (map2.containsKey(lemma1) && map3.containsKey(lemma1)) {
				double[] r = map2.get(lemma1);
				for (int i = 0; i < r.length; i++) {
					if (sumUpLogDices) {
						result[i] += r[i];
					} else if (r[i] != 0) {
						result[i]++;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Same as match3 without the key word profile: a lemma needs only to be in both the definition
	 * token's and the sample token's profiles.
	 */
	public double[] match4(HashMap<String, double[]> map,
			HashMap<String, double[]> map2, HashMap<String, Integer> mapRelToIndex) {
		double[] result = new double[27];
		for (String lemma1 : map.keySet()) {
			if (map2.containsKey(lemma1)) {
				double[] r = map2.get(lemma1);
				for (int i = 0; i < r.length; i++) {
					if (sumUpLogDices) {
						result[i] += r[i];
					} else if (r[i] != 0) {
						result[i]++;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Looks up the value stored for POS in the entry of lemma, unboxing it to a double.
	 */
	public double match(HashMap<String, HashMap<String, Double>> map,
			String lemma, String POS) {
		return map.get(lemma).get(POS);
	}

	/**
	 * Has the same body as setRelations and fills map in place from the service response.
	 */
	public HashMap<String, double[]> setRelations2(String w,
			HashMap<String, double[]> map) throws OperatorException {
		System.out.println(w);
		HashMap<String, double[]> result = map;
		HttpURLConnection httpcon = null;
		try {
			httpcon = (HttpURLConnection) (new URL(
					"http://dspin.dwds.de:8080/kobra/wortprofil").openConnection());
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
			// An empty response leaves map unchanged and returned as is.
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
					lemma = new String(nCo.get("lemma").toString()
							.getBytes("UTF-8"), "UTF-8");
					score = (((Number) ((JSONObject) nCo.get("score"))
							.get("log_dice")).doubleValue());
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				if (!result.containsKey(lemma)) {
					if (!map.containsKey(lemma)) {
						double[] tmp_M = new double[27];
						result.put(lemma, tmp_M);
					} else {
						result.put(lemma, map.get(lemma));
					}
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

	int nextRelIdx = -1;

	/**
	 * Posts the JSON request from getJSONString for w, with up to 1000 co-occurrences. It reads
	 * the whole response and adds every co-occurrence's log_dice score into the vector of its
	 * lemma, at the index of its relation. The returned map is the map passed in, now filled.
	 * Failures while writing or reading the streams, or while parsing JSON, are rethrown as
	 * OperatorException, while the other I/O failures are only printed.
	 */
	public HashMap<String, double[]> setRelations(String w,
			HashMap<String, double[]> map) throws OperatorException {
		System.out.println("get relations for: " + w);
		HashMap<String, double[]> result = map;
		HttpURLConnection httpcon = null;
		try {
			httpcon = (HttpURLConnection) (new URL(
					"http://dspin.dwds.de:8080/kobra/wortprofil").openConnection());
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
			// An empty response leaves the map unchanged. Nothing is parsed, and the method
			// returns early before the streams are closed.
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
		// Walks every entry of result_set, not just the first, so scores from several entries add
		// up per lemma and relation.
		for (int i = 0; i < res.size(); i++) {
			cOb = (JSONObject) res.get(i);
			JSONArray cCo = (JSONArray) cOb.get("cooccurrences");
			for (int j = 0; j < cCo.size(); j++) {
				JSONObject nCo = (JSONObject) cCo.get(j);
				String lemma = "";
				double score = -1;
				try {
					lemma = new String(nCo.get("lemma").toString()
							.getBytes("UTF-8"), "UTF-8");
					score = (((Number) ((JSONObject) nCo.get("score"))
							.get("log_dice")).doubleValue());
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				// A lemma already present in the result keeps its vector. A new one starts with a
				// zeroed vector of 27, one slot per relation.
				if (!result.containsKey(lemma)) {
					if (!map.containsKey(lemma)) {
						double[] tmp_M = new double[27];
						result.put(lemma, tmp_M);
					} else {
						result.put(lemma, map.get(lemma));
					}
				}
				String relation = nCo.get("relation").toString();
				if (!relToIdx.containsKey(relation)) {
					nextRelIdx++;
					relToIdx.put(relation, nextRelIdx);
				}
				double[] tmp_M = result.get(lemma);
				// Scores add up. For example, a lemma reported twice under "OBJ" with scores 7.1
				// and 2.0 ends with 9.1 at index 9.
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
		// Registers the column-name parameters and the flags. Keyword regularization defaults to
		// false, while summing log dices and augmentation default to true. Train size must be at
		// least 1.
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
				"sum up log dices of the matches or only count them",
				true);
		types.add(type);
		type = new ParameterTypeBoolean(PARAMETER_AUGEMENT, "augement feature vectors", true);
		types.add(type);
		type = new ParameterTypeInt(PARAMETER_TRAINSIZE, "Until this many examples is train set", 1, Integer.MAX_VALUE);
		types.add(type);

		return types;
	}

	/**
	 * Builds the nested request object: request.web_service names the backend, request.input
	 * carries the word with case sensitivity and lemmatizer enabled, and request.output sets the
	 * count, ordering, thresholds and relations. min_stat is sent as -Integer.MAX_VALUE.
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
		joOutput.put("min_stat", -Integer.MAX_VALUE);
		joOutput.put("mfs_form", 1);

		JSONArray jaRelation = new JSONArray();
		// Must list the same relation names as the constructor in the same order, because the
		// response's relation names are looked up in relToIdx.
		String[] ar = { "KON", "GMOD", "~GMOD", "SUBJ", "~SUBJ", "SUBJA",
				"~SUBJA", "SUBJP", "~SUBJP", "OBJ", "~OBJ", "OBJA", "~OBJA",
				"OBJD", "~OBJD", "PRED", "~PRED", "ADV", "~ADV", "ATTR",
				"~ATTR", "KOM", "~KOM", "PP", "~PP", "VZ", "~VZ" };
		jaRelation.addAll(Arrays.asList(ar));
		joOutput.put("relations", jaRelation);

		return ob.toString();
	}

	/**
	 * Reads one char at a time until end of stream. An empty stream yields "", which setRelations
	 * treats as no data.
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
