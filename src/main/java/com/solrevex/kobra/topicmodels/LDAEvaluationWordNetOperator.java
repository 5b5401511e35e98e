/*
 * Computes one coherence score for a topic model and delivers it as a one-row example set. The
 * vocabulary comes from the attribute names of the first example on the first input, and a
 * word-by-topic probability table comes from the second input. For each topic the most probable
 * words are picked and then scored in one of two ways: every pair is rated by a WordNet
 * relatedness measure or by web n-gram PMI, or the whole word list is sent to the Palmetto
 * service. The pair scores or list scores are averaged per topic and then across topics. N-gram
 * lookups go through a HashMap cache stored in map.ser, which is loaded at construction and again
 * before an n-gram run, and saved only when the run added entries.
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

import gnu.trove.list.array.TIntArrayList;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Evaluates the coherence of topics by averaging the relatedness of their
 * most probable words (WordNet measures, web n-gram PMI or Palmetto).
 */
public class LDAEvaluationWordNetOperator extends Operator {

  public static String PARAMETER_ATTRIBUTE = "attribute";

	  public static String PARAMETER_SOURCE = "word net source files";

	  
	  
	  /**
	   * One WordNet database shared by all eight relatedness calculators below.
	   */
	  private static ILexicalDatabase db = new NictWordNet();
	  /**
	   * Positions 0 to 7 match the first eight METHODS entries and the int constants, so the
	   * selected category index can index this array directly.
	   */
	  private static RelatednessCalculator[] rcs = {
		new Path( db ), new HirstStOnge( db ), new LeacockChodorow( db ),
		new Lesk( db ), new WuPalmer( db ), new Resnik( db ),
		new JiangConrath( db ), new Lin( db )
	    };
	  
	  /**
	   * The position of each entry is the value the category parameter returns, and doWork
	   * compares that value with the int constants below.
	   */
	  public static String[] METHODS = {"Path", "HirstStOnge", "LeacockChodorow", "Lesk", "WuPalmer",
		"Resnik", "JiangConrath",  "Lin", "MSNGramPMI", "Palmetto"};
	  
	  public static String METHOD = "method";
	  
	  public static int Path = 0, HirstStOnge = 1, LeacockChodorow = 2, Lesk = 3, 
		  
	WuPalmer = 4,		Resnik = 5,		JiangConrath = 6,
		  
	Lin = 7, MSNgram = 8, Palmetto = 9;
	  
	  /**
	   * Index of the selected method, reset from the parameter at the start of each doWork.
	   */
	  int idx = 0;

  /**
   * Count table whose attribute names are the vocabulary words; only its first example is read.
   */
  private final InputPort input = getInputPorts().createPort("example set input");
  
  /**
   * One row per vocabulary word, in the same order as the first input's attributes, with one
   * column per topic whose name contains "Topic_".
   */
  private final InputPort inputWords = getInputPorts().createPort("example set words");
  private final OutputPort output = getOutputPorts().createPort("output neg log likelihoods");

  static String PARAMETER_NUMITERATIONS = "iterations";
  
  /**
   * Overwritten in doWork by the "iterations" parameter, which is used here as the number of top
   * words per topic.
   */
  int numTopWords = 2000;

  int numTopics = 4;
  
  public LDAEvaluationWordNetOperator(OperatorDescription description) {
    super(description);
    
    // Fills the n-gram cache from map.ser if the file exists.
    loadMap();
    
    // log10(e) ≈ 0.4343, so dividing a cached log10 value by it gives the natural log; NMI2 relies
    // on this.
    norm = Math.log10(Math.E);
  }
  
  
  
  
  double norm = 1.0;
  
  
  
  
	public void doWork() throws OperatorException {
		
	  // Capped later at the vocabulary size.
	  numTopWords = getParameterAsInt(PARAMETER_NUMITERATIONS);
	  
    // numTopics is counted by increments below, so it must start at zero on every run.
    numTopics = 0;
    idx = getParameterAsInt(METHOD);

    // Cleared so that only lookups made in this run cause map.ser to be rewritten.
    didChange = false;

    
    if( idx == MSNgram ) {
      // Reloads the cache so that entries saved to map.ser since construction are reused.
      loadMap();
    }
	  
    List<Attribute> attributeList = new ArrayList<Attribute>();
    
      attributeList.add( AttributeFactory.createAttribute("coherence", Ontology.NUMERICAL) );


    MemoryExampleTable table = new MemoryExampleTable(attributeList);
    DataRowFactory factory = new DataRowFactory(DataRowFactory.TYPE_DOUBLE_ARRAY, '.');

		
    
    
    int numWords = 0;
    String[] words = null;
    
    ExampleSet exampleSet = (ExampleSet)input.getData(ExampleSet.class);
    
    Example ex = exampleSet.getExample(0);
    Attributes attr = ex.getAttributes();
    numWords = attr.size();
    words = new String[numWords];
    
    TIntArrayList[] documentTokens = new TIntArrayList[exampleSet.size()];
    
    // only the first example is read; the word names come from its attributes
    int i = 0;
    if( i < exampleSet.size() ) {
    	
      documentTokens[i] = new TIntArrayList();
      
      ex = exampleSet.getExample(i);
      
      attr = ex.getAttributes();
      
      int j = 0;
      
      for (Attribute att : attr) {

    	  // The j-th attribute name becomes word j, which must line up with row j of the
    	  // word-topic table.
    	  words[j] = att.getName();
    	  
    	double freq = 0;
        if( (freq = ex.getValue(att)) != 0 ) {
          
          for(int k = 0; k < (int) freq; k++) {
        	  
            documentTokens[i].add(j);
          }
        }

        j++;

      }
      
    }
    
    
    ExampleSet examplesProbs = (ExampleSet)inputWords.getData(ExampleSet.class);
    
    Example wordExample = examplesProbs.getExample(0);
    Attributes wordAttrs = ex.getAttributes();
    
    
    // topics are counted from the columns of the first row
    int probIndex = 0;
    // Topics are counted only from the first row's attributes; any attribute whose name contains
    // "Topic_" counts.
    if( probIndex < examplesProbs.size() ) {
      
      wordExample = examplesProbs.getExample(probIndex);
      
      wordAttrs = wordExample.getAttributes();
      
      int j = 0;
      
      for (Attribute att : wordAttrs) {

        if(att.getName().contains("Topic_")) {

          numTopics++;
        }
      }
    }
    
    
    // Rows are filled by row index, so the word table must have one row per vocabulary word.
    double[][] topicassigns = new double[numWords][numTopics];

    
    for(int rowIndex = 0; rowIndex < examplesProbs.size(); rowIndex++) {
      
      wordExample = examplesProbs.getExample(rowIndex);
      
      wordAttrs = wordExample.getAttributes();
      
      int j = 0;
      
      for (Attribute att : wordAttrs) {

        if(att.getName().contains("Topic_")) {

          // j counts only Topic_ columns, so topic t is the t-th such column in attribute order.
          topicassigns[rowIndex][j] = wordExample.getValue(att);

          j++;
        }
      }
    }
    
    // indices of the most probable words per topic, in descending order
    numTopWords = Math.min(numTopWords, numWords);
    // maxProbs[t] holds word indices for topic t in descending probability order.
    int[][] maxProbs = new int[numTopics][numTopWords];
    
    for(int topic = 0; topic < numTopics; topic++) {
      
      for(int j = 0; j < numTopWords; j++) {
        
        // Chosen entries are set to -1 and the test is strict, so a word is never picked twice;
        // ties go to the lower index. Example: a column of 0.5, 0.2, 0.3 with two top words yields
        // indices 0, then 2.
        double max = -1;
        // This local idx shadows the method-index field only inside this loop; the Palmetto and
        // n-gram checks further down still read the field.
        int idx = -1;
    
        // One full scan per chosen word, so the selection costs numWords times numTopWords per topic.
        for(int k = 0; k < numWords; k++) {
      
          if( topicassigns[k][topic] > max ) {
          
            idx = k;
            max = topicassigns[k][topic];
          }
        }

        topicassigns[idx][topic] = -1;
        maxProbs[topic][j] = idx;
      }
    }
    

    double res = 0.0;

    for(int topic = 0; topic < numTopics; topic++) {
      
      double v = 0.0;
      
    
    // Palmetto scores the whole list in one request, so no pair loop or pair averaging applies.
    if( idx == Palmetto ) {
      
      // Words are joined with "+" in descending probability order and are not URL-encoded.
      String s = words[maxProbs[topic][0]];
      for(int j = 1; j < numTopWords; j++) {
        String w0 = words[maxProbs[topic][j]];
        s += "+" + w0;
      }
      try {
        v = getNPMI3(s);
      } catch (IOException e) {
        // On a failed request v stays 0.0 for this topic.
        e.printStackTrace();
      }
      
    } else {
    
    
      // k starts at j+1, so each unordered pair is scored once; NMI itself looks up both word
      // orders.
      for(int j = 0; j < numTopWords; j++) {
        for(int k = j+1; k < numTopWords; k++) {
        String w0 = words[maxProbs[topic][j]];
        String w1 = words[maxProbs[topic][k]];
        
          if( idx == MSNgram ) {
            try {
              v += NMI(w0, w1);
            } catch (IOException e) {
              e.printStackTrace();
            }
          } else {
            
            // Valid only for idx 0 to 7, the WordNet measures.
            v +=  rcs[idx].calcRelatednessOfWords( w0, w1 );
          }
        }
      }      
    }
    
    // average over all word pairs
    if( idx != Palmetto )
      v /= (numTopWords*(numTopWords-1)/2);
      
      // Summed per topic; divided by numTopics when the row is written.
      res += v;
    }
    
    
    // The cache is written back only after an n-gram run that fetched at least one new value.
    if( idx == MSNgram && didChange ) {
      
      saveMap();
    }
    
    
    
    DataRow row = factory.create(table.getNumberOfAttributes());
    table.addDataRow(row);
    
    
    // Mean topic coherence; with no Topic_ columns both numbers are zero and the double division
    // gives NaN.
    row.set(attributeList.get(0), res / numTopics );

    ExampleSet set = new SimpleExampleSet(table);
    
    
    output.deliver(set);
    
  }
  
  
  /**
   * Fetches a log10 joint probability for s from the web n-gram service; the response lines are
   * concatenated and parsed as one double, so a non-numeric body throws NumberFormatException.
   */
  public double getP( String s ) throws UnsupportedEncodingException, IOException {
    
    URL url = null;
    try {
      url = new URL("http://weblm.research.microsoft.com/rest.svc/bing-body/2013-12/3/jp?u=YOUR_WEBLM_USER_ID&p=" + s );
    } catch (MalformedURLException e1) {
      e1.printStackTrace();
    }

    URLConnection connection = null;
    try {
      connection = url.openConnection();
    } catch (IOException e) {
      e.printStackTrace();
    }
    BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(),"utf-8"));

    StringBuffer buf = new StringBuffer();
    
    String inputLine;    
    while ((inputLine = in.readLine()) != null) {
      
      buf.append(inputLine);
    }
    
    return Double.parseDouble(buf.toString());
  }
  
  
  /**
   * Same as getP, but queries the service's conditional-probability endpoint; NMI2 uses it for the
   * word pair.
   */
  public double getCP( String s ) throws UnsupportedEncodingException, IOException {
    
    URL url = null;
    try {
      url = new URL("http://weblm.research.microsoft.com/rest.svc/bing-body/2013-12/3/cp?u=YOUR_WEBLM_USER_ID&p=" + s );
    } catch (MalformedURLException e1) {
      e1.printStackTrace();
    }

    URLConnection connection = null;
    try {
      connection = url.openConnection();
    } catch (IOException e) {
      e.printStackTrace();
    }
    BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(),"utf-8"));

    StringBuffer buf = new StringBuffer();
    
    String inputLine;    
    while ((inputLine = in.readLine()) != null) {
      
      buf.append(inputLine);
    }
    
    return Double.parseDouble(buf.toString());
  }
  
  
  /**
   * Palmetto NPMI score for the "+"-joined words, parsed from the response body as a double.
   */
  public double getNPMI( String s ) throws UnsupportedEncodingException, IOException {
    
    URL url = null;
    try {
      url = new URL("http://palmetto.aksw.org/palmetto-webapp/service/npmi?words=" + s );
    } catch (MalformedURLException e1) {
      e1.printStackTrace();
    }

    URLConnection connection = null;
    try {
      connection = url.openConnection();
    } catch (IOException e) {
      e.printStackTrace();
    }
    BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(),"utf-8"));

    StringBuffer buf = new StringBuffer();
    
    String inputLine;    
    while ((inputLine = in.readLine()) != null) {
      
      buf.append(inputLine);
    }
    
    return Double.parseDouble(buf.toString());
  }
  
  
  
  /**
   * Same request as getNPMI, sent to the umass endpoint.
   */
  public double getNPMI2( String s ) throws UnsupportedEncodingException, IOException {
    
    URL url = null;
    try {
      url = new URL("http://palmetto.aksw.org/palmetto-webapp/service/umass?words=" + s );
    } catch (MalformedURLException e1) {
      e1.printStackTrace();
    }

    URLConnection connection = null;
    try {
      connection = url.openConnection();
    } catch (IOException e) {
      e.printStackTrace();
    }
    BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(),"utf-8"));

    StringBuffer buf = new StringBuffer();
    
    String inputLine;    
    while ((inputLine = in.readLine()) != null) {
      
      buf.append(inputLine);
    }
    
    return Double.parseDouble(buf.toString());
  }
  
  
  
  /**
   * Same request as getNPMI, sent to the uci endpoint; doWork uses this one for the Palmetto
   * method.
   */
  public double getNPMI3( String s ) throws UnsupportedEncodingException, IOException {
    
    URL url = null;
    try {
      url = new URL("http://palmetto.aksw.org/palmetto-webapp/service/uci?words=" + s );
    } catch (MalformedURLException e1) {
      e1.printStackTrace();
    }

    URLConnection connection = null;
    try {
      connection = url.openConnection();
    } catch (IOException e) {
      e.printStackTrace();
    }
    BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(),"utf-8"));

    StringBuffer buf = new StringBuffer();
    
    String inputLine;    
    while ((inputLine = in.readLine()) != null) {
      
      buf.append(inputLine);
    }
    
    return Double.parseDouble(buf.toString());
  }
  
  
  // cache of n-gram log probabilities, persisted in map.ser
  HashMap<String, Double> map1 = new HashMap<String, Double>();
  
  /**
   * The filter admits only HashMap, String, Double and Number and rejects every other class. On
   * any failure the stack trace is printed and the current map1 is kept, so a run then goes on
   * with whatever the cache already held.
   */
  public void loadMap() {
    
    File file = new File("map.ser");
    if( file.exists() ) {
      try {
        
        FileInputStream fileIn = new FileInputStream(file);
        ObjectInputStream in = new ObjectInputStream(fileIn);
        in.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
            "java.util.HashMap;java.lang.String;java.lang.Double;java.lang.Number;!*"));
        map1 = (HashMap<String, Double>)in.readObject();
        in.close();
        fileIn.close();
      } catch(Exception i) {
        i.printStackTrace();
      }
    }
  }

  public void saveMap() {
    try {
      // Overwrites map.ser in the working directory with the whole cache.
      FileOutputStream fileOut = new FileOutputStream("map.ser");
      ObjectOutputStream out = new ObjectOutputStream(fileOut);
      out.writeObject(map1);
      out.close();
      fileOut.close();
    }catch(IOException i) {
      i.printStackTrace();
    }
  }
    
  /**
   * Set by the n-gram methods whenever they fetch and cache a value not yet in map1.
   */
  boolean didChange = false;

  /**
   * PMI in natural log: ln(P(s1 s2) + P(s2 s1)) - ln(P(s1)·P(s2)), clamped at zero. Example: log10
   * values -3, -4, -6, -9 give ln(1.001e-6 / 1e-7) ≈ 2.30; with -8 instead of -6 the result is
   * ln(0.11) < 0, so 0.0 is returned.
   */
  public double NMI( String s1, String s2 ) throws UnsupportedEncodingException, IOException {
    
    String s12 = s1 + "+" + s2;
    String s21 = s2 + "+" + s1;
    
    double d1 = 0.0;
    double d2 = 0.0;
    double d12 = 0.0;

    double d21 = 0.0;

    
    // Each missing key costs one web request; the results are cached so repeated pairs across
    // topics are not fetched again.
    if( !map1.containsKey(s1) ) {
      
      map1.put(s1, getP(s1));
      didChange = true;
    }
    
    if( !map1.containsKey(s2) ) {

      map1.put(s2, getP(s2));
      didChange = true;
    }
    
    if( !map1.containsKey(s12) ) {

      map1.put(s12, getP(s12));
      didChange = true;
    }

    if( !map1.containsKey(s21) ) {

      map1.put(s21, getP(s21));
      didChange = true;
    }

    // cached values are log10 probabilities
    d1 = Math.pow(10, map1.get(s1));
    d2 = Math.pow(10, map1.get(s2));

    d12 = Math.pow(10, map1.get(s12));

    d21 = Math.pow(10, map1.get(s21));
    double res = Math.log(d12+d21) - Math.log( d1*d2 );

    return res > 0 ? res : 0.0;
  }
  

  /**
   * Same cache handling as NMI but computes ln(P(s1 s2)/P(s2) + P(s2 s1)/P(s1)) and returns the
   * value unclamped, including negatives.
   */
  public double NMI3( String s1, String s2 ) throws UnsupportedEncodingException, IOException {
    
    String s12 = s1 + "+" + s2;
    String s21 = s2 + "+" + s1;
    
    double d1 = 0.0;
    double d2 = 0.0;
    double d12 = 0.0;

    double d21 = 0.0;

    
    if( !map1.containsKey(s1) ) {
      
      map1.put(s1, getP(s1));
      didChange = true;
    }
    
    if( !map1.containsKey(s2) ) {

      map1.put(s2, getP(s2));
      didChange = true;
    }
    
    if( !map1.containsKey(s12) ) {

      map1.put(s12, getP(s12));
      didChange = true;
    }

    if( !map1.containsKey(s21) ) {

      map1.put(s21, getP(s21));
      didChange = true;
    }

    d1 = Math.pow(10, map1.get(s1));
    d2 = Math.pow(10, map1.get(s2));

    d12 = Math.pow(10, map1.get(s12));
    d21 = Math.pow(10, map1.get(s21));
    double res = Math.log(d12/d2+d21/d1);

    return res > 0 ? res :  res;
  }
  

  /**
   * Uses the conditional probability of the pair and a single word: the difference of the two
   * values converted to natural log, clamped at zero. Example: log10 values -2 and -3 give (-2 +
   * 3) / 0.4343 ≈ 2.30.
   */
  public double NMI2( String s1, String s2 ) throws UnsupportedEncodingException, IOException {
    
    String s12 = s1 + "+" + s2;
    
    double d1 = 0.0;
    double d2 = 0.0;
    double d12 = 0.0;

    if( !map1.containsKey(s1) ) {
      
      map1.put(s1, getP(s1));
      didChange = true;
    }
    
    if( !map1.containsKey(s12) ) {

      map1.put(s12, getCP(s12));
      didChange = true;
    }

    // Cached values are log10, so dividing by norm converts them to natural log.
    d1 = map1.get(s1)/norm;

    d12 = map1.get(s12)/norm;
    double res = d12 - d1;
    

    return res > 0 ? res : 0.0;
  }
	
	@Override
	  public List<ParameterType> getParameterTypes() {
	    List<ParameterType> types = super.getParameterTypes();
	    // Also fixes how many top words per topic are scored, so pair work grows with numTopWords
	    // squared.
	    types.add(new ParameterTypeInt(PARAMETER_NUMITERATIONS, 
          "Number of Iterations for Samplings.", 1, Integer.MAX_VALUE, 2000));
	    
	    types.add(new ParameterTypeString(PARAMETER_SOURCE,
          "Path to word net dictionary..", "/home/user/Downloads/WordNet-2.1/dict"));
	    
	    // Default WuPalmer (4) selects the WuPalmer relatedness measure.
	    types.add( new ParameterTypeCategory(
	            METHOD,
	            "The type of the kernel.",
	            METHODS,
	            WuPalmer));
	    
      return types;
      
    }
	
	  public static void main(String[] args) {
	  }
	 

}
