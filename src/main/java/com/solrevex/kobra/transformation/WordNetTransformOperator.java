/*
 * Turns a column of words into a square word-by-word table: each input row becomes an output row
 * whose numeric columns are named after the words, and each cell relates the row's word to the
 * column's word. doWork first maps every word to its row index. It then either asks the chosen
 * WS4J relatedness measure to score the word against every other word (setRelations), or, in the
 * None mode, writes a single self-score derived from a "total" count. The chosen measure is kept
 * in the instance field idx, which doWork sets before any setRelations call reads it.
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
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.Ontology;

import edu.cmu.lti.lexical_db.ILexicalDatabase;
import edu.cmu.lti.lexical_db.NictWordNet;
import edu.cmu.lti.ws4j.RelatednessCalculator;
import edu.cmu.lti.ws4j.impl.HirstStOnge;
import edu.cmu.lti.ws4j.impl.JiangConrath;
import edu.cmu.lti.ws4j.impl.LeacockChodorow;
import edu.cmu.lti.ws4j.impl.Lesk;
import edu.cmu.lti.ws4j.impl.Lin;
import edu.cmu.lti.ws4j.impl.Path;
import edu.cmu.lti.ws4j.impl.Resnik;
import edu.cmu.lti.ws4j.impl.WuPalmer;
import edu.cmu.lti.ws4j.util.WS4JConfiguration;
import edu.smu.tspell.wordnet.NounSynset;
import edu.smu.tspell.wordnet.Synset;
import edu.smu.tspell.wordnet.SynsetType;
import edu.smu.tspell.wordnet.VerbSynset;
import edu.smu.tspell.wordnet.WordNetDatabase;

import gnu.trove.TIntArrayList;
import gnu.trove.list.array.TDoubleArrayList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WordNetTransformOperator extends Operator {

    private final OutputPort output = getOutputPorts()
	.createPort("example set output");

    private final InputPort input = getInputPorts().createPort(
	"example set input");

    Socket socket = new Socket();

    public static String PARAMETER_ATTRIBUTE = "attribute";
    public static String PARAMETER_SOURCE = "word net source files";

    /**
     * Built once when the class loads and shared by every instance and by every calculator in rcs.
     */
    private static ILexicalDatabase db = new NictWordNet();

    /**
     * Ordered to match METHODS and the index constants below, so rcs[idx] is the measure chosen by
     * name; None (index 8) has no calculator, so rcs must never be indexed with it.
     */
    private static RelatednessCalculator[] rcs = {
	new Path(db),
	new HirstStOnge(db),
	new LeacockChodorow(db),
	new Lesk(db),
	new WuPalmer(db),
	new Resnik(db),
	new JiangConrath(db),
	new Lin(db)
    };
    
    /**
     * Choices offered by the method parameter; a name's position here is the int that
     * getParameterAsInt(METHOD) returns.
     */
    public static String[] METHODS= { "Path", "HirstStOnge", "LeacockChodorow", "Lesk", "WuPalmer", "Resnik", "JiangConrath", "Lin", "None" };
	
    public static String METHOD = "method";
    
    public static String AFFINITY = "Build Affinity";

    // indices into METHODS / rcs
    public static int Path = 0;
    public static int HirstStOnge = 1;
    public static int LeacockChodorow = 2;
    public static int Lesk = 3;
    public static int WuPalmer = 4;
    public static int Resnik = 5;
    public static int JiangConrath = 6;
    public static int Lin = 7;
    public static int None = 8;

    public WordNetTransformOperator(OperatorDescription description) {
	super(description);
	
	// Puts the process-wide WS4J configuration into most-frequent-sense mode for all later
	// relatedness calls.
	WS4JConfiguration.getInstance().setMFS(true);
    }

    /**
     * Builds a row from four strings, each mapped through the nominal mapping of the attribute at
     * the same position; attributeList must hold at least four attributes.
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

    /*
     * (non-Javadoc)
     * 
     * @see com.solrevex.operator.Operator#doWork()
     */
    @Override
    public void doWork() throws OperatorException {
	
	// Must be read before setRelations runs, since that method picks rcs[idx].
	idx = getParameterAsInt(METHOD);
	
	getParameterAsBoolean(AFFINITY);

	ExampleSet exampleSet = input.getData(ExampleSet.class);

	Attribute textAttribute = null;

	// The text attribute is looked up on the first example, so the input must have at least one
	// row.
	Example tmpex = exampleSet.getExample(0);

	String attribute = this.getParameterAsString(PARAMETER_ATTRIBUTE);

	// With an empty name the last string attribute found wins.
	if (attribute.equals("")) {
	    for (Attribute att : tmpex.getAttributes())
		if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(att.getValueType(),
			Ontology.STRING))
		    textAttribute = att;
	} else
	    textAttribute = tmpex.getAttributes().get(attribute);

	// Maps each word to its row index; if a word repeats, the later row's index overwrites the
	// earlier one, so both rows write into the same column.
	HashMap<String, Integer> map = new HashMap<String, Integer>();
	HashMap<String, Double> map2 = null;
	
	Attribute count = null;
	if(idx == None) {
	    // In None mode each word's "total" value is kept here for the self-score computed below.
	    map2 = new HashMap<String, Double>();
	    count = exampleSet.getExample(0).getAttributes().get("total");
	}

	List<Attribute> attributeList = new ArrayList<Attribute>();

	for (int i = 0; i < exampleSet.size(); i++) {

	    Example ex = exampleSet.getExample(i);

	    String text = ex.getValueAsString(textAttribute);

	    if(idx == None) {
		Double c = ex.getValue(count);
	    
		map2.put(text, c);
	    }
	    
	    map.put(text, i);
	    
	    // One numeric output column per input row, named by its word, so column i lines up with
	    // row i and with the index stored in map.
	    attributeList.add(AttributeFactory.createAttribute(text,
			Ontology.NUMERICAL));	    
	}
	 
	String s = getParameterAsString(PARAMETER_SOURCE);
	
	// JAWS reads this property to find its dictionary files, so it has to be set before
	// getFileInstance below.
	System.setProperty("wordnet.database.dir",  s);
	
	MemoryExampleTable table = new MemoryExampleTable(attributeList);

	DataRowFactory factory = new DataRowFactory(14, '.');

	WordNetDatabase database = WordNetDatabase.getFileInstance();

	for (int i = 0; i < exampleSet.size(); i++) {
	    Example ex = exampleSet.getExample(i);

	    String text = ex.getValueAsString(textAttribute);

	    // relValues and rel are parallel lists: entry j of relValues is the value for the column
	    // whose index is entry j of rel.
	    TDoubleArrayList relValues = new TDoubleArrayList();
	    
	    TIntArrayList rel = null;
	    
	    // None mode fills only the word's own column; the other modes score the word against every
	    // word with threshold 0, so every non-negative score is kept.
	    if (idx == None) {
		rel = new TIntArrayList();
		
		rel.add(map.get(text));
		
		// r is the word's total and the self-score is -ln(1 - 1/r): r = 2 gives -ln(0.5) ≈ 0.693
		// and r = 4 gives -ln(0.75) ≈ 0.288, while r = 0 leaves the score at 0.
		double r = map2.get(text);
		double z = 0;
		
		if(r != 0)
		    z = -Math.log(1.-(1./r)); 
		
		relValues.add(z);
		  
	    } else
		rel = setRelations(database, text, map, 0, relValues);
	    
	    // Each output row has one cell per word, and only the columns listed in rel are set.
	    DataRow row = factory.create(attributeList.size());
		for (int j = 0; j < rel.size(); j++)
		    row.set(attributeList.get(rel.get(j)), relValues.get(j));

	    table.addDataRow(row);
	}
	
	ExampleSet set = new SimpleExampleSet(table);

	output.deliver(set);
    }

    /**
     * Index of the selected measure in rcs and METHODS; it stays 0 (Path) until doWork reads the
     * parameter.
     */
    int idx = 0;
    
    /**
     * Scores w against every key of map (word to column index), returns the matching column
     * indices and appends each score to resValues at the same position. A key equal to w gets 1.0
     * without calling the measure. Any other key gets rcs[idx]'s score and is kept only when that
     * score is at least threshold. Keys come in HashMap iteration order, so both lists follow that
     * order rather than column order.
     */
    public TIntArrayList setRelations(WordNetDatabase database, String w,
	    HashMap map, double threshold, TDoubleArrayList resValues) {

	TIntArrayList result = new TIntArrayList();

	String[] ls = null;
	
	String tmW = w;

	for (Object s : map.keySet()) {
	    if (w.equals(s)) {
		resValues.add(1.0);
		result.add(((Integer)map.get(s)).intValue());
	    } else {
		
		// Set again before every score because the WS4J configuration is a single shared instance.
		WS4JConfiguration.getInstance().setMFS(true);
		
		String tmpS = (String) s;
		
		double tmp = rcs[idx].calcRelatednessOfWords(tmW, tmpS);
		
		// A Double.MAX_VALUE result is replaced by 0.9, just under the 1.0 given to identical
		// words.
		if(Double.MAX_VALUE == tmp)
		    tmp = 0.9;
		
		if(tmp >= threshold) {
		    resValues.add(tmp);
		    result.add(((Integer)map.get(s)).intValue());
		}
	    }
	}

	return result;
    }
    
    /**
     * Scores the same way as setRelations, but each word is first replaced by its first base-form
     * candidate, trying noun, then verb, adjective and adverb, and is kept as given when none is
     * found. The identity test still compares the raw strings, so a key that only shares a base
     * form with w is scored by the measure rather than set to 1.0.
     */
    public TIntArrayList setRelations2(WordNetDatabase database, String w,
	    HashMap map, double threshold, TDoubleArrayList resValues) {

	TIntArrayList result = new TIntArrayList();

	String[] ls = null;

	try {
	    ls = database.getBaseFormCandidates(w, SynsetType.NOUN);
	} catch (Exception e1) {
	    e1.printStackTrace();
	}
	
	String tmW = w;
	
	if (ls.length != 0)
	    tmW = ls[0];
	else {
	    ls = database.getBaseFormCandidates(w, SynsetType.VERB);
	    if (ls.length != 0)
		tmW = ls[0];
	    else {
		ls = database.getBaseFormCandidates(w, SynsetType.ADJECTIVE);

		if (ls.length != 0)
		    tmW = ls[0];
		else {
		    ls = database.getBaseFormCandidates(w, SynsetType.ADVERB);
		    if (ls.length != 0)
			tmW = ls[0];
		}
	    }
	}

	for (Object s : map.keySet()) {
	    if (w.equals(s)) {
		resValues.add(1.0);
		result.add(((Integer)map.get(s)).intValue());
	    } else {
		
		WS4JConfiguration.getInstance().setMFS(true);
		
		String tmpS = (String) s;
		
		// Each key goes through the same noun, verb, adjective, adverb fallback before it is
		// scored.
		ls = database.getBaseFormCandidates((String) s, SynsetType.NOUN);
		
		if (ls.length != 0)
		    tmpS = ls[0];
		else {
		    ls = database.getBaseFormCandidates((String) s, SynsetType.VERB);
		    if (ls.length != 0)
			tmpS = ls[0];
		    else {
			ls = database.getBaseFormCandidates((String) s, SynsetType.ADJECTIVE);

			if (ls.length != 0)
			    tmpS = ls[0];
			else {
			    ls = database.getBaseFormCandidates((String) s, SynsetType.ADVERB);
			    if (ls.length != 0)
				tmpS = ls[0];
			}
		    }
		}
		
		
		double tmp = rcs[idx].calcRelatednessOfWords(tmW, tmpS);
		
		if(Double.MAX_VALUE == tmp)
		    tmp = 0.9;
		
		if(tmp >= threshold) {
		    resValues.add(tmp);
		    result.add(((Integer)map.get(s)).intValue());
		}
	    }
	}

	return result;
    }

    /**
     * Convenience form that keeps only the column indices and drops the scores.
     */
    public TIntArrayList setRelations(WordNetDatabase database, String w,
	    HashMap map, double threshold) {

	return setRelations(database, w, map, threshold, new TDoubleArrayList());
    }
    
    /**
     * Collects the column indices of map keys that are word forms of WordNet neighbours of w: the
     * hyponyms and hypernyms of its noun synsets and the troponyms and hypernyms of its verb
     * synsets. No scores are produced. w's own index is added only if w appears among those
     * neighbours, and an index is added once per neighbour synset containing the word, so it can
     * repeat.
     */
    public TIntArrayList setRelations(WordNetDatabase database, String w,
	    HashMap map) {

	TIntArrayList result = new TIntArrayList();

	Synset[] synsets = database.getSynsets(w);

	synsets = database.getSynsets(w, SynsetType.NOUN, true);
	for (int i = 0; i < synsets.length; i++) {
	    // The cast holds because this query asked for noun synsets only.
	    NounSynset nounSynset = (NounSynset) (synsets[i]);
	    NounSynset[] hyponyms = nounSynset.getHyponyms();

	    for (int j = 0; j < hyponyms.length; j++) {
		String[] wordForms = hyponyms[j].getWordForms();
		for (int k = 0; k < wordForms.length; k++) {
		    if (map.containsKey(wordForms[k])) {
			result.add(((Integer)map.get(wordForms[k])).intValue());
		    }
		}
	    }
	    NounSynset[] hypernyms = (nounSynset.getHypernyms());
	    
	    for (int j = 0; j < hypernyms.length; j++) {
		
		String[] wordForms = hypernyms[j].getWordForms();
		
		for (int k = 0; k < wordForms.length; k++) {
		    if (map.containsKey(wordForms[k])) {
			result.add(((Integer)map.get(wordForms[k])).intValue());
		    }
		}
	    }
	}

	synsets = database.getSynsets(w, SynsetType.VERB, true);
	
	for (int i = 0; i < synsets.length; i++) {
	    // The cast holds because this query asked for verb synsets only.
	    VerbSynset verbSynset = (VerbSynset) (synsets[i]);
	    // verbs have troponyms in place of hyponyms
	    VerbSynset[] verbhyponyms = verbSynset.getTroponyms();
	    for (int j = 0; j < verbhyponyms.length; j++) {

		String[] wordForms = verbhyponyms[j].getWordForms();
		for (int k = 0; k < wordForms.length; k++) {
		    if (map.containsKey(wordForms[k])) {
			result.add(((Integer)map.get(wordForms[k])).intValue());
		    }
		}
	    }
	    VerbSynset[] verbhypernyms = (verbSynset.getHypernyms());
	    for (int j = 0; j < verbhypernyms.length; j++) {

		String[] wordForms = verbhypernyms[j].getWordForms();
		for (int k = 0; k < wordForms.length; k++) {
		    if (map.containsKey(wordForms[k])) {
			result.add(((Integer)map.get(wordForms[k])).intValue());
		    }
		}
	    }
	}

	return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.solrevex.operator.Operator#getParameterTypes()
     */
    @Override
    public List<ParameterType> getParameterTypes() {
	// Declares the word attribute (left empty, doWork takes the last string attribute), the
	// dictionary directory and the measure.
	List<ParameterType> types = super.getParameterTypes();
	
	ParameterType type = null;
	
	type = new ParameterTypeString(PARAMETER_ATTRIBUTE, 
	    "The attribute of the words.");
	types.add(type);
	
	types.add(new ParameterTypeString(PARAMETER_SOURCE,
		    "Path to word net dictionary..",
		    "/home/jdoe/Downloads/WordNet-2.1/dict"));

	// The default is WuPalmer, index 4 in METHODS; setExpert(false) lists the parameter among the
	// non-expert ones.
	type = new ParameterTypeCategory(
	    METHOD,
	    "The type of the kernel.",
	    METHODS,
	    WuPalmer);
	type.setExpert(false);
	types.add(type);
	

	return types;
    }

    
    public static void main(String[] args) {
	
    }
}
