/*
 * Computes a kernel matrix over the texts of one example set. doWork picks the text attribute and
 * splits each text into sentences. For every pair of examples it sums a kernel over their sentence
 * lists, using either sentence strings or parse trees from the lexicalized parser, as the kernel
 * method parameter selects. The symmetric n by n result is delivered as a new example set with one
 * numeric attribute per input example, named by its index, and one row per example.
 */
package com.solrevex.kobra.kernels;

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
import com.solrevex.tools.Ontology;

import edu.stanford.nlp.ling.HasWord;
import edu.stanford.nlp.parser.lexparser.LexicalizedParser;
import edu.stanford.nlp.process.DocumentPreprocessor;
import edu.stanford.nlp.trees.Tree;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class CopyOfGenerateKernelMatrix extends Operator
{
	@Override
	public List<ParameterType> getParameterTypes()
	{
		List<ParameterType> types = super.getParameterTypes();

		// Category parameter over KERNELS with STRING as default; getParameterAsInt later returns
		// the chosen index.
		ParameterType type = new ParameterTypeCategory(KERNELMETHOD, "The type of the kernel.", KERNELS, STRING);
		type.setExpert(false);
		types.add(type);

		return types;
	}

	class StringKernelThread implements Runnable
	{
		StringKernelThread(LexicalizedParser lp, int i, int j, double[][] kernel, String text1, String text2)
		{
		}

		@Override
		public void run()
		{
		}
	}

	class TreeKernelThread implements Runnable
	{
		TreeKernelThread(LexicalizedParser lp, int i, int j, double[][] kernel, String text1, String text2)
		{
		}

		@Override
		public void run()
		{
		}
	}



	public static String KERNELMETHOD = "kernel method";
	public static String[] KERNELS = { "String", "Tree" };

	/**
	 * These must follow the order of KERNELS, because doWork compares the selected category index
	 * against them.
	 */
	public static final int STRING = 0;
	public static final int TREE = 1;

	/**
	 * Both kernels are built once per operator instance; doWork uses the first for sentence
	 * strings and the second for parse trees.
	 */
	KernelInterface<String> ks = new KernelString(new Parameter());
	KernelInterface<Tree> kt = new KernelCollins(new Parameter());

	/**
	 * The model is loaded from a fixed file path each time an operator instance is constructed,
	 * with the -maxLength option set to 200.
	 */
	LexicalizedParser lp = LexicalizedParser.loadModel(
			"/home/user/Downloads/stanford-parser-full-2014-01-04/edu/stanford/nlp/models/lexparser/germanPCFG.ser.gz",
					"-maxLength", "200");

	public CopyOfGenerateKernelMatrix(OperatorDescription description)
	{
		super(description);
	}

	private final InputPort exampleSetInput = getInputPorts().createPort("example set", ExampleSet.class);
	private final OutputPort output = getOutputPorts().createPort("example set");

	@SuppressWarnings("unchecked")
	@Override
	// calculates the complete matrix based on a single ExampleSet --> AXA
	public void doWork() throws OperatorException
	{
		ExampleSet exampleSet = (ExampleSet) exampleSetInput.getData(ExampleSet.class);

		int type = getParameterAsInt(KERNELMETHOD);

		// figure out what attribute contains the text
		Attribute textAttribute = null;
		// Precondition: the set holds at least one example. The loop keeps the last attribute
		// whose value type is string or a string subtype, and if there is none, textAttribute
		// stays null.
		Example tmpex = exampleSet.getExample(0);
		Attributes tmpattr = tmpex.getAttributes();
		for (Attribute att : tmpattr)
		{
			if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(att.getValueType(), Ontology.STRING))
				textAttribute = att;
		}

		int n = exampleSet.size();

		// MATRIX

		List<Attribute> attributeList = new ArrayList<Attribute>();

		// One numeric column per example, named 0 to n-1, so column j of the output holds kernel
		// values against example j.
		for (int i = 0; i < n; i++)
		{
			attributeList.add(AttributeFactory.createAttribute("" + i, Ontology.NUMERICAL));
		}

		MemoryExampleTable table = new MemoryExampleTable(attributeList);
		DataRowFactory factory = new DataRowFactory(DataRowFactory.TYPE_DOUBLE_ARRAY, '.');

		double[][] kMatrix = new double[n][n];

		for (int i = 0; i < n; i++)
		{
			// j starts at i, so only the diagonal and upper triangle are computed, n(n+1)/2 kernel
			// calls (6 for n=3), and each value is mirrored into kMatrix[j][i].
			for (int j = i; j < n; j++)
			{
				Example x = exampleSet.getExample(i);
				String text = x.getValueAsString(textAttribute);
				Example y = exampleSet.getExample(j);
				String text2 = y.getValueAsString(textAttribute);
				double tmpK = 0;
				// Any category index other than STRING takes the tree branch.
				if (type == STRING)
				{
					tmpK = ks.sumKernel(getCompositeStrings(text), getCompositeStrings(text2));
				}
				else
				{
					tmpK = kt.sumKernel(getCompositeTrees(text), getCompositeTrees(text2));
				}
				kMatrix[i][j] = tmpK;
				kMatrix[j][i] = tmpK;
			}
		}

		// BUILD EXAMPLE SET
		for (int i = 0; i < n; i++)
		{
			// Output row i is matrix row i.
			DataRow row = factory.create(table.getNumberOfAttributes());
			table.addDataRow(row);
			for (int j = 0; j < n; j++)
			{
				row.set(attributeList.get(j), kMatrix[i][j]);
			}
		}

		ExampleSet set = new SimpleExampleSet(table);

		output.deliver(set);

	}

	public String[] getCompositeStrings(String text)
	{
		// Only the second preprocessor, built with the default document type, is iterated; it
		// yields the text as a sequence of tokenized sentences.
		DocumentPreprocessor dp = new DocumentPreprocessor(new StringReader(text), DocumentPreprocessor.DocType.Plain);
		dp = new DocumentPreprocessor(new StringReader(text));
		List<String> tmpRes = new ArrayList<String>();
		for (List<HasWord> sentence : dp)
		{
			// Each sentence becomes its tokens with a space before each one, so tokens Die and
			// Ampel give " Die Ampel".
			String s = "";
			for (HasWord word : sentence)
			{
				s += " " + word.word();
			}
			tmpRes.add(s);
		}
		String[] res = new String[tmpRes.size()];
		for (int i = 0; i < res.length; i++)
			res[i] = tmpRes.get(i);
		return res;
	}

	/**
	 * Splits sentences the same way as getCompositeStrings but parses each one with getTree,
	 * giving one tree per sentence.
	 */
	public Tree[] getCompositeTrees(String text)
	{
		DocumentPreprocessor dp = new DocumentPreprocessor(new StringReader(text), DocumentPreprocessor.DocType.Plain);
		dp = new DocumentPreprocessor(new StringReader(text));
		List<Tree> tmpRes = new ArrayList<Tree>();
		for (List<HasWord> sentence : dp)
		{
			tmpRes.add(getTree(sentence));
		}
		Tree[] res = new Tree[tmpRes.size()];
		for (int i = 0; i < res.length; i++)
			res[i] = tmpRes.get(i);
		return res;
	}

	/**
	 * Parses with the shared parser loaded at construction.
	 */
	public Tree getTree(List<HasWord> text)
	{
		return lp.parse(text);
	}

	public static void main(String[] args)
	{

	}
}
