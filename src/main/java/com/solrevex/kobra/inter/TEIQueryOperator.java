/*
 * Extracts regular-expression matches from XML corpus files and returns them as an example set
 * with one row per match. doWork reads the parameters and maps the context category to an element
 * name. For each input file it builds an XMLReader, calls initQuery, then calls getNext until it
 * returns null. Each result becomes a row with the match, its start and end, the returned text, a
 * running id, and the reader's source and date.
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
import com.solrevex.kobra.reader.XMLReader;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.GenerateNewMDRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeFile;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeRegexp;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.ParameterTypeStringCategory;
import com.solrevex.tools.Ontology;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

/**
 * Extracts the matches of a regular expression from XML corpus files (a single file or all files
 * of a directory) and joins them with their context to an example set.
 */
public class TEIQueryOperator extends Operator {
	
	

	private final OutputPort output = getOutputPorts().createPort("example set");

	Socket socket = new Socket();

	public static String PARAMETER_QUERY = "query";

	public static String PARAMETER_FILE = "file";
	
	public static String PARAMETER_CONTEXT_SIZE = "context size";
	
	public static String PARAMETER_REG_EX= "regular expression";
	
	public static String PARAMETER_SAMPLE_SIZE = "sample size";
	
	public static String[] CONTEXTS = new String[]{"sentence(<s>)", "paragraph(<p>)", "posting"};
	
	public static String CONTEXT = "context";
	
	public static String SOURCE = "data source";
	
	public static final int DDC = 0;
	public static final int WIKI = 1;
	
	public static final int SENTENCE = 0;
	
	public static final int PARAGRAPH = 1;
	
	public static final int POSTING = 2;
	
	public static final String PARAMETER_ENCODING = "encoding";
	
	public static final String[] ENCODINGS = new String[]{"US-ASCII","ISO-8859-1","UTF-8","UTF-16"};
	
	public TEIQueryOperator(OperatorDescription description) {
		super(description);
		// Announces an ExampleSet on the output port as metadata before the operator runs; the
		// override only delegates.
		GenerateNewMDRule n = new GenerateNewMDRule(output, ExampleSet.class) {
			@Override
			public MetaData modifyMetaData(MetaData unmodifiedMetaData) {
				return super.modifyMetaData(unmodifiedMetaData);
			}
		};
		getTransformer().addRule(n);
		
	}

	@Override
	public void doWork() throws OperatorException {											
		
		String encoding = getParameterAsString(PARAMETER_ENCODING);
	    
		String q = getParameterAsString(PARAMETER_REG_EX);
		int cs = getParameterAsInt(PARAMETER_CONTEXT_SIZE);
		File file = getParameterAsFile(PARAMETER_FILE);
		
		int c = getParameterAsInt(CONTEXT);
		
		int size = getParameterAsInt(PARAMETER_SAMPLE_SIZE);
		
		// Index 0 gives "s", index 1 gives "p", and any other value gives "posting"; the default
		// index 2 therefore selects "posting".
		String con = "";
		if(c == SENTENCE)
			con = "s";
		else if(c == PARAGRAPH)
			con = "p";
		else
			con ="posting";
		
		
		File[] files = null;
		// Only regular files ending in .xml are taken from a directory; an unreadable directory
		// stops the operator.
		if(file.isDirectory()) {
			files = file.listFiles(new FileFilter() {
				@Override
				public boolean accept(File entry) {
					return entry.isFile() && entry.getName().toLowerCase().endsWith(".xml");
				}
			});
			// An empty array, such as a directory with no .xml files, is not an error and yields a
			// set with no rows.
			if(files == null)
				throw new OperatorException("Cannot read directory " + file.getPath());
		}
		else
			files = new File[]{file};
		
				
		List<Attribute> attributeList = new ArrayList<Attribute>();
		// The second argument is the SolreVex value type: 5 gives nominal (string-mapped)
		// columns and 3 gives numeric ones, so nominal values must go through
		// getMapping().mapString.
		attributeList.add(AttributeFactory.createAttribute("match",Ontology.STRING));
		attributeList.add(AttributeFactory.createAttribute("start_pos",Ontology.INTEGER));
		attributeList.add(AttributeFactory.createAttribute("end_pos",Ontology.INTEGER));
		attributeList.add(AttributeFactory.createAttribute("text_attr",Ontology.STRING));
		attributeList.add(AttributeFactory.createAttribute("id",Ontology.INTEGER));
		attributeList.add(AttributeFactory.createAttribute("source",Ontology.STRING));
		attributeList.add(AttributeFactory.createAttribute("date",Ontology.STRING));
		
		MemoryExampleTable table = new MemoryExampleTable(attributeList);	
		// Rows hold every value as a double with '.' as decimal character, so positions and ids
		// are widened from int.
		DataRowFactory factory = new DataRowFactory(DataRowFactory.TYPE_DOUBLE_ARRAY,'.');

		String res="";
		// Incremented before use, so ids start at 1 and keep rising across files instead of
		// restarting for each file.
		int nextId = 0;
		
		for(File f : files) {
								
			//have all we need to initialize..
			
			XMLReader read = new XMLReader(f,con, cs, size,encoding);	
			// A new reader is built for each file with the same context element, sizes and
			// encoding. It must receive the pattern before its first getNext.
			read.initQuery(q);
				
			// A null from getNext ends the current file. The reader's current-match fields are
			// read right after each call, so every row pairs them with the matching res.
			while((res=read.getNext())!= null) {
								
				nextId++;								
						
				DataRow row = factory.create(table.getNumberOfAttributes());
				table.addDataRow(row);
				
				// Values are placed by list index, so the order of attributeList decides which
				// value lands in which column.
				row.set(attributeList.get(0), attributeList.get(0).getMapping().mapString(read.currentMatch));
				row.set(attributeList.get(1), read.currentMatchStart);
				row.set(attributeList.get(2), read.currentMatchEnd);
				row.set(attributeList.get(3), attributeList.get(3).getMapping().mapString(res));
				row.set(attributeList.get(4), nextId);
				row.set(attributeList.get(5), attributeList.get(5).getMapping().mapString(read.getCurrentSource()));
				row.set(attributeList.get(6), attributeList.get(6).getMapping().mapString(read.getCurrentDate()));
			}		
		}

		// With no matches at all, the set still has the seven columns.
		ExampleSet set = new SimpleExampleSet( table);
		output.deliver(set);
	}


	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		types.add(new ParameterTypeString(PARAMETER_QUERY, "The query for the DDC data base", "(\\*)[^\\s]+(\\*)"));
		types.add(new ParameterTypeFile(PARAMETER_FILE,
				"Choose File",".xml","/home/jdoe/work/Datasets/Data/Kobra/WikiIDS/xces-dewiki-20111029-discussions-f-no-v2012-02-24.xml"));
		
		
		ParameterType type =  new ParameterTypeCategory(CONTEXT,"Context of the resulting samples.",
				CONTEXTS, 2);
		type.setExpert(false);
		types.add(type);
		
		// Both sizes accept 1 to Integer.MAX_VALUE, which excludes zero and negative values; the
		// defaults are 500 and 5000.
		types.add(new ParameterTypeInt(PARAMETER_CONTEXT_SIZE, "Context window size", 1, Integer.MAX_VALUE, 500));
		
		types.add(new ParameterTypeInt(PARAMETER_SAMPLE_SIZE, "Number of samples to be extracted.", 1, Integer.MAX_VALUE, 5000));
		
		types.add(new ParameterTypeRegexp(PARAMETER_REG_EX, "A regular expression specifying what should matched.", "(\\*)[^\\s]+(\\*)"));
		
		// Defaults to ENCODINGS[1], "ISO-8859-1"; the string goes to every reader unchanged.
		types.add(new ParameterTypeStringCategory(PARAMETER_ENCODING, "The encoding of the file.", ENCODINGS, ENCODINGS[1]));
			
		
		return types;
	}

	public static void main(String[] args) {



	}

}
