/*
 * Runs a corpus query through DDCReaderHttp against a remote DDC search script and turns each hit
 * into a row of an in-memory example table, which is delivered on the output port. Parameters pick
 * the query, encoding, sample and context size, source corpus and optional lemma and tag columns.
 * When the wizard's window-closed handler in LinguisticFeaturesPanel has filled numFeatures,
 * featureNames, queries and featuresSet, doWork sends every conjunctive query in turn and marks
 * each hit with 0/1 feature columns. Otherwise it sends the single query parameter and also
 * records author and title.
 */
package com.solrevex.kobra.inter;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.set.SimpleExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.DataRow;
import com.solrevex.example.table.DataRowFactory;
import com.solrevex.example.table.MemoryExampleTable;
import com.solrevex.kobra.reader.DDCReaderHttp;
import com.solrevex.kobra.reader.Socket;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.GenerateNewMDRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeConfiguration;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.ParameterTypeStringCategory;
import com.solrevex.tools.Ontology;

import java.util.ArrayList;
import java.util.List;

/** Generates an example set based on a kobra query string. */
public class LinguisticQueryOperator extends Operator {

	/** The output port for the retrieved instances. */
	private final OutputPort output = getOutputPorts().createPort(
			"example set of query results");

	Socket socket = new Socket();

	public static String PARAMETER_QUERY = "query";
	public static String PARAMETER_ENCAP = "encapsulation";
	public static String PARAMETER_KEEP_ENCAP = "keep encapsulation";
	public static String PARAMETER_CONTEXT_SIZE = "context size";
	public static String PARAMETER_EXTRACT_LEMMAS = "extract lemmas";
	public static String PARAMETER_EXTRACT_TAGS = "extract tags";
	public static String[] SIZES = { "1", "2", "3" };
	/**
	 * Index of "3" within SIZES.
	 */
	public static final int THREE = 2;

	public static String PARAMETER_SAMPLE_SIZE = "sample size";
	public static String PARAMETER_SOURCE = "data source";
	public static String[] SOURCES = { "DWDSCore", "DWDS20", "Zeit", "Default" };
	/**
	 * These indices follow the order of SOURCES; doWork's switch turns each one into the source
	 * fragment handed to the reader, and DEFAULT is also the category's preset.
	 */
	public static final int CORE = 0;
	public static final int CORE20 = 1;
	public static final int ZEIT = 2;
	public static final int DEFAULT = 3;

	/**
	 * getParameterTypes registers the encoding under the literal "encoding", which equals this
	 * key; ENCODINGS[1], ISO-8859-1, is the preset.
	 */
	public static final String PARAMETER_ENCODING = "encoding";
	public static final String[] ENCODINGS = { "US-ASCII", "ISO-8859-1",
			"UTF-8", "UTF-16" };

	public static final int SENTENCE = 0;
	public static final int POSTING = 1;

	/**
	 * Written from outside by the wizard's window-closed handler. queries[i] pairs with row
	 * featuresSet[i], and column j of that row pairs with featureNames[j]. For numFeatures 2 there
	 * are 2^2-1 = 3 queries, and their rows are {false,true}, {true,false} and {true,true}, from
	 * the binary forms 01, 10 and 11.
	 */
	int numFeatures = 0;
	String[] featureNames = null;
	String[] queries = null;
	boolean[][] featuresSet = null; // a table of 0==not and all combinations

	/** Creates the operator and the meta data rule of its output port. */
	public LinguisticQueryOperator(OperatorDescription description) {
		super(description);

		// adds a meta data rule for the example set of the output port
		GenerateNewMDRule rule = new GenerateNewMDRule(this.output,
				ExampleSet.class) {
			public MetaData modifyMetaData(MetaData unmodifiedMetaData) {
				ExampleSetMetaData emd = new ExampleSetMetaData();
				emd.addAttribute(new AttributeMetaData("text_attr",
						Ontology.STRING));
				return super.modifyMetaData(unmodifiedMetaData);
			}
		};
		// Registering the rule lets the output port report that an ExampleSet is newly generated
		// there.
		getTransformer().addRule(rule);
	}

	/**
	 * Builds the attribute list, fills a MemoryExampleTable with one row per hit returned by the
	 * reader, and delivers it as a SimpleExampleSet. The branch taken depends on numFeatures,
	 * which stays 0 until the wizard has run.
	 */
	public void doWork() throws OperatorException {
		// get the parameter string
		String q = getParameterAsString(PARAMETER_QUERY);
		String encoding = getParameterAsString(PARAMETER_ENCODING);
		int contextSize = getParameterAsInt(PARAMETER_CONTEXT_SIZE);
		int size = getParameterAsInt(PARAMETER_SAMPLE_SIZE);
		int sourceIndex = getParameterAsInt(PARAMETER_SOURCE);
		boolean tags = getParameterAsBoolean(PARAMETER_EXTRACT_TAGS);
		boolean lemmas = getParameterAsBoolean(PARAMETER_EXTRACT_LEMMAS);
		String source = "";
		// An index outside 0..3 falls through to default, which leaves source empty.
		switch (sourceIndex) {
		case LinguisticQueryOperator.CORE:
			source = "copus=core";
			break;
		case LinguisticQueryOperator.CORE20:
			source = "server=data.dwds.de:50800";
			break;
		case LinguisticQueryOperator.ZEIT:
			source = "server=data.dwds.de:50750";
			break;
		case LinguisticQueryOperator.DEFAULT:
			source = "copus=all";
			break;
		default:
			break;
		}
		getParameterAsInt(PARAMETER_CONTEXT_SIZE);
		// The query is sent as it stands: the wizard writes it, like the feature queries, already
		// URL-encoded.

		String enc = getParameterAsString(PARAMETER_ENCAP);

		MemoryExampleTable table = null;
		Attribute lemma = null;
		Attribute tag = null;
		Attribute match = null; // attribute for matching string
		Attribute start = null; // attribute for matching substring start
		// position
		Attribute end = null; // attribute for matching substring end position
		Attribute text = null; // attribute for the resulting text
		Attribute id = null; // attribute for the running id of a result
		Attribute sourceAttribute = null;
		Attribute date = null;
		Attribute textClass = null;
		Attribute textSubClass = null;
		Attribute author = null;
		Attribute title = null;

		// Column order is fixed here: match, start_pos, end_pos and text_attr come first, then
		// lemmas and tags when enabled, then id, source, date, class, subclass, author and title.
		// Feature columns, when present, are appended after all of these.
		List<Attribute> attributeList = new ArrayList<Attribute>();
		match = AttributeFactory.createAttribute("match", Ontology.STRING);
		attributeList.add(match);
		start = AttributeFactory.createAttribute("start_pos", Ontology.INTEGER);
		attributeList.add(start);
		end = AttributeFactory.createAttribute("end_pos", Ontology.INTEGER);
		attributeList.add(end);
		text = AttributeFactory
				.createAttribute("text_attr", Ontology.STRING);
		attributeList.add(text);

		if (lemmas) {
			lemma = AttributeFactory.createAttribute("lemmas", Ontology.STRING);
			attributeList.add(lemma);
		}
		if (tags) {
			tag = AttributeFactory.createAttribute("tags", Ontology.STRING);
			attributeList.add(tag);
		}
		id = AttributeFactory.createAttribute("id", Ontology.INTEGER);
		attributeList.add(id);
		sourceAttribute = AttributeFactory.createAttribute("source",
				Ontology.STRING);
		attributeList.add(sourceAttribute);
		date = AttributeFactory.createAttribute("date", Ontology.STRING);
		attributeList.add(date);
		textClass = AttributeFactory.createAttribute("class", Ontology.STRING);
		attributeList.add(textClass);
		textSubClass = AttributeFactory.createAttribute("subclass",
				Ontology.STRING);
		attributeList.add(textSubClass);
		author = AttributeFactory.createAttribute("author", Ontology.STRING);
		attributeList.add(author);
		title = AttributeFactory.createAttribute("title", Ontology.STRING);
		attributeList.add(title);

		// Feature columns come last, so feature j sits at attributeList.size() - numFeatures + j.
		// With both layers off there are 11 base attributes, so for 2 features the columns are at
		// indices 11 and 12.
		if (this.numFeatures > 0) {
			for (int i = 0; i < this.numFeatures; i++)
				attributeList.add(AttributeFactory.createAttribute(
						this.featureNames[i], Ontology.INTEGER));
			table = new MemoryExampleTable(attributeList);
			DataRowFactory factory = new DataRowFactory(
					DataRowFactory.TYPE_DOUBLE_ARRAY, '.');

			// perform a single query for every row in the queries
			for (int i = 0; i < this.queries.length; i++) {
				// Each conjunctive query gets a fresh reader with the same settings. Because
				// nextId is reset per query, ids restart at 1 and repeat across queries.
				q = this.queries[i];
				DDCReaderHttp read = new DDCReaderHttp(
						"http://kaskade.dwds.de/dtaos/ddc-cgi.perl", "",
						contextSize, size, encoding, source, enc);

				read.initQuery(q);
				String res = "";
				int nextId = 0;
				// The read's current* fields describe the hit just returned, so they are read only
				// after getNext succeeds; a null result ends the loop.
				while ((res = read.getNext()) != null) {
					// first copy match result directly to the dataTable
					++nextId;
					// The row is added to the table first and filled afterwards. Nominal values
					// are stored as the index that each attribute's mapping assigns to the string.
					DataRow row = factory.create(table.getNumberOfAttributes());
					table.addDataRow(row);
					row.set(match,
							match.getMapping().mapString(read.currentMatch));
					row.set(start, read.currentMatchStart);
					row.set(end, read.currentMatchEnd);
					row.set(text,
							text.getMapping().mapString(res));
					row.set(id, nextId);
					row.set(sourceAttribute, sourceAttribute.getMapping()
							.mapString(read.getCurrentSource()));
					row.set(date,
							date.getMapping().mapString(read.currentYear));
					if (lemmas)
						row.set(lemma, lemma
								.getMapping().mapString(
										read.currentSequenceOfLemmas));
					if (tags)
						row.set(tag,
								tag.getMapping().mapString(
										read.currentSequenceOfTags));
					// As in the else branch, a null text class is skipped here. Author and title
					// are not filled in this branch.
					String tClass = read.currentTextClass;
					// The text class is split on runs of colons, so "A::B" gives class "A" and
					// subclass "B"; with no colon only the class is set. An empty or null class
					// leaves both cells unset.
					if (tClass != null && !tClass.equals("")) {
						if (tClass.contains(":")) {
							String t1 = tClass.split("(:)+")[0];
							String t2 = tClass.split("(:)+")[1];
							row.set(textClass, textClass.getMapping().mapString(
									t1));
							row.set(textSubClass, textSubClass.getMapping()
									.mapString(t2));
						} else {
							row.set(textClass, textClass.getMapping().mapString(
									tClass));
						}
					}
					// now attach the features layer, stored in the last attributes

					for (int j = 0; j < this.numFeatures; j++)
						row.set(attributeList.get(attributeList.size()
								- this.numFeatures + j),
								this.featuresSet[i][j] ? 1 : 0);
				}

			}
		} else {
			// Without features, the query parameter is sent once, exactly as configured.
			DDCReaderHttp read = new DDCReaderHttp(
					"http://kaskade.dwds.de/dtaos/ddc-cgi.perl", "",
					contextSize, size, encoding, source, enc);
			read.initQuery(q);
			table = new MemoryExampleTable(attributeList);
			DataRowFactory factory = new DataRowFactory(
					DataRowFactory.TYPE_DOUBLE_ARRAY, '.');
			String res = "";
			int nextId = 0;
			while ((res = read.getNext()) != null) {
				// first copy match result directly to the dataTable
				++nextId;
				DataRow row = factory.create(table.getNumberOfAttributes());
				table.addDataRow(row);
				row.set(match, match.getMapping().mapString(read.currentMatch));
				row.set(start, read.currentMatchStart);
				row.set(end, read.currentMatchEnd);
				row.set(text,
						text.getMapping().mapString(res));
				row.set(id, nextId);
				row.set(sourceAttribute, sourceAttribute.getMapping().mapString(
						read.getCurrentSource()));
				row.set(date, date.getMapping().mapString(read.currentYear));
				if (lemmas)
					row.set(lemma, lemma.getMapping().mapString(
							read.currentSequenceOfLemmas));
				if (tags)
					row.set(tag, tag.getMapping().mapString(
							read.currentSequenceOfTags));
				// Null and empty text classes are skipped by the two nested checks, matching the
				// single combined check in the feature branch.
				String tClass = read.currentTextClass;
				if (tClass != null) {
					if (!tClass.equals("")) {
						if (tClass.contains(":")) {
							String t1 = tClass.split("(:)+")[0];
							String t2 = tClass.split("(:)+")[1];
							row.set(textClass, textClass.getMapping().mapString(
									t1));
							row.set(textSubClass, textSubClass.getMapping()
									.mapString(t2));
						} else {
							row.set(textClass, textClass.getMapping().mapString(
									tClass));
						}
					}
				}
				// get author and title
				String tAuthor = read.currentAuthor;
				// Author and title are recorded only in this branch.
				String tTitle = read.currentTitle;

				row.set(author, author.getMapping().mapString(tAuthor));
				row.set(title, title.getMapping().mapString(tTitle));
			}
		}
		// The table, filled by whichever branch ran, is wrapped and sent on the output port.
		ExampleSet set = new SimpleExampleSet(table);
		this.output.deliver(set);
	}

	/** Returns a list of parameters for this operator. */
	public List<ParameterType> getParameterTypes() {
		// The configuration type is listed first and marked as non-expert. It is tied to
		// LinguisticFeaturesPanel, whose createConfigurationWizard opens the query dialog for this
		// operator.
		List<ParameterType> types = super.getParameterTypes();
		ParameterType type = new ParameterTypeConfiguration(
				LinguisticFeaturesPanel.class, this);
		type.setExpert(false);
		types.add(type);
		types.add(new ParameterTypeString(PARAMETER_QUERY,
				"The query for the DDC data base", ".*(\\*)(^\\s)*(\\*).*"));
		types.add(new ParameterTypeString(PARAMETER_ENCAP,
				"The character the encapsulate the match.", ""));
		// The sample size may range from 1 up to Integer.MAX_VALUE, with 5000 preset; doWork
		// passes it to each reader as size.
		types
				.add(new ParameterTypeInt(PARAMETER_SAMPLE_SIZE,
						"Number of samples to be extracted.", 1,
						Integer.MAX_VALUE, 5000));
		types.add(new ParameterTypeStringCategory("encoding",
				"The encoding of the texts.", ENCODINGS, ENCODINGS[1]));
		// The preset index DEFAULT shows "Default", which doWork maps to the all-corpora fragment.
		types.add(new ParameterTypeCategory(PARAMETER_SOURCE, "Data source.",
				SOURCES, LinguisticQueryOperator.DEFAULT, true));
		// The context size ranges from 0 to 5 sentences, with 1 preset, and is handed to every
		// reader in doWork.
		types.add(new ParameterTypeInt(PARAMETER_CONTEXT_SIZE,
				"Number of sentences to be retrieved.", 0, 5, 1));
		types.add(new ParameterTypeBoolean(PARAMETER_EXTRACT_LEMMAS,
				"Some corpora have addition annotation layers for lemmas.",
				false));
		types
				.add(new ParameterTypeBoolean(
						PARAMETER_EXTRACT_TAGS,
						"Some corpora have addition annotation layers for Part-of-Speech tags.",
						false));
		return types;
	}

	public static void main(String[] args) {
	}

}
