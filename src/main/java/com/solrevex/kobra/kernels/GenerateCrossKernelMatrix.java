/*
 * Builds a cross kernel matrix between the texts of two example sets and delivers it as a new
 * example set. doWork picks a text attribute in each input and splits the n·n2 pair indices into
 * contiguous ranges. It then runs one CrossKernelThread subclass per range on a fixed thread pool,
 * and every task shares the same parser, KernelHelper and Parameter objects. The inner thread
 * classes differ only in the kernel they install and in getComposite, which turns one text into
 * the units the kernel compares: sentences, whole strings, parse trees or subtree lists. Once the
 * pool has terminated, the helper's matrix is copied row by row into the output table, optionally
 * transformed by exp(-gamma·k).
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
import com.solrevex.operator.ports.metadata.GenerateNewMDRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeFile;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.Ontology;

import edu.stanford.nlp.ling.HasWord;
import edu.stanford.nlp.parser.lexparser.LexicalizedParser;
import edu.stanford.nlp.process.DocumentPreprocessor;
import edu.stanford.nlp.trees.Tree;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Operator with two example-set inputs and one output; the parser, the kernel parameters and the
 * port fields are per-instance state that doWork fills on each run and the worker threads read.
 */
public class GenerateCrossKernelMatrix extends Operator {
  
  /**
   * Sentence-level string kernel: the base worker is fed arrays of sentence strings, and
   * subclasses reuse this splitting while swapping in another kernel.
   */
  class StringKernelThread extends CrossKernelThread<String> {
    
    StringKernelThread(LexicalizedParser lp, int s, int e, ExampleSet ex, ExampleSet ex2, Attribute att, Attribute att2, KernelHelper h, Parameter p) {
      super(lp, s, e, ex, ex2,  att, att2, h, p);
      // Installs the kernel on the inherited field after the base constructor has run, built from
      // the parameter object the base class holds.
      kernel = new KernelString(para);
    }
    
    /**
     * Splits text into sentences with the Stanford preprocessor in plain-text mode and joins each
     * sentence's tokens with single spaces, so a text of two sentences yields a two-element array
     * and an empty text yields an empty array.
     */
    public String[] getComposite(String text){
      DocumentPreprocessor dp = new DocumentPreprocessor(new StringReader(text), DocumentPreprocessor.DocType.Plain);
      List<String> tmpRes = new ArrayList<String>();
      for (List<HasWord> sentence : dp) {
        String s = "";
        for (HasWord word : sentence) {
          // Putting a space before every token leaves one leading space, which trim removes below.
          s+=" "+word.word();
        }
        tmpRes.add(s.trim());
      }
      // Copies the list into an array because getComposite must return T[].
      String [] res = new String [tmpRes.size()];
      for (int i = 0 ; i < res.length; i++) {
        res[i] = tmpRes.get(i);
      }
      return res;
    }
  }
  
  /**
   * Compares each text as a single unit: getComposite wraps the whole string with no sentence
   * splitting or tokenizing.
   */
  class SimpleStringKernelThread extends CrossKernelThread<String> {
    
    SimpleStringKernelThread(LexicalizedParser lp, int s, int e, ExampleSet ex, ExampleSet ex2, Attribute att, Attribute att2, KernelHelper h, Parameter p) {
      super(lp, s, e, ex, ex2,  att, att2, h, p);
      kernel = new KernelString(para);
    }
    
    public String[] getComposite(String text){
      return new String [] {text};
    }
  }
  
  /**
   * Uses the same whole-text composite as the simple variant, but scores it with the Mallet-based
   * string kernel.
   */
  class MalletStringKernelThread extends CrossKernelThread<String> {
    
    MalletStringKernelThread(LexicalizedParser lp, int s, int e, ExampleSet ex, ExampleSet ex2, Attribute att, Attribute att2, KernelHelper h, Parameter p) {
      super(lp, s, e, ex, ex2,  att, att2, h, p);
      kernel = new KernelStringMallet(para);
    }
    
    public String[] getComposite(String text){
      return new String [] {text};
    }
  }
  
  
  /**
   * Inherits sentence splitting from StringKernelThread; the parent constructor first installs a
   * KernelString, which this constructor then replaces with the edit kernel.
   */
  class EditKernelThread extends StringKernelThread{
    EditKernelThread(LexicalizedParser lp, int s, int e, ExampleSet ex, ExampleSet ex2,  Attribute att, Attribute att2, KernelHelper h, Parameter p) {
      super(lp, s, e, ex, ex2,  att, att2, h, p);
      kernel = new KernelEdit(para);
    }
  }
  
  /**
   * Uses the same sentence splitting, with the hash-map based string kernel replacing the one set
   * by the parent constructor.
   */
  class HashKernelThread extends StringKernelThread{
    HashKernelThread(LexicalizedParser lp, int s, int e, ExampleSet ex, ExampleSet ex2,  Attribute att, Attribute att2, KernelHelper h, Parameter p) {
      super(lp, s, e, ex, ex2,  att, att2, h, p);
      kernel = new KernelStringHashMap(para);
    }
  }
  
  /**
   * Parses each sentence of a text with the shared LexicalizedParser, so a text becomes an array
   * of one tree per sentence.
   */
  class TreeKernelCollinsThread extends CrossKernelThread<Tree> {

    TreeKernelCollinsThread(LexicalizedParser lp, int s, int e, ExampleSet ex,  ExampleSet ex2, Attribute att, Attribute att2, KernelHelper h, Parameter p) {
      super(lp, s, e, ex, ex2,  att, att2, h, p);
      kernel = new KernelCollins(para);
    }
    
    public Tree[] getComposite(String text){
      // first split up in sentences
      DocumentPreprocessor dp = new DocumentPreprocessor(new StringReader(text), DocumentPreprocessor.DocType.Plain);
      dp = new DocumentPreprocessor(new StringReader(text));
      List<Tree> tmpRes = new ArrayList<Tree>();
      for (List<HasWord> sentence : dp) {
        // Each sentence is parsed on its own, under the sentence length limit of 200 given when
        // the parser was loaded in doWork.
        tmpRes.add(getTree(sentence));
      }
      Tree [] res = new Tree [tmpRes.size()];
      for (int i = 0 ; i < res.length; i++) {
        res[i] = tmpRes.get(i);
      }
      return res;
    }
    
    /**
     * Returns the flattened parse tree of one tokenized sentence; every thread of a run calls
     * parse on the same parser instance.
     */
    public Tree getTree(List<HasWord> text){
      return lp.parse(text).flatten();
    }
  }
  
  
  /**
   * Keeps the Collins variant's per-sentence tree composite but scores it with TreeKernel,
   * replacing the kernel set by the parent constructor.
   */
  class TreeKernelFaizThread extends TreeKernelCollinsThread {

    TreeKernelFaizThread(LexicalizedParser lp, int s, int e, ExampleSet ex,  ExampleSet ex2, Attribute att, Attribute att2, KernelHelper h, Parameter p) {
      super(lp, s, e, ex, ex2,  att, att2, h, p);
      kernel = new TreeKernel(para);
    }
  }
  
  /**
   * Pools the subtrees of every sentence into one list, so each text becomes a one-element array
   * and the kernel compares whole texts as collections of subtrees.
   */
  class TreeKernelHashThread extends CrossKernelThread<List<Tree>> {

    TreeKernelHashThread(LexicalizedParser lp, int s, int e, ExampleSet ex,  ExampleSet ex2, Attribute att, Attribute att2, KernelHelper h, Parameter p) {
      super(lp, s, e, ex, ex2,  att, att2, h, p);
      kernel = new KernelTreeHash(para);
    }
    
    @SuppressWarnings("unchecked")
    public List<Tree> [] getComposite(String text){
      // first split up in sentences
      DocumentPreprocessor dp = new DocumentPreprocessor(new StringReader(text), DocumentPreprocessor.DocType.Plain);
      dp = new DocumentPreprocessor(new StringReader(text));
      ArrayList<Tree> tmpRes = new ArrayList<Tree>();
      for (List<HasWord> sentence : dp) {
        // subTreeList returns the subtrees of the sentence's parse, and addAll appends them across
        // sentences in sentence order.
        tmpRes.addAll(getTrees(sentence));
      }
      Tree [] res = new Tree [tmpRes.size()];
      for (int i = 0 ; i < res.length; i++) {
        res[i] = tmpRes.get(i);
      }
      // Java does not allow generic array creation, so a raw ArrayList array is made and cast;
      // this is what the unchecked suppression covers.
      List<Tree> [] r = new ArrayList[1];
      r[0] = tmpRes;
      return r;
    }
    
    public List<Tree> getTrees(List<HasWord> text){
      return lp.parse(text).subTreeList();
    }
  }
  
  public static String KERNELMETHOD = "kernel method"; 
  /**
   * The order here must match the index constants below. The category parameter yields the chosen
   * position, and doWork's switch maps it to a thread class; for example, index 5, TreeHash, runs
   * TreeKernelHashThread.
   */
  public static String [] KERNELS = {"String", "CollinsTree", "Edit", "FaizTree", "Hash", "TreeHash" , "SimpleString", "MalletString"};
  public static final int STRING = 0;
  public static final int TREE = 1;
  public static final int EDIT = 2;
  public static final int TREE_F = 3;
  public static final int HASH = 4;
  public static final int TREEHASH = 5;
  public static final int SIMPLESTRING = 6;
  public static final int MALLETSTRING = 7;
  public static String PARAMETER_TEXT_ATTRIBUTE = "text attribute";
  public static String PARAMETER_THREADS = "threads"; 
  public static String PARAMETER_GAMMA = "gamma";
  public static String PARAMETER_LAMBDA = "lambda";
  /**
   * Name of the boolean switch for the exp(-gamma·k) transform in doWork.
   */
  public static String PARAMETER_EXP = "Gauss";
  public static String PARAMETER_MODEL = "model";
  
  /**
   * Loaded anew at the start of each doWork and shared by all worker threads of that run.
   */
  LexicalizedParser lp = null;
  
  public GenerateCrossKernelMatrix(OperatorDescription description) {
    super(description);
    // Although output is declared further down, field initializers run before this constructor
    // body, so the port already exists here. The rule declares an ExampleSet on that port, and the
    // override only delegates.
    GenerateNewMDRule n = new GenerateNewMDRule(output, ExampleSet.class) {
      @Override 
      public MetaData modifyMetaData(MetaData unmodifiedMetaData) {
        return super.modifyMetaData(unmodifiedMetaData);
      }
    };
    getTransformer().addRule(n);
  }


  /**
   * Set whose examples become the columns of the result; its size n fixes the column count.
   */
  private final InputPort exampleSetInput = getInputPorts().createPort("example set", ExampleSet.class);
  /**
   * Set whose examples become the rows of the result, one row per example.
   */
  private final InputPort exampleSetInput2 = getInputPorts().createPort("example set 2", ExampleSet.class);
  private final OutputPort output = getOutputPorts().createPort("example set");
  
  /**
   * Kernel parameters for the current run, filled from the gamma and lambda settings and passed to
   * every thread.
   */
  Parameter p;
  
  public void doWork() throws OperatorException {
    // The model is loaded on every run whatever kernel is chosen, so the model file must be
    // readable even for the string kernels.
    lp = LexicalizedParser.loadModel(getParameterAsString(PARAMETER_MODEL), "-maxLength", "200");
    int maxThreads = getParameterAsInt(PARAMETER_THREADS);
    p = new Parameter();
    p.gamma = getParameterAsDouble(PARAMETER_GAMMA);
    p.lambda = getParameterAsDouble(PARAMETER_LAMBDA);
    boolean ex = getParameterAsBoolean(PARAMETER_EXP);
    int type = getParameterAsInt(KERNELMETHOD);
    
    
    // get data
    ExampleSet exampleSet = exampleSetInput.getData(ExampleSet.class);
    String tAtt = getParameterAsString(PARAMETER_TEXT_ATTRIBUTE);
    // Looks the attribute up by name; if it is absent, the loop below falls back to the first
    // string-valued attribute. The loop stops at the first string attribute either way, and
    // reading example 0 requires the set to be non-empty.
    Attribute textAttribute = exampleSet.getAttributes().get(tAtt);
    Example tmpex = exampleSet.getExample(0);
    Attributes tmpattr = tmpex.getAttributes();
    for (Attribute att : tmpattr) {
      if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(att.getValueType(), Ontology.STRING)) {
        if (textAttribute == null) {
          textAttribute = att;
        } 
        break;
      }
    }
    int n = exampleSet.size();
    ExampleSet exampleSet2 = exampleSetInput2.getData(ExampleSet.class);
    Attribute textAttribute2 = exampleSet2.getAttributes().get(tAtt);
    tmpex = exampleSet2.getExample(0);
    tmpattr = tmpex.getAttributes();
    for (Attribute att : tmpattr) {
      if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(att.getValueType(), Ontology.STRING)) {
        if (textAttribute2 == null) {
          textAttribute2 = att;
        } 
        break;
      }
    }
    int n2 = exampleSet2.size();
    
    // create example set 
    List<Attribute> attributeList = new ArrayList<Attribute>();
    // Column layout is an id column, then one numeric column named 1..n per example of the first
    // set, so n=3 gives id, 1, 2, 3.
    attributeList.add(AttributeFactory.createAttribute("id", Ontology.NUMERICAL));
    for (int i = 0; i < n; i++) {
      attributeList.add(AttributeFactory.createAttribute("" + (i+1),Ontology.NUMERICAL));
    }
    
    // Now we create the table which holds the data.
    MemoryExampleTable table = new MemoryExampleTable(attributeList);
    
    // add data to the table
    DataRowFactory factory = new DataRowFactory(DataRowFactory.TYPE_DOUBLE_ARRAY, '.');
    
    ExecutorService executor = Executors.newFixedThreadPool(maxThreads);
    KernelHelper h = new KernelHelper();
    // Rows index examples of the second set and columns index examples of the first, matching the
    // output table; the matrix is read only after the pool terminates.
    h.K = new double [n2][n];
    
    // Splits the n·n2 pair indices into maxThreads contiguous inclusive ranges of n·n2/maxThreads
    // each, with the last range also taking the remainder. For n=3, n2=5 and 4 threads the chunk
    // is 3, giving ranges 0–2, 3–5, 6–8 and 9–14. If n·n2 is below maxThreads the chunk is 0, so
    // the earlier ranges are empty (end -1) and the last covers everything.
    for (int i = 0; i < maxThreads; i++) {
      int start = i*(n*n2/maxThreads);
      int end = (i+1)*(n*n2/maxThreads)-1;
      int rest = 0;
      if (i == maxThreads-1) rest = n*n2%maxThreads;
      // The cases differ only in the thread class; all receive the same range, inputs, attributes,
      // helper and parameters.
      switch (type){
        case STRING:
          executor.execute(new StringKernelThread(lp, start, end+rest, exampleSet, exampleSet2, textAttribute, textAttribute2, h, p));
          break;
        case TREE:
          executor.execute(new TreeKernelCollinsThread(lp, start, end+rest, exampleSet, exampleSet2, textAttribute, textAttribute2, h, p));
          break;
        case EDIT:
          executor.execute(new EditKernelThread(lp, start, end+rest, exampleSet, exampleSet2, textAttribute, textAttribute2, h, p));
          break;
        case TREE_F:
          executor.execute(new TreeKernelFaizThread(lp, start, end+rest, exampleSet, exampleSet2, textAttribute, textAttribute2, h, p));
          break;
        case HASH:
          executor.execute(new HashKernelThread(lp, start, end+rest, exampleSet, exampleSet2, textAttribute, textAttribute2, h, p));
          break;
        case TREEHASH:
          executor.execute(new TreeKernelHashThread(lp, start, end+rest, exampleSet, exampleSet2, textAttribute, textAttribute2, h, p));
          break;
        case SIMPLESTRING:
          executor.execute(new SimpleStringKernelThread(lp, start, end+rest, exampleSet, exampleSet2, textAttribute, textAttribute2, h, p));
          break;
        case MALLETSTRING:
          executor.execute(new MalletStringKernelThread(lp, start, end+rest, exampleSet, exampleSet2, textAttribute, textAttribute2, h, p));
          break;
      }
    }
    // shutdown lets the submitted tasks finish but accepts no new ones.
    executor.shutdown();
    
    //wait for all threads
    int nextId = 0;
    // Spins until every task has completed, so all of h.K is written before the copy below.
    while (!executor.isTerminated()){}
    
    //create example set
    for(int i = 0; i < n2; i++) {
      //Creation of new data row
      DataRow row = factory.create(table.getNumberOfAttributes());
      
      //adding the rows to the table
      table.addDataRow(row);
      if (i>n) nextId = 0;
      nextId++;
      
      // putting the "id" value for this row (see attribute list!)
      row.set(attributeList.get(0), (i+1));
      
      // Column j holds the kernel value against example j-1 of the first set. With the Gauss
      // option it is exp(-gamma·k); for example, gamma 0.1 and k 10 give exp(-1) ≈ 0.368.
      for(int j = 1; j < n+1; j++) {
        if (ex) {
          row.set(attributeList.get(j),Math.exp(-p.gamma*h.K[i][j-1]));
        } else {
          row.set(attributeList.get(j),h.K[i][j-1]);
        }
      }
    }
    
    // The delivered set has n2 rows and n+1 columns.
    ExampleSet set = new SimpleExampleSet(table);
    output.deliver(set);
  }
  
  /**
   * Declares the settings doWork reads; the kernel category defaults to index 0, String.
   */
  @Override
  public List<ParameterType> getParameterTypes() {
      List<ParameterType> types = super.getParameterTypes();
      ParameterType type = new ParameterTypeCategory(KERNELMETHOD, "The type of the kernel.", KERNELS, 0);
      type.setExpert(false);
      types.add(type);
      type = new ParameterTypeString(PARAMETER_TEXT_ATTRIBUTE, "Text attribute", "text");
      types.add(type);
      type = new ParameterTypeFile(PARAMETER_MODEL, "The parser model file.", "gz", "/home/user/Downloads/stanford-parser-full-2014-01-04/edu/stanford/nlp/models/lexparser/germanPCFG.ser.gz");
      types.add(type);
      // The minimum of 1 keeps the chunk division in doWork from dividing by zero.
      type = new ParameterTypeInt(PARAMETER_THREADS, "The number of threads used for kernel matrix computation.", 1, Integer.MAX_VALUE, 4);
      types.add(type);
      // Read in doWork both for the exp transform and into the parameter object every kernel is
      // built from.
      type = new ParameterTypeDouble(PARAMETER_GAMMA, "Gamme meta parameter for rbf based kernels, like Edit.", Double.NEGATIVE_INFINITY, Double.MAX_VALUE, 0.1);
      types.add(type);
      type = new ParameterTypeDouble(PARAMETER_LAMBDA, "Lambda meta parameter for tree kernels.", 0.0, Double.MAX_VALUE, 1.0);
      types.add(type);
      // Defaults to off, so raw kernel values are written unless this is enabled.
      type = new ParameterTypeBoolean(PARAMETER_EXP, "Additional exponentiation exp(-lambda * kernel)", false,false);
      types.add(type);
    return types;
  }

}
