/*
 * doWork loads the parser model, fills a shared Parameter, picks a string attribute and allocates
 * an n by n array in a KernelHelper. It submits maxThreads workers of the nested class chosen by
 * the kernel index, each with a slice of the flattened cell range. It waits for the pool to
 * terminate, and only then copies the array into a new table with an optional index column and the
 * label. The nested classes differ in the kernel they install and in how getComposite cuts a text:
 * sentence strings, the whole string, one tree per sentence, or one list of all subtrees.
 */
package com.solrevex.kobra.kernels;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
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
import com.solrevex.operator.ports.metadata.GenerateNewMDRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeFile;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.tools.Ontology;

import edu.stanford.nlp.ling.HasWord;
import edu.stanford.nlp.parser.lexparser.LexicalizedParser;
import edu.stanford.nlp.process.DocumentPreprocessor;
import edu.stanford.nlp.trees.Tree;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * SolreVex operator that turns the single text attribute of an example set into an n x n kernel
 * matrix, one row and one column per example, computed in parallel by the chosen KernelThread
 * subclass.
 */
public class GenerateKernelMatrix extends Operator {

	/**
	 * Parts are the text's sentences, each rebuilt from its tokens joined by single spaces; the
	 * Edit and Hash workers inherit this and only swap the kernel.
	 */
	class StringKernelThread extends KernelThread<String>
	{
		StringKernelThread(LexicalizedParser lp, int s, int e, ExampleSet ex, Attribute att, KernelHelper h, Parameter p)
		{
			super(lp, s,e,ex,att,h,p);
			// Runs after the superclass constructor and replaces any kernel set there; subclass
			// constructors run this first and then assign their own, so the last assignment wins.
			kernel = new KernelString(para);
		}


		/**
		 * DocumentPreprocessor yields one token list per detected sentence, so a three-sentence
		 * text gives three strings.
		 */
		public String[] getComposite(String text)
		{
			DocumentPreprocessor dp = new DocumentPreprocessor(new StringReader(text), DocumentPreprocessor.DocType.Plain);

			List<String> tmpRes = new ArrayList<String>();
			for (List<HasWord> sentence : dp) {

				String s = "";
				for (HasWord word : sentence)
					s += " " + word.word();
				tmpRes.add(s.trim());
			}

			String[] res = new String[tmpRes.size()];
			for (int i=0;i< res.length;i++)
			{
				res[i] = tmpRes.get(i);
			}

			return res;
		}
	}
	/**
	 * The whole text is returned as the only part, without sentence splitting.
	 */
	class  SimpleStringKernelThread extends KernelThread<String>
	{
		SimpleStringKernelThread(LexicalizedParser lp,int s, int e, ExampleSet ex, Attribute att, KernelHelper h,  Parameter p)
		{
			super(lp, s,e,ex,att,h,p);
			kernel = new KernelString(para);
		}


		public String[] getComposite(String text)
		{
			return new String[] {text};
		}
	}

	class  MalletStringKernelThread extends KernelThread<String>
	{
		MalletStringKernelThread(LexicalizedParser lp,int s, int e, ExampleSet ex, Attribute att, KernelHelper h,  Parameter p)
		{
			super(lp, s,e,ex,att,h,p);
			kernel = new KernelStringMallet(para);
		}


		public String[] getComposite(String text)
		{
			return new String[] {text};
		}
	}

	class EditKernelThread extends StringKernelThread
	{
		EditKernelThread(LexicalizedParser lp,int s, int e, ExampleSet ex, Attribute att, KernelHelper h,  Parameter p)
		{
			super(lp, s,e,ex,att,h,p);
			kernel = new KernelEdit(para);
		}
	}

	class HashKernelThread extends StringKernelThread
	{
		HashKernelThread(LexicalizedParser lp,int s, int e, ExampleSet ex, Attribute att, KernelHelper h,  Parameter p)
		{
			super(lp, s,e,ex,att,h,p);
			kernel = new KernelStringHashMap(para);

		}
	}

	/**
	 * Parts are one flattened parse tree per sentence, from the parser lp; TreeKernelFaizThread
	 * reuses this with TreeKernel.
	 */
	class TreeKernelCollinsThread extends KernelThread<Tree>
	{
		TreeKernelCollinsThread(LexicalizedParser lp,int s, int e, ExampleSet ex, Attribute att, KernelHelper h, Parameter p)
		{
			super(lp, s,e,ex,att,h,p);
			kernel = new KernelCollins(para);

		}


		public Tree[] getComposite(String text)
		{
			DocumentPreprocessor dp = new DocumentPreprocessor(new StringReader(text), DocumentPreprocessor.DocType.Plain);

			dp = new DocumentPreprocessor(new StringReader(text));
			List<Tree> tmpRes = new ArrayList<Tree>();
			for (List<HasWord> sentence : dp) {
				tmpRes.add(getTree(sentence));
			}

			Tree[] res = new Tree[tmpRes.size()];
			for (int i=0;i< res.length;i++)
			{
				res[i] = tmpRes.get(i);
			}

			return res;
		}

		public Tree getTree(List<HasWord> text)
		{
			return lp.parse(text).flatten();
		}
	}

	class TreeKernelFaizThread extends TreeKernelCollinsThread
	{
		TreeKernelFaizThread(LexicalizedParser lp,int s, int e, ExampleSet ex, Attribute att, KernelHelper h,  Parameter p)
		{
			super(lp, s,e,ex,att,h,p);
			kernel = new TreeKernel(para);

		}
	}

	/**
	 * The one-element array holds a single list of every subtree of every sentence, so each pair
	 * of examples is one KernelTreeHash comparison of two lists.
	 */
	class TreeKernelHashThread extends KernelThread<List<Tree>>
	{
		TreeKernelHashThread(LexicalizedParser lp,int s, int e, ExampleSet ex, Attribute att, KernelHelper h,  Parameter p)
		{
			super(lp, s,e,ex,att,h,p);
			kernel = new KernelTreeHash(para);

		}


		public List<Tree>[] getComposite(String text)
		{
			DocumentPreprocessor dp = new DocumentPreprocessor(new StringReader(text), DocumentPreprocessor.DocType.Plain);

			dp = new DocumentPreprocessor(new StringReader(text));
			ArrayList<Tree> tmpRes = new ArrayList<Tree>();
			for (List<HasWord> sentence : dp) {
				tmpRes.addAll(getTrees(sentence));
			}

			Tree[] res = new Tree[tmpRes.size()];
			for (int i=0;i< res.length;i++)
			{
				res[i] = tmpRes.get(i);
			}

			// Java forbids generic array creation, so a raw ArrayList array is created and filled
			// through an unchecked conversion.
			List<Tree>[] r = new ArrayList[1];
			r[0] = tmpRes;
			return r;
		}

		public List<Tree> getTrees(List<HasWord> text)
		{
			// subTreeList returns the root and every descendant, leaves included, so a sentence of
			// w words gives at least 2w+1 trees.
			return lp.parse(text).subTreeList();
		}
	}

	/**
	 * lp stays null until doWork loads a model.
	 */
	public GenerateKernelMatrix(OperatorDescription description) {
		super(description);
		lp=null;
		// output is already set because instance field initializers run after super(description)
		// returns and before the rest of this body.
		GenerateNewMDRule n = new GenerateNewMDRule(output,ExampleSet.class)
		{
			public MetaData modifyMetaData(MetaData unmodifiedMetaData) {
				MetaData d = super.modifyMetaData(unmodifiedMetaData);
				return d;
			}
		};

		getTransformer().addRule(n);
	}
	public static String KERNELMETHOD = "kernel method";
	/**
	 * The category parameter yields an index into this array; its order must match the constants
	 * below and the switch in doWork, so "FaizTree" at index 3 is TREE_F and starts
	 * TreeKernelFaizThread.
	 */
	public static String[] KERNELS = {"String", "CollinsTree", "Edit", "FaizTree", "Hash", "TreeHash", "SimpleString", "StringMallet"};


	public static final int STRING = 0;
	public static final int TREE = 1;
	public static final int EDIT = 2;
	public static final int TREE_F  = 3;
	public static final int HASH  = 4;
	public static final int TREEHASH  = 5;
	public static final int SIMPLESTRING  = 6;
	public static final int MALLETSTRING  = 7;


	public static String PARAMETER_THREADS = "threads";

	/**
	 * doWork uses gamma as the rate in exp(-gamma·k) when the Gauss flag is set; both values go
	 * into the shared Parameter, and KernelCollins scales each matching node by lambda.
	 */
	public static String PARAMETER_GAMMA = "gamma";
	public static String PARAMETER_LAMBDA = "lambda";
	public static String PARAMETER_EXP = "Gauss";

	public static String PARAMETER_ID = "id";

	public static String PARAMETER_MODEL_FILE = "model";


	LexicalizedParser lp;
	private final InputPort exampleSetInput = getInputPorts().createPort("example set", ExampleSet.class);
	private final OutputPort output = getOutputPorts().createPort("example set");

	/**
	 * Set up anew in each doWork, like lp, and passed with it to every worker constructor.
	 */
	Parameter p;

	public void doWork() throws OperatorException {
		String ph = this.getParameterAsString(PARAMETER_MODEL_FILE);

		lp = LexicalizedParser.loadModel(ph, "-maxLength", "200");

		int maxThreads = this.getParameterAsInt(PARAMETER_THREADS);

		 p = new Parameter();

		p.gamma = this.getParameterAsDouble(PARAMETER_GAMMA);
		p.lambda = this.getParameterAsDouble(PARAMETER_LAMBDA);
		boolean ex = this.getParameterAsBoolean(PARAMETER_EXP);
		ExampleSet exampleSet = exampleSetInput.getData(ExampleSet.class);



		int type = this.getParameterAsInt(KERNELMETHOD);

		// Keeps the last attribute of the first example whose value type is a string type, so with
		// two string attributes the later one is compared; the set must not be empty.
		Attribute textAttribute = null;
		Example tmpex = exampleSet.getExample(0);
		Attributes tmpattr = tmpex.getAttributes();
		for (Attribute att : tmpattr)
		{
			if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(att.getValueType(), Ontology.STRING))
			{
				textAttribute = att;
			}
		}

		int n = exampleSet.size();
		List<Attribute> attributeList = new ArrayList<Attribute>();

		boolean id = this.getParameterAsBoolean(this.PARAMETER_ID);
		if (id)
			attributeList.add(AttributeFactory.createAttribute("index", Ontology.NUMERICAL));

		for (int i=0;i<n;i++)
			attributeList.add(AttributeFactory.createAttribute(i+1+"",Ontology.NUMERICAL));


		Example exOld = exampleSet.getExample(0);
		Map<Attribute, String> specialAttributesMap = new HashMap<Attribute, String>();

		// labels
		if (exOld.getAttributes().getLabel() != null) {
			Attribute labelAttr = exampleSet.getAttributes().getLabel();
			Attribute newLabelAttr = AttributeFactory.createAttribute(labelAttr);
			attributeList.add(newLabelAttr);
			AttributeRole role = exampleSet.getAttributes().getRole(labelAttr);
			specialAttributesMap.put(newLabelAttr, role.getSpecialName());
		}
		MemoryExampleTable table = new MemoryExampleTable(attributeList);
		DataRowFactory f = new DataRowFactory(DataRowFactory.TYPE_DOUBLE_ARRAY, '.');

		ExecutorService executor = Executors.newFixedThreadPool(maxThreads);

		KernelHelper h = new KernelHelper();

		h.K = new double[n][n];

		// Each thread receives a contiguous range of flattened cell indices. Example: n=10, 4
		// threads, so 100/4=25; thread 0 gets 0..24 and thread 3 gets 75..99. The last thread also
		// takes the remainder n*n % maxThreads.
		for (int i=0;i<maxThreads;i++)
		{
			int rest = 0;
			// Example: n=10 with 3 threads gives 100/3=33 cells each, so ranges 0..32 and 33..65,
			// and the last thread gets 66..98 plus rest 1, ending at 99. With more threads than
			// cells, n*n/maxThreads is 0, so every thread but the last gets start 0 and end -1.
			if (i == maxThreads-1) rest = n*n%maxThreads;
			switch(type)
			{
			case 0:
				executor.execute(new StringKernelThread(lp,i*(n*n/maxThreads), (i+1)*(n*n/maxThreads)-1+rest, exampleSet,textAttribute,h,p));
				break;
			case 1:
				executor.execute(new TreeKernelCollinsThread(lp,i*(n*n/maxThreads), (i+1)*(n*n/maxThreads)-1+rest, exampleSet,textAttribute,h,p));

				break;
			case 2:
				executor.execute(new EditKernelThread(lp,i*(n*n/maxThreads), (i+1)*(n*n/maxThreads)-1+rest, exampleSet,textAttribute,h,p));
				break;
			case 3:
				executor.execute(new TreeKernelFaizThread(lp,i*(n*n/maxThreads), (i+1)*(n*n/maxThreads)-1+rest, exampleSet,textAttribute,h,p));
				break;
			case 4:
				executor.execute(new HashKernelThread(lp,i*(n*n/maxThreads), (i+1)*(n*n/maxThreads)-1+rest, exampleSet,textAttribute,h,p));
				break;
			case 5:
				executor.execute(new TreeKernelHashThread(lp,i*(n*n/maxThreads), (i+1)*(n*n/maxThreads)-1+rest, exampleSet,textAttribute,h,p));
				break;
			case 6:
				executor.execute(new SimpleStringKernelThread(lp,i*(n*n/maxThreads), (i+1)*(n*n/maxThreads)-1+rest, exampleSet,textAttribute,h,p));
				break;
			case 7:
				executor.execute(new MalletStringKernelThread(lp,i*(n*n/maxThreads), (i+1)*(n*n/maxThreads)-1+rest, exampleSet,textAttribute,h,p));
				break;

			}
		}
		// shutdown lets submitted tasks finish, and the loop spins until all have, so no worker is
		// still running when the rows below read h.K.
		executor.shutdown();
		while (!executor.isTerminated())
		{

		}


		// Row i holds example i against every example j-1. Without the index column offset is 1,
		// so for n=3 the cell K[i][0] goes to attributeList[0], named "1"; with it, the same cell
		// goes to attributeList[1], since position 0 is the index.
		for (int i=0;i<n;i++)
		{
			DataRow row = f.create(table.getNumberOfAttributes());
			table.addDataRow(row);
			int offset = 0;
			if (id)
				row.set(attributeList.get(0), i+1);
			else
				offset = 1;
			for (int j=1;j<n+1;j++)
			{

				// With the Gauss flag each value k becomes exp(-gamma·k): gamma 0.1 and k 2 give
				// exp(-0.2), about 0.819, and k 0 gives 1.
				if (ex)
					row.set(attributeList.get(j-offset), Math.exp(-p.gamma*h.K[i][j-1]));
				else
					row.set(attributeList.get(j-offset), h.K[i][j-1]);

			}
		}
		ExampleSet set = new SimpleExampleSet(table, specialAttributesMap);

		// Labels are copied by position, which relies on the new set keeping the input's example
		// order.
		for (int i=0;i<n;i++)
		{
			exOld = exampleSet.getExample(i);
			if (exOld.getAttributes().getLabel() != null) {
				set.getExample(i).setLabel(exOld.getLabel());
			}
		}

		output.deliver(set);
	}


	/**
	 * Defaults: kernel index 0 ("String"), 4 threads with at least 1, gamma 0.1, lambda 1.0 and
	 * not below 0, Gauss off, index column on.
	 */
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		ParameterType type = new ParameterTypeCategory( KERNELMETHOD, "The type of the kernel.", KERNELS, 0);
			type.setExpert(false);
			types.add(type);

			type = new ParameterTypeInt(PARAMETER_THREADS, "The number of threads used for kernel matrix computation.",1,Integer.MAX_VALUE,4);
			types.add(type);

			type = new ParameterTypeDouble(PARAMETER_GAMMA, "Gamme meta parameter for rbf based kernels, like Edit.",Double.NEGATIVE_INFINITY,Double.MAX_VALUE,0.1);
			types.add(type);

			type = new ParameterTypeDouble(PARAMETER_LAMBDA, "Lambda meta parameter for tree kernels.",0,Double.MAX_VALUE,1.0);
			types.add(type);

			type = new ParameterTypeBoolean(PARAMETER_EXP, "Additional exponentiation exp(-lambda * kernel)",false,false);
			types.add(type);

			type = new ParameterTypeBoolean(PARAMETER_ID, "Include example id in first column?",true,false);
			types.add(type);

			types.add(new ParameterTypeFile(PARAMETER_MODEL_FILE, "Choose File",".tagger","/home/exampleuser/Downloads/stanford-parser-full-2014-10-31/edu/stanford/nlp/models/lexparser/germanPCFG.ser.gz"));

			return types;
	}

	public static void main(String[] args)
	{

	}

}
