/*
 * Builds a table with one row per WordNet gloss for each example of the bag-of-words input,
 * pairing it by position with an example from the second input that holds a sense key and a word
 * form. The glosses come from getDefinitions, noun synsets first and then verb synsets, and that
 * call also rebuilds currentSenses, which maps each sense key to its 1-based gloss position;
 * doWork must therefore call it before looking up a sense. Each nonzero bag-of-words attribute is
 * scored as the mean WS4J path relatedness between its name and the gloss words, computed by
 * setRelations. These scores are cached per attribute and gloss until the word form changes. Each
 * row carries the gloss number as label, 1 or -1 for whether that gloss is the given sense, and
 * the gloss text.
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
import com.solrevex.kobra.reader.Socket;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.Ontology;

import edu.cmu.lti.lexical_db.ILexicalDatabase;
import edu.cmu.lti.lexical_db.NictWordNet;
import edu.cmu.lti.ws4j.RelatednessCalculator;
import edu.cmu.lti.ws4j.impl.Path;
import edu.cmu.lti.ws4j.util.WS4JConfiguration;
import edu.smu.tspell.wordnet.NounSynset;
import edu.smu.tspell.wordnet.Synset;
import edu.smu.tspell.wordnet.SynsetType;
import edu.smu.tspell.wordnet.VerbSynset;
import edu.smu.tspell.wordnet.WordNetDatabase;
import edu.smu.tspell.wordnet.impl.file.ReferenceSynset;
import edu.smu.tspell.wordnet.impl.file.SenseKey;

import gnu.trove.TIntArrayList;
import gnu.trove.list.array.TDoubleArrayList;
import gnu.trove.map.hash.TIntDoubleHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WordNetPhiFeaturesOperator extends Operator {

	/**
	 * Delivers the built table, whose label is the gloss number.
	 */
	private final OutputPort output = getOutputPorts().createPort(
			"example set output");

	/**
	 * Bag-of-words examples; each attribute name is taken as a word, and its value only decides
	 * whether it is scored (nonzero) or skipped.
	 */
	private final InputPort input = getInputPorts().createPort(
			"example set input bow data");

	/**
	 * Read in step with the first input, so example i here describes example i there.
	 */
	private final InputPort input2 = getInputPorts().createPort(
			"example set input word forms and senses");

	Socket socket = new Socket();

	public static String PARAMETER_ATTRIBUTE = "attribute";

	public static String PARAMETER_WORD = "word";

	public static String PARAMETER_SENSE = "sense";

	public static String PARAMETER_SOURCE = "word net source files";

	/**
	 * Shared by every instance; rcs[0] is the only calculator doWork's scoring uses.
	 */
	private static ILexicalDatabase db = new NictWordNet();
	private static RelatednessCalculator[] rcs = { new Path(db) };

	public WordNetPhiFeaturesOperator(OperatorDescription description) {
		super(description);
		// The WS4J configuration is a process-wide singleton, so this MFS setting affects every
		// calculator, not just this operator's.
		WS4JConfiguration.getInstance().setMFS(true);
	}

	/**
	 * Fills the first four attributes of attributeList with the four strings in argument order,
	 * mapping each through that attribute's own nominal mapping; the list needs at least four
	 * attributes.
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

	public String currentSense = "";
	public int currentSenseIdx = -1;
	/**
	 * Rebuilt on every getDefinitions call, so it always describes the most recently looked-up
	 * word form.
	 */
	HashMap<String, Integer> currentSenses;

	@Override
	public void doWork() throws OperatorException {
		ExampleSet exampleSet = input.getData(ExampleSet.class);

		Attribute textAttribute = null;
		Example test = exampleSet.getExample(0);

		List<Attribute> attributeList = new ArrayList<Attribute>();
		Attributes atts = exampleSet.getAttributes();
		for (Attribute att : atts) {
			// Clones keep the new table's attributes separate from the input set's, and their
			// order matches the example's attributes, which the j index below depends on.
			attributeList.add((Attribute) att.clone());
		}
		// value type 2: numerical
		Attribute label = AttributeFactory
				.createAttribute(Attributes.LABEL_NAME, Ontology.NUMERICAL);
		attributeList.add(label);

		Attribute senseLabel = AttributeFactory.createAttribute("sense",
				Ontology.NUMERICAL);
		attributeList.add(senseLabel);

		// value type 5: string
		Attribute text = AttributeFactory.createAttribute("definition",
				Ontology.STRING);
		attributeList.add(text);

		String s = getParameterAsString(PARAMETER_SOURCE);
		// Set before the file-based database is obtained below, so that instance reads the
		// dictionary from this path.
		System.setProperty("wordnet.database.dir", s);

		MemoryExampleTable table = new MemoryExampleTable(attributeList);

		DataRowFactory factory = new DataRowFactory(14,
				'.');

		WordNetDatabase database = WordNetDatabase.getFileInstance();

		String word = getParameterAsString(PARAMETER_ATTRIBUTE);

		ArrayList<String> defs = getDefinitions(database, word);

		ArrayList<Map<String, Integer>> W = getDefinitionsAsMap(database, word);

		Map<String, TIntDoubleHashMap> cache = new HashMap<String, TIntDoubleHashMap>();

		String sSense = getParameterAsString(PARAMETER_SENSE);

		ExampleSet senseSet = input2.getData(ExampleSet.class);
		String oldForm = "?";
		for (int i = 0; i < exampleSet.size(); i++) {
			Example ex = exampleSet.getExample(i);
			Attributes attr = ex.getAttributes();
			
			// Needs the second input to have at least as many examples as the first.
			Example ex2 = senseSet.getExample(i);
			String sense = ex2.getNominalValue(ex2.getAttributes().get(sSense));
			
			String form = "";
			if (word.equals("")){
				// A sense key such as "tree%1:20:00::" yields the form "tree"; a key without '%'
				// makes indexOf return -1 and substring throw.
				form = sense.substring(0, sense.indexOf("%"));
				
			}else
				form = ex2.getNominalValue(ex2.getAttributes().get(word));
			
			
			// Glosses, word maps and cached scores all depend on the form, so all three are
			// rebuilt together. Only consecutive examples with the same form reuse the cache.
			if (!form.equals(oldForm)){
				defs = getDefinitions(database, form);
				W = getDefinitionsAsMap(database, form);
				cache.clear();
				oldForm = form;
			}
			
			int currectSense = -1;
			// A sense key missing from the current form's senses leaves -1, so every row of this
			// example is marked -1.
			if (currentSenses.containsKey(sense))
				currectSense = currentSenses.get(sense);

			int nextAtt = 0;
			int r = 0;
			// r is the 1-based gloss number; with 3 glosses and 2 examples, 6 rows are added.
			for (Map m : W) {
				r++;
				DataRow row = factory.create(attributeList.size());
				int j = -1;
				for (Attribute att : attr) {
					// j follows att in attributeList; attributes with value 0 are skipped.
					j++;
					if (ex.getValue(att) == 0)
						continue;
					// The cache maps attribute name to gloss number to mean score, so a word
					// already scored against gloss r is not sent to WS4J again.
					if (cache.containsKey(attributeList.get(j).getName())) {
						TIntDoubleHashMap hash = cache.get(attributeList.get(j)
								.getName());
						if (hash.contains(r)) {
							double mean = hash.get(r);
							row.set(attributeList.get(j), mean);
						} else {

							TDoubleArrayList relValues = new TDoubleArrayList();
							TIntArrayList indices = setRelations(database,
									attributeList.get(j).getName(),
									(HashMap) m, 0, relValues);
							double mean = 0;
							for (int k = 0; k < relValues.size(); k++) {
								// Adding value/size for each of n values gives their average, e.g.
								// 0.5 and 0.25 give 0.25 + 0.125 = 0.375; with no values the mean
								// stays 0.
								mean += relValues.get(k) / relValues.size();
							}
							row.set(attributeList.get(j), mean);
							hash.put(r, mean);
						}

					} else {
						TDoubleArrayList relValues = new TDoubleArrayList();
						TIntArrayList indices = setRelations(database,
								attributeList.get(j).getName(), (HashMap) m, 0,
								relValues);
						double mean = 0;
						for (int k = 0; k < relValues.size(); k++) {
							mean += relValues.get(k) / relValues.size();
						}
						row.set(attributeList.get(j), mean);
						TIntDoubleHashMap hash = new TIntDoubleHashMap();
						hash.put(r, mean);
						cache.put(attributeList.get(j).getName(), hash);
					}
				}
				row.set(label, r);
				// defs and W come from the same gloss order, so r - 1 picks the gloss that
				// produced this row's scores.
				row.set(text, text.getMapping().mapString(defs.get(r - 1)));

				// Matches the gloss position recorded in currentSenses against this row's gloss
				// number.
				row.set(senseLabel, currectSense == r ? 1 : -1);

				table.addDataRow(row);

			}
		}

		ExampleSet set = new SimpleExampleSet(table);
		set.getAttributes().setLabel(label);

		output.deliver(set);
	}

	public TIntArrayList setRelations(WordNetDatabase database, String w,
			HashMap map, double threshold, TDoubleArrayList resValues) {

		TIntArrayList result = new TIntArrayList();
		for (Object s : map.keySet()) {
			WS4JConfiguration.getInstance().setMFS(true);

			// Only scores above threshold count (0 in doWork, so only positive relatedness).
			// Identical strings are recorded as 1 rather than scored.
			if (rcs[0].calcRelatednessOfWords(w, (String) s) > threshold) {
				if (w.equals(((String) s)))
					resValues.add(1);
				else
					resValues.add((rcs[0].calcRelatednessOfWords(w, (String) s)));
				// In doWork the map values are all 1 and the returned indices are not used; only
				// resValues matters.
				result.add((Integer) map.get(s));
			}

		}

		return result;

	}

	public TIntArrayList setRelations(WordNetDatabase database, String w,
			HashMap map, double threshold) {
		// Runs the scoring only for the matching map values and discards the scores.
		return setRelations(database, w, map, threshold,
				new TDoubleArrayList());
	}

	public ArrayList<Map<String, Integer>> getDefinitionsAsMap(
			WordNetDatabase database, String w) {
		ArrayList<String> tmp = getDefinitions(database, w);

		ArrayList<Map<String, Integer>> result = new ArrayList<Map<String, Integer>>();

		Map tmp_map;
		for (String s : tmp) {
			tmp_map = new HashMap<String, Integer>();
			// Splits on single spaces only, so punctuation stays on its token and a repeated word
			// keeps one entry.
			for (String word : s.split(" "))
				tmp_map.put(word, 1);
			result.add(tmp_map);
		}
		return result;
	}

	public ArrayList<String> getDefinitions(WordNetDatabase database, String w) {
		// Resetting here means the sense lookup in doWork sees only this form's keys.
		currentSenses = new HashMap<String, Integer>();
		

		ArrayList<String> result = new ArrayList<String>();
		Synset[] synsets = database.getSynsets(w);

		synsets = database.getSynsets(w, SynsetType.NOUN, true);
		for (int i = 0; i < synsets.length; i++) {
			for (SenseKey key : ((ReferenceSynset) synsets[i]).senseKeys){				
				// Takes the key of each word form, such as "tree%1:20:00::", with its own lexical
				// id. It maps to the 1-based position of the definition about to be appended,
				// which is result.size()+1.
				String tmp = key.getFullSenseKeyText();
				// With 2 noun synsets and 1 verb synset, the verb synset's keys map to 3, because
				// nouns are added first.
				currentSenses.put(tmp , result.size()+1);
				if (tmp.equals(currentSense ))
					System.out.println(tmp);
			}
			// Added after its keys are recorded, so result.size()+1 above was this gloss's
			// position.
			result.add(((ReferenceSynset) synsets[i]).getDefinition());
		}

		synsets = database.getSynsets(w, SynsetType.VERB, true);
		for (int i = 0; i < synsets.length; i++) {
			for (SenseKey key : ((ReferenceSynset) synsets[i]).senseKeys){				
				String tmp = key.getFullSenseKeyText();
				currentSenses.put(tmp , result.size()+1);
				if (tmp.equals(currentSense ))
					System.out.println(tmp);
			}
			// Verb glosses follow all noun glosses, continuing the same numbering.
			result.add(((ReferenceSynset) synsets[i]).getDefinition());
		}

		return result;
	}

	/**
	 * Collects the map values for word forms found among the hyponyms and hypernyms of the noun
	 * synsets, and among the troponyms and hypernyms of the verb synsets.
	 */
	public TIntArrayList setRelations(WordNetDatabase database, String w,
			HashMap map) {
		TIntArrayList result = new TIntArrayList();
		Synset[] synsets = database.getSynsets(w);

		// Asking for NOUN synsets only is what makes the NounSynset cast below hold.
		synsets = database.getSynsets(w, SynsetType.NOUN, true);
		for (int i = 0; i < synsets.length; i++) {
			NounSynset nounSynset = (NounSynset) (synsets[i]);
			NounSynset[] hyponyms = nounSynset.getHyponyms();
			for (int j = 0; j < hyponyms.length; j++) {
				String[] wordForms = hyponyms[j].getWordForms();
				for (int k = 0; k < wordForms.length; k++) {
					if (map.containsKey(wordForms[k])) {
						// A word form found through several related synsets adds its value once
						// per occurrence, so the list can repeat values.
						result.add((Integer) map.get(wordForms[k]));
					}
				}

			}

			NounSynset[] hypernyms = nounSynset.getHypernyms();
			for (int j = 0; j < hypernyms.length; j++) {
				String[] wordForms = hypernyms[j].getWordForms();
				for (int k = 0; k < wordForms.length; k++) {
					if (map.containsKey(wordForms[k])) {
						result.add((Integer) map.get(wordForms[k]));
					}
				}
			}

		}

		synsets = database.getSynsets(w, SynsetType.VERB, true);
		for (int i = 0; i < synsets.length; i++) {
			// Troponyms are requested below because the query asked for VERB synsets.
			VerbSynset verbSynset = (VerbSynset) (synsets[i]);
			VerbSynset[] verbhyponyms = verbSynset.getTroponyms();
			for (int j = 0; j < verbhyponyms.length; j++) {
				String[] wordForms = verbhyponyms[j].getWordForms();
				for (int k = 0; k < wordForms.length; k++) {
					if (map.containsKey(wordForms[k])) {
						result.add((Integer) map.get(wordForms[k]));
					}
				}
			}

			VerbSynset[] verbhypernyms = verbSynset.getHypernyms();
			for (int j = 0; j < verbhypernyms.length; j++) {
				String[] wordForms = verbhypernyms[j].getWordForms();
				for (int k = 0; k < wordForms.length; k++) {
					if (map.containsKey(wordForms[k])) {
						result.add((Integer) map.get(wordForms[k]));
					}
				}
			}

		}

		return result;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		// Adds to the inherited parameter list rather than replacing it.
		List<ParameterType> types = super.getParameterTypes();

		// doWork reads this as the name of the second input's word-form attribute; if it is empty,
		// the form is taken from the sense key instead.
		ParameterType type = new ParameterTypeString(PARAMETER_ATTRIBUTE,
				"The attribute of the word form.");
		types.add(type);
		type = new ParameterTypeString(PARAMETER_WORD,
				"The word to disambiguate.", "tree");
		types.add(type);

		// Names the attribute of the second input that holds full sense keys in the form
		// "word%...".
		type = new ParameterTypeString(PARAMETER_SENSE, "The attribute of the sense (for training).");
		types.add(type);

		types.add(new ParameterTypeString(PARAMETER_SOURCE, "Path to word net dictionary..",
				"/home/jdoe/Downloads/WordNet-2.1/dict"));
		
		return types;
	}

	public static void main(String[] args) {
	}
}
