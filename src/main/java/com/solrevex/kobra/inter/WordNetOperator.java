/*
 * Looks up a word in a WordNet dictionary through the JAWS library and collects word forms of
 * related synsets. doWork points the library at the dictionary directory, then walks the word's
 * noun synsets and then its verb synsets. For each synset it prints the definition and key strings
 * through print. getRow then adds one row per word form of each hyponym (troponym for verbs) and
 * hypernym. Rows are tagged "NN" or "V". The word's own synsets are printed but produce no rows.
 */
package com.solrevex.kobra.inter;

import com.solrevex.example.Attribute;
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
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.Ontology;

import edu.smu.tspell.wordnet.NounSynset;
import edu.smu.tspell.wordnet.Synset;
import edu.smu.tspell.wordnet.SynsetType;
import edu.smu.tspell.wordnet.VerbSynset;
import edu.smu.tspell.wordnet.WordNetDatabase;
import edu.smu.tspell.wordnet.impl.file.ReferenceSynset;
import edu.smu.tspell.wordnet.impl.file.SenseKey;
import edu.smu.tspell.wordnet.impl.file.SenseKeyParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Looks up the noun and verb synsets of a word in a WordNet dictionary and joins the word forms
 * of their related synsets (hyponyms and hypernyms) to an example set.
 */
public class WordNetOperator extends Operator {


	private final OutputPort output = getOutputPorts().createPort("example set");

	Socket socket = new Socket();

	public static String PARAMETER_WORD = "query";

	public static String PARAMETER_SOURCE = "word net source files";

	public WordNetOperator(OperatorDescription description) {
		super(description);

	}


	/**
	 * Sizes the row to the attribute list and fills columns 0 to 3 by position. The list must
	 * therefore start with relation, form, definition and tag, in that order. The caller adds the
	 * row to the table.
	 */
	public DataRow getRow(String rel, String form, String def,String tag, DataRowFactory factory, List<Attribute> attributeList) {
		DataRow row = factory.create(attributeList.size());

		row.set(attributeList.get(0), attributeList.get(0).getMapping().mapString(rel));
		row.set(attributeList.get(1), attributeList.get(1).getMapping().mapString(form));
		row.set(attributeList.get(2), attributeList.get(2).getMapping().mapString(def));
		row.set(attributeList.get(3), attributeList.get(3).getMapping().mapString(tag));

		return row;
	}

	// prints the sense keys of the given word forms
	public void print(String[] wf, String lf,int ty) {
		// Pads a one-character lexical file number with a leading zero. For example,
		// print({"traffic light"}, "6", 1) prints "traffic_light%1:06:00::". Longer numbers stay
		// unchanged.
		if(lf.length()==1)
			lf="0"+lf;
		for(String wo : wf ) {
			String tmp = wo.replaceAll(" ", "_")+"%"+ty+":"+lf+":00::";
			System.out.println(tmp);
		}
	}

	@Override
	public void doWork() throws OperatorException {

		String w = getParameterAsString(PARAMETER_WORD);
		String s = getParameterAsString(PARAMETER_SOURCE);

		// The library takes the dictionary location from this system property, so it is set before
		// getFileInstance. Because the property is JVM-wide, any other use of the library in the
		// process sees it too.
		System.setProperty("wordnet.database.dir", s);

		List<Attribute> attributeList = new ArrayList<Attribute>();

		attributeList.add(AttributeFactory.createAttribute("relation",Ontology.STRING));
		attributeList.add(AttributeFactory.createAttribute("word_form",Ontology.STRING));
		attributeList.add(AttributeFactory.createAttribute("defintion",Ontology.STRING));
		attributeList.add(AttributeFactory.createAttribute("tag",Ontology.STRING));

		MemoryExampleTable table = new MemoryExampleTable(attributeList);	
		DataRowFactory factory = new DataRowFactory(DataRowFactory.TYPE_DOUBLE_ARRAY,'.');

		
		WordNetDatabase database = WordNetDatabase.getFileInstance();
		
		Synset[] synsets = database.getSynsets(w);
		// Asking only for noun synsets is what lets every element be cast to NounSynset below.
		synsets = database.getSynsets(w, SynsetType.NOUN);
		
		SenseKeyParser p = new SenseKeyParser();
		SenseKey key = p.parse("art%1:06:00::");
		System.out.println(key.getFullSenseKeyText());
		for(int i = 0 ; i < synsets.length; i++) {
			NounSynset nounSynset = (NounSynset)(synsets[i]);
			System.out.println(" "+nounSynset.getDefinition());
			// Word forms and lexical file numbers come from the ReferenceSynset class. These casts
			// rely on the file-based database returning that class.
			String[] wf = ((ReferenceSynset)synsets[i]).getWordForms();
			
			String lf = String.valueOf(((ReferenceSynset)synsets[i]).getLexicalFileNumber());
			print(wf,lf,nounSynset.getType().getCode());
						
			NounSynset[] hyponyms = nounSynset.getHyponyms();
			nounSynset.getUsageExamples();
			
			for(int j = 0; j < hyponyms.length; j++) {
				System.out.println(" "+hyponyms[j].getDefinition());
				String wordForms[] = hyponyms[j].getWordForms();
				lf = String.valueOf(((ReferenceSynset)hyponyms[j]).getLexicalFileNumber());
				print(wordForms,lf,hyponyms[j].getType().getCode());
				for(int k = 0; k < wordForms.length; k++) {
					// A hyponym synset with three word forms gives three rows that share its
					// definition.
					DataRow row = this.getRow("hyponym", wordForms[k], hyponyms[j].getDefinition(),"NN", factory, attributeList);
					table.addDataRow(row);
				}
			}
			
			NounSynset[] hypernyms = nounSynset.getHypernyms();
			for(int j = 0; j < hypernyms.length; j++) {
				String wordForms[] = hypernyms[j].getWordForms();
				for(int k = 0; k < wordForms.length; k++) {
					DataRow row = this.getRow("hypernym", wordForms[k], hypernyms[j].getDefinition(),"NN", factory, attributeList);
					table.addDataRow(row);
				}
			}
					
		}
		
		
		// The VerbSynset cast below holds because only verb synsets are requested here.
		synsets = database.getSynsets(w, SynsetType.VERB);
		for(int i = 0 ; i < synsets.length; i++) {
			VerbSynset verbSynset = (VerbSynset)(synsets[i]);
			System.out.println(" "+verbSynset.getDefinition());
			// Verbs have troponyms in place of hyponyms; they are written as "hyponym" rows.
			VerbSynset[] verbhyponyms = verbSynset.getTroponyms();
			String[] wf = ((ReferenceSynset)synsets[i]).getWordForms();
			
			String lf = String.valueOf(((ReferenceSynset)synsets[i]).getLexicalFileNumber());
			print(wf,lf,verbSynset.getType().getCode());			
			
			for(int j = 0; j < verbhyponyms.length; j++) {
				System.out.println(" "+verbhyponyms[j].getDefinition());
				String wordForms[] = verbhyponyms[j].getWordForms();
				lf = String.valueOf(((ReferenceSynset)verbhyponyms[j]).getLexicalFileNumber());
				print(wordForms,lf,verbhyponyms[j].getType().getCode());
				for(int k = 0; k < wordForms.length; k++) {
					// The "V" tag keeps verb rows apart from noun rows, since both use the same
					// relation names.
					DataRow row = this.getRow("hyponym", wordForms[k], verbhyponyms[j].getDefinition(),"V", factory, attributeList);
					table.addDataRow(row);
				}
			}
			
			// Hypernyms only become rows; unlike the troponyms above, nothing about them is
			// printed.
			VerbSynset[] verbhypernyms = verbSynset.getHypernyms();
			for(int j = 0; j < verbhypernyms.length; j++) {
				String wordForms[] = verbhypernyms[j].getWordForms();
				for(int k = 0; k < wordForms.length; k++) {
					DataRow row = this.getRow("hypernym", wordForms[k], verbhypernyms[j].getDefinition(),"V", factory, attributeList);
					table.addDataRow(row);
				}
			}
							
		}



		// A word with no noun or verb synsets yields a set with the four columns and no rows.
		ExampleSet set = new SimpleExampleSet( table);
		output.deliver(set);
	}


	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		// Both parameters are plain strings; the source must name a dict directory the library can
		// read.
		types.add(new ParameterTypeString(PARAMETER_WORD, "Word for which the word profiles to extract.", "Ampel"));
		types.add(new ParameterTypeString(PARAMETER_SOURCE, "Path to word net dictionary..", "/home/jdoe/Downloads/WordNet-2.1/dict"));

		return types;
	}

	public static void main(String[] args) {



	}

}
