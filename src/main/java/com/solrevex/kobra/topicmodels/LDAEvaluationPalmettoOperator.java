/*
 * Computes a coherence score for each topic of a topic model, read from an example set in which
 * each row is a word with a nominal "Word" attribute and one numeric column per topic whose name
 * contains "Topic_". The rows are turned into a word-by-topic matrix, and the highest-valued words
 * of each topic are picked. For the Overlap method, the share of a topic's top words already used
 * by earlier topics is computed locally. Otherwise the top word lists are scored by Palmetto
 * against the configured index. Either way, one "coherence" row per topic, in column order, is
 * delivered.
 */
package com.solrevex.kobra.topicmodels;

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
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.Ontology;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.aksw.palmetto.Coherence;
import org.aksw.palmetto.Palmetto;
import org.aksw.palmetto.corpus.CorpusAdapter;

/**
 * This operator calculates topic coherence from an example set.
 *
 */
public class LDAEvaluationPalmettoOperator extends Operator {

	public static String PARAMETER_ATTRIBUTE = "attribute";
	public static String PARAMETER_SOURCE = "path to index";
	/**
	 * Positions in this array are the category indices that the int constants below name and that
	 * the method parameter returns.
	 */
	public static String[] METHODS = new String[]{"UCI","UMass","NPMI","Arith. mean NPMI","Arith. mean Fitelson","Overlap"};
	public static String METHOD = "method";
	public static int UCI = 0;
	public static int UMass = 1;
	public static int NPMI = 2;
	public static int ArNPMI = 3;
	public static int ArFitelson = 4;
	public static int Overlap = 5;
	/**
	 * Holds the method index chosen in doWork; the selection loop declares its own local idx,
	 * which hides this field only inside that loop.
	 */
	int idx = 0;
	
	static String PARAMETER_NUMITERATIONS = "number of top words";
	int numTopWords = 10;
	int numTopics = 4;
	
	
	/**
	 * Rows are read by position, and the topic columns are taken in the order the attributes of
	 * the first row list them.
	 */
	private final InputPort inputWords = getInputPorts().createPort(
			"example set topic-word distributions");
	private final OutputPort output = getOutputPorts().createPort(
			"output neg log likelihoods");

	double norm = 1;

	/**
	 * Creates a new instance of LDAEvaluationPalmettoOperator
	 * 
	 * @param description
	 */
	public LDAEvaluationPalmettoOperator(OperatorDescription description) {
		super(description);
		norm = Math.log10(Math.E);
	}

	/**
	 * Computes the coherence of each topic's top words.
	 */
	@Override
	public void doWork() throws OperatorException {
		numTopWords = getParameterAsInt(PARAMETER_NUMITERATIONS);
		// Reset on each run because the field outlives a call and the topic count is rebuilt by
		// counting below.
		numTopics = 0;
		idx = getParameterAsInt(METHOD);
		String indexPath = getParameterAsString(PARAMETER_SOURCE);
		
		List<com.solrevex.example.Attribute> attributeList = new ArrayList<com.solrevex.example.Attribute>();
		attributeList.add(AttributeFactory.createAttribute("coherence",
						Ontology.NUMERICAL));

		MemoryExampleTable table = new MemoryExampleTable(attributeList);
		DataRowFactory factory = new DataRowFactory(DataRowFactory.TYPE_DOUBLE_ARRAY, '.');
		
		int numWords = 0;
		
		ExampleSet examplesProbs = inputWords.getData(ExampleSet.class);
		numWords = examplesProbs.size();
		String[] words = new String[numWords];
		{
			for (int i = 0; i < (int) (examplesProbs.size()); i++) {
				Example ex = (Example) examplesProbs.getExample(i);
				words[i] = ex.getNominalValue(ex.getAttributes().get("Word"));
			} 
		}
		Example current = (Example) examplesProbs.getExample(0);
		Attributes attributes = (Attributes) current.getAttributes();
		int start = 0;
		if (start < examplesProbs.size()) {
			current = (Example) examplesProbs.getExample(start);
			attributes = (Attributes) current.getAttributes();
			int j = 0;
			// A column counts as a topic only when its name contains "Topic_", so other attributes
			// such as "Word" are ignored.
			for (Attribute att : attributes) {
				if (att.getName().contains("Topic_")) {
					numTopics++;
				}
			} 
		}

		double[][] topicassigns = new double[numWords][numTopics];
		for (int example = 0; example < (int) (examplesProbs.size()); example++) {
			current = (Example) examplesProbs.getExample(example);
			attributes = (Attributes) current.getAttributes();
			int column = 0;
			// Columns are filled in the same filtered order used for counting, so column c of the
			// matrix is the c-th topic attribute.
			for (Attribute att : attributes) {
				if (att.getName().contains("Topic_")) {
					topicassigns[example][column] = current.getValue(att);
					column++;
				}
			} 
		}
		
		// Caps the request at the number of rows, e.g. 10 top words over 6 rows gives 6, so the
		// selection never needs more words than exist.
		numTopWords = Math.min(numTopWords, numWords);
		int[][] maxProbs = new int[numTopics][numTopWords];
		for (int topic = 0; topic < numTopics; topic++) {
			for (int j = 0; j < numTopWords; j++) {
				double max = -1;
				int idx = -1;
				// The strict comparison keeps the earliest row on ties; e.g. a column of 0.2, 0.5,
				// 0.3 with two top words yields rows 1 then 2.
				for (int k = 0; k < numWords; k++) {
					if (topicassigns[k][topic] > max) {
						idx = k;
						max = topicassigns[k][topic];
					}
				}
				// Marking the picked word with -1 keeps it from winning again, so each pass yields
				// the next-highest word. This needs probabilities of at least 0; numTopWords is at most
				// the number of rows.
				topicassigns[idx][topic] = -1;
				maxProbs[topic][j] = idx;
			}
		}
		double res = 0;
		String topWords[][] = new String[numTopics][numTopWords];
		for (int topic = 0; topic < numTopics; topic++) {
			for (int j = 0; j < numTopWords; j++) {
				topWords[topic][j] = words[maxProbs[topic][j]].trim();
			}
		}
		
		// The seen set is shared across topics, so a topic scores the fraction of its words met
		// earlier: {a,b} then {b,c} with two top words gives 0 then 0.5.
		if (idx == Overlap) {
			HashSet<String> hs = new HashSet<String>();
			double o = 0;
			for (int topic = 0; topic < numTopics; topic++) {
				o = 0;
				for (int j = 0; j < numTopWords; j++) {
					if(hs.contains(topWords[topic][j])){
						o++;
					}else{
						hs.add(topWords[topic][j]);
					}
				}
				DataRow row = factory.create(table.getNumberOfAttributes());
				table.addDataRow(row);
				row.set(attributeList.get(0), o/((double) numTopWords));
			}
			ExampleSet set = new SimpleExampleSet(table);
			output.deliver(set);
			return;
		}
		
		String calcType = "uci";
		// Palmetto.getCoherence offers uci, umass and npmi; its npmi is already the arithmetic mean
		// over word pairs. Fitelson is not offered, so that choice is computed as UCI, with a warning.
		switch(idx){
			case 0: calcType = "uci"; break;
			case 1: calcType = "umass"; break;
			// NPMI and its arithmetic mean both map to npmi, as Palmetto's npmi already averages
			// over pairs.
			case 2: case 3: calcType = "npmi"; break;
			// Only index 4 reaches this branch, since Overlap has already returned above.
			default: System.err.println("The method \"" + METHODS[idx] + "\" is not available, UCI is computed instead."); break;
		}
		
		CorpusAdapter corpusAdapter=Palmetto.getCorpusAdapter(calcType, indexPath); 
		if (corpusAdapter == null) { 
			return; 
		} 
		
		// create a coherence calculator for the selected measure
		Coherence coherence=Palmetto.getCoherence(calcType, corpusAdapter);  
		if (coherence == null) { 
			return; 
		} 
		// Palmetto returns one value per word list, so the result follows the topic order of
		// topWords.
		double[] coherences=coherence.calculateCoherences(topWords); 
		
		// The adapter is closed only after all coherences are computed, since the calculation
		// reads from it.
		corpusAdapter.close(); 
		res = 0;

		// Each coherence becomes one row, so output row c belongs to topic column c.
		for (int c = 0; c < coherences.length; c++) {
			res = coherences[c];
			DataRow row = factory.create(table.getNumberOfAttributes()); 
			table.addDataRow(row); 
			row.set(attributeList.get(0), res); 
		}	

		
		ExampleSet set = new SimpleExampleSet(table);
		output.deliver(set);
	}

	/**
	 * Return a list of all parameters which are required by this operator.
	 */
	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		// Accepts from 1 up to the maximum int; doWork lowers the value to the row count when
		// needed.
		types.add(new ParameterTypeInt(
				  PARAMETER_NUMITERATIONS, 
				  "Number of top words to use.",
				  1,
				  Integer.MAX_VALUE,
				  10));
		types.add(new ParameterTypeString(
				  PARAMETER_SOURCE, 
				  "Path to lucene index for Palmetto.",
				  "/home/share03/datensaetze/wikipedia_lucene_index/wikipedia_bd"));
		// The default is the UCI index, 0, which is the first entry of METHODS.
		types.add(new ParameterTypeCategory(
				  METHOD,
				  "The type of the kernel.",
				  METHODS,
				  UCI));
		return types;
	}
	
	public static void main(String[] args){
		
	}
}
