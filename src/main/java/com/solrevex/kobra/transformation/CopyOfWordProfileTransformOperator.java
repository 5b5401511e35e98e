/*
 * Assigns each sample text one sense of its key word by comparing co-occurrence profiles fetched
 * from a word profile web service. doWork first groups the dictionary table into definitions per
 * sense and senses per key word. It then fills three profile maps, for definition tokens, sample
 * tokens and key words, calling setRelations only for words not already loaded from the .ser cache
 * files in the working directory, and writes the maps back. Each candidate sense is scored by
 * summing match2 over pairs of distinct definition and sample tokens and dividing by the
 * definition's token count. The best sense, the true sense and both scores go out as one row per
 * sample; the two boolean parameters, read at the start of doWork, choose how match2 scores and
 * which overload runs.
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
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.Ontology;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * All profile maps live only inside one doWork call and in the cache files, so the operator keeps
 * no state between runs apart from the two flags.
 */
public class CopyOfWordProfileTransformOperator extends Operator {
	  /**
	   * Carries pred_sense, true_sense, confidence and confidence in true sense, one row per
	   * sample whose key word has senses in the dictionary.
	   */
	  private final OutputPort    output = getOutputPorts()
	      .createPort("example set output");
	  /**
	   * Sample table; the key, text and sense columns are found by the names given in the sample
	   * parameters.
	   */
	  private final InputPort     input  = getInputPorts()
	      .createPort("example set input sample texts");
	  /**
	   * Dictionary table with one definition per row, read through the key, definition and sense
	   * dictionary parameters.
	   */
	  private final InputPort     inputD = getInputPorts()
	      .createPort("example set input dictionary");
	  Socket socket = new Socket();
	  
	  
	  public CopyOfWordProfileTransformOperator(OperatorDescription description) {
	    super(description);
	  }


	  /**
	   * Builds one row from four strings, mapping each through the matching attribute's value
	   * mapping, so attributeList needs at least four attributes in the order rel, form, def, tag.
	   */
	  public DataRow getRow(String rel, String form, String def, String tag, DataRowFactory factory, List<Attribute> attributeList){
		  
		DataRow row = factory.create(attributeList.size());
	    row.set(attributeList.get(0), attributeList.get(0).getMapping().mapString(rel));
	    row.set(attributeList.get(1), attributeList.get(1).getMapping().mapString(form));
	    row.set(attributeList.get(2), attributeList.get(2).getMapping().mapString(def));
	    row.set(attributeList.get(3), attributeList.get(3).getMapping().mapString(tag));
		
	    return row;
	  }
      /**
       * Both flags are overwritten from the parameters at the start of doWork; match2 reads
       * sumUpLogDices on every call.
       */
      public boolean doKeyWordRegularization = false;
      public boolean sumUpLogDices = true;
	  
	  public void doWork() throws OperatorException {
	    
	    doKeyWordRegularization = this.getParameterAsBoolean(PARAMETER_KEYWORD_REG);
	    sumUpLogDices = this.getParameterAsBoolean(PARAMETER_SUMLOGDICES);
	    // mapS maps a key word to its senses, one entry per dictionary row, so a sense can repeat;
	    // mapD maps a sense to all its definitions joined by spaces.
	    HashMap<String,ArrayList<String>> mapS = new HashMap<String,ArrayList<String>>();
	    HashMap<String,String> mapD = new HashMap<String,String> ();
	    ExampleSet exampleSet = input.getData(ExampleSet.class);
	    Attribute textAttribute = null;
	    Example ex = exampleSet.getExample(0);
	    String textP = this.getParameterAsString(PARAMETER_ATTRIBUTE);
	    
	    
	    //loop over dictionary entries, collect definitions per sense and senses per key word
	    String key_D = this.getParameterAsString(PARAMETER_KEY_DICT);
	    String definition_D = this.getParameterAsString(PARAMETER_DEFINITION_DICT);
	    String sense_D = this.getParameterAsString(PARAMETER_SENSE_DICT);
	    
	    //maps each definition token to its profile: co-occurring lemma -> relation -> summed log dice
	    HashMap<String,HashMap<String,HashMap<String,Double>>> mapP = new HashMap<String,HashMap<String,HashMap<String,Double>>>();

	    ExampleSet exampleSetD = inputD.getData(ExampleSet.class);
	    for(int i =0;i<exampleSetD.size();i++){
	    	Example exa = exampleSetD.getExample(i); 
	    	Attribute key_D_att = exa.getAttributes().get(key_D);
	    	Attribute def_D_att = exa.getAttributes().get(definition_D);
	    	Attribute sense_D_att = exa.getAttributes().get(sense_D);
	    	String s = exa.getNominalValue(sense_D_att);
	    	if(s.lastIndexOf("_")> 4){
	    	}
	    	String d = "";
	    	if(mapD.containsKey(s)){
	    		d = mapD.get(s);
	    	}
	    	// Each definition is appended after a space, so rows ("S1", "money house") and ("S1",
	    	// "seat") give mapD S1 = " money house seat", always with a leading space.
	    	mapD.put(s, d + " "+ exa.getNominalValue(def_D_att));
	    	
	    	// Senses are kept in dictionary row order, which later decides ties between equal
	    	// scores.
	    	ArrayList<String> tmp_L = mapS.get(exa.getNominalValue(key_D_att));
	    	
	    	if(tmp_L == null){
	    		tmp_L = new ArrayList<String>();
	    		mapS.put(exa.getNominalValue(key_D_att),tmp_L);
	    	}
	    	
	    	s = exa.getNominalValue(sense_D_att);
	    	if(s.lastIndexOf("_")<=4){
	    	}
	    	tmp_L.add(s);
	    } 
	    //read in mapP from file if it exists 
	    File f  = new File("mapP.ser");
	    // A cache from an earlier run is loaded whole; if reading fails the stack trace is printed
	    // and mapP stays empty, so every definition word is fetched again.
	    if(f.exists()){
	    	try {
		         FileInputStream fileIn = new FileInputStream(f);
		         ObjectInputStream in = new ObjectInputStream(fileIn);
		         mapP = (HashMap<String,HashMap<String,HashMap<String,Double>>>) in.readObject();
		         in.close();
		         fileIn.close();
		      }catch(Exception i) {
		         i.printStackTrace();
		      }
	    }
	    for(String s : mapD.keySet()){
	    	System.out.println(s);
	    	String def = mapD.get(s);
	    	// Punctuation and square brackets become spaces, so "cash, coins" becomes "cash
	    	// coins" and splits as "cash", "", "coins".
	    	def = def.replaceAll("[,.?;:!\\]\\[]", " ");
	    	// The cleaned text is stored back so that classification later splits into exactly the
	    	// tokens that key mapP.
	    	mapD.put(s, def); //save modified for later
	    	
	    	// The leading space from the concatenation makes the first token an empty string,
	    	// which is queried and counted like any other token.
	    	String[] def_tokens = def.split(" ");
	    	System.out.println(def);
	    	
	    	//fetch the profiles of the tokens in the definition
	    	HashSet hash1 = new HashSet<String>();
	    	for( String token : def_tokens){
	    		// Only words missing from the cache trigger a service request; a cached profile is
	    		// never refreshed, even if the request settings change.
	    		if (!mapP.containsKey(token)) { //if not contained 
	    			mapP.put(token, setRelations(token, new HashMap<String,HashMap<String,Double>>()));
	    		}
	    	}
	    
	    }
	    
	   // write mapP to file
	    try {
	         // The file is overwritten with the merged map so the next run can skip the words
	         // already fetched.
	         FileOutputStream fileOut =
	         new FileOutputStream("mapP.ser");
	         ObjectOutputStream out = new ObjectOutputStream(fileOut);
	         out.writeObject(mapP);
	         out.close();
	         fileOut.close();
	     }catch(IOException i) {
	         i.printStackTrace();
	     }

	    String key_S = this.getParameterAsString(PARAMETER_KEY_SAMPLES);
	    String text = this.getParameterAsString(PARAMETER_TEXT_SAMPLES);

	    HashMap<String,HashMap<String,HashMap<String,Double>>> mapWords = new HashMap<String,HashMap<String,HashMap<String,Double>>>();
	    HashMap<String,HashMap<String,HashMap<String,Double>>> mapKeys = new HashMap<String,HashMap<String,HashMap<String,Double>>>();
	    
	    // The same cache scheme as mapP, kept in separate files for sample tokens and key words.
	    f  = new File("mapW.ser");
	    
	    if(f.exists()){
	    	try {
		         FileInputStream fileIn = new FileInputStream(f);
		         ObjectInputStream in = new ObjectInputStream(fileIn);
		         mapWords = (HashMap<String,HashMap<String,HashMap<String,Double>>>) in.readObject();
		         in.close();
		         fileIn.close();
		      }catch(Exception i) {
		         i.printStackTrace();
		      }
	    }
	    
	    f  = new File("mapK.ser");
	    
	    if(f.exists()){
	    	try {
		         FileInputStream fileIn = new FileInputStream(f);
		         ObjectInputStream in = new ObjectInputStream(fileIn);
		         mapKeys = (HashMap<String,HashMap<String,HashMap<String,Double>>>) in.readObject();
		         in.close();
		         fileIn.close();
		      }catch(Exception i) {
		         i.printStackTrace();
		      }
	    }
	    for(int i =0;i<exampleSet.size();i++){
	    	ex = exampleSet.getExample(i); 
	    	
	    	
	    	Attribute text_att = ex.getAttributes().get(text);
	    	Attribute key_S_att = ex.getAttributes().get(key_S);
	    	String t = ex.getNominalValue(text_att);
	    	String k = ex.getNominalValue(key_S_att);
	    	System.out.println(i+" : "+t);
	    	
	    	// Sample text is split on single spaces without removing punctuation, so "word," and
	    	// "word" are looked up as different words.
	    	String[] tokens =t.split(" ");
	    	
	    	for(String token:tokens){
	    		
	    		if (!mapWords.containsKey(token)) { //if not contained 

	    			mapWords.put(token, setRelations(token, new HashMap<String,HashMap<String,Double>>()));

	    		}
	    	}
	    	// The key word's own profile is needed only by the regularized match2, but it is
	    	// fetched in either mode.
	    	if(!mapKeys.containsKey(k)){
	    		mapKeys.put(k, setRelations(k, new HashMap<String,HashMap<String,Double>>()));

	    	}
	    }
    
	    try {
	        FileOutputStream fileOut =
	        new FileOutputStream("mapW.ser");
	        ObjectOutputStream out = new ObjectOutputStream(fileOut);
	        out.writeObject(mapWords);
	        out.close();
	        fileOut.close();
	    }catch(IOException i) {
	        i.printStackTrace();
	    }
	    try {
	        FileOutputStream fileOut =
	        new FileOutputStream("mapK.ser");
	        ObjectOutputStream out = new ObjectOutputStream(fileOut);
	        out.writeObject(mapKeys);
	        out.close();
	        fileOut.close();
	    }catch(IOException i) {
	        i.printStackTrace();
	    }	    
	    /*****
	     * 
	     * end of filling the maps
	     * 
	     * classify the samples 
	     * 
	     */
	    
	    ArrayList<String> res = new ArrayList<String>();
	    List<Attribute> attributeList = new ArrayList<Attribute>();
	    // Column order matters: rows below are filled by index 0 to 3.
	    attributeList.add(AttributeFactory.createAttribute("pred_sense",Ontology.STRING));
	    attributeList.add(AttributeFactory.createAttribute("true_sense",Ontology.STRING));
	    attributeList.add(AttributeFactory.createAttribute("confidence",Ontology.NUMERICAL));
	    attributeList.add(AttributeFactory.createAttribute("confidence in true sense",Ontology.NUMERICAL));
	    MemoryExampleTable table = new MemoryExampleTable(attributeList);
	    // These arguments are SolreVex's own for a row type and decimal character; rows are made
	    // directly with factory.create.
	    DataRowFactory factory = new DataRowFactory(14,'.');
	    //for each sample, assign its most plausable sense
	    String sense_sample = this.getParameterAsString(PARAMETER_SENSE_SAMPLES);
	    // Second pass over the samples, now only reading the filled maps.
	    for(int i =0;i<exampleSet.size();i++){
	    	// The row is added only when the key word has dictionary senses, so samples with an
	    	// unknown key produce no output row.
	    	DataRow row = factory.create(attributeList.size());

	    	ex = exampleSet.getExample(i);
	    	ex.getAttributes();
	    	
	    	Attribute key_S_att = ex.getAttributes().get(key_S);
	    	String k = ex.getNominalValue(key_S_att);
	    
	    	Attribute sense_sample_attr = ex.getAttributes().get(sense_sample);
	    	String se = "";
	    	// Without a sense column the true sense is empty and conf_true keeps its default.
	    	if(sense_sample_attr != null){
	    		se = ex.getNominalValue(sense_sample_attr);
	    	}
	    	Attribute text_att = ex.getAttributes().get(text);
	   
	    	String t = ex.getNominalValue(text_att);
	    	String[] tokens =t.split(" ");
	    
	    	double score = 0;
	    	double maxScore = 0;
	    	String sense = "";
	    	ArrayList<String> tmp_L = mapS.get(ex.getNominalValue(key_S_att));
	    	if(tmp_L != null){
		    	HashMap<String,Double> sMap = new HashMap<String,Double>();
		    		HashMap<String,Double> rMap = new HashMap<String,Double>();

		    	// Stays 1 when the sample's true sense is not among the candidates.
		    	double conf_true = 1d;
		    	for(String s :tmp_L){
		    		String nextGroupeSense = s;
		    		score = 0;
		    		String def =  mapD.get(s);
		    	 
		    		String[] def_tokens =def.split(" ");
		    		int c = 0;
		    		HashSet<String> hash1 = new HashSet<String>();
		    		// hash1 and hash2 make each distinct definition token pair with each distinct
		    		// sample token once; hash2 is reset for every definition token.
		    		for(String def_token : def_tokens){
		    			if( hash1.contains(def_token)) continue;
		    			hash1.add(def_token);
		    			HashSet<String> hash2 = new HashSet<String>();
		    			double max = 0;

		    				for(String token:tokens){		    				
		    					if( hash2.contains(token)) continue;

		    					hash2.add(token);
		    					String lemma = token;
		    					
		    				// A pair scores only when the definition token, the sample token and
		    				// the key word all have profiles, which the filling loops above ensure
		    				// for this run.
		    				if(mapP.containsKey(def_token) && mapWords.containsKey(lemma) && mapKeys.containsKey(k)){
		    					double tmp = 0;
		    					// With regularization a co-occurring lemma counts only if it is
		    					// also in the key word's profile.
		    					if(doKeyWordRegularization){
		    						tmp= match2(mapP.get(def_token),mapWords.get(lemma),mapKeys.get(k),lemma);
		    					}else{
		    						tmp= match2(mapP.get(def_token),mapWords.get(lemma),lemma);
		    					}
		    					score += tmp;
		    						if(tmp > max) max = tmp;
		    					c++;

		    				}		    	
		    			}
		    		}
		    		// The divisor counts every token, including duplicates and empty ones; e.g. "
		    		// the cat sat" has 4 tokens, so a summed 0.8 gives 0.2.
		    		sMap.put(nextGroupeSense, (double) score/def_tokens.length);
		    		score	= sMap.get(nextGroupeSense);
		    		// The score of the sense marked as true is recorded whether or not it wins.
		    		if(se.equals(s)){
		    			conf_true = score;
		    		}
		    		System.out.println(s +" "+score);
		    		// The strict comparison keeps the earlier sense on ties; if every score is 0,
		    		// sense stays empty and the confidence 0.
		    		if(score > maxScore){
		    			maxScore = (double) score;
		    			sense = nextGroupeSense;
		    		}
		    	}
		    	res.add(sense);
			    row.set(attributeList.get(0), attributeList.get(0).getMapping().mapString(sense));
			    row.set(attributeList.get(1), attributeList.get(1).getMapping().mapString(se));
			    // The confidence is the winning score itself, not normalized against the other
			    // senses.
			    row.set(attributeList.get(2), maxScore);
			    row.set(attributeList.get(3), conf_true);
		    
			    table.addDataRow(row);
	    	}
	    }
	    
	    // The table holds only the rows added above, possibly none if no sample key is in the
	    // dictionary.
	    ExampleSet set = new SimpleExampleSet(table);
	    output.deliver(set);

	  }
	  
	  /**
	   * Returns 0.5 per relation stored for lemma in map, e.g. three relations give 1.5, and 0
	   * when lemma is absent.
	   */
	  public double match(HashMap< String, HashMap<String,Double>> map, String lemma){
		  HashMap<String,Double> r = map.get(lemma);
		  double res = 0;
		  if(r == null) return 0d;
		  for(String s : r.keySet()){
			  res += 0.5;
		  }
		  return res;
		  
	  }
	  /**
	   * Jaccard overlap of the two profiles' lemma sets: for {a,b,c} and {b,c,d,e} the two shared
	   * lemmas give 2/(3+4-2)=0.4. Since commons never exceeds map2.size(), the divisor is at
	   * least map.size(), so it is positive once map is non-empty.
	   */
	  public double match(HashMap< String, HashMap<String,Double>> map, HashMap< String, HashMap<String,Double>> map2, String lemma){
		  int commons = 0; 
		  for(String lemma2 : map.keySet()){
			  if(map2.containsKey(lemma2)){
				  commons++;
			  }
		  }
		  if(map.size() == 0) return 0;
		  return (double) commons / (double) (map.size()+map2.size()-commons); 
	  }

	  /**
	   * Scores the overlap of two profiles by their shared co-occurring lemmas. With sumUpLogDices
	   * it returns the sum, over shared lemmas, of the average of both profiles' mean log dices,
	   * over map.size()+map2.size(); without it, the shared
	   * count over that same sum. An empty map returns 0; lemma is not read.
	   */
	  public double match2(HashMap< String, HashMap<String,Double>> map, HashMap< String, HashMap<String,Double>> map2, String lemma){
		  int commons = 0;
		  double res = 0; 
		  for(String lemma2: map.keySet()){
			  if(map2.containsKey(lemma2)){
				  HashMap<String,Double> r = map2.get(lemma2);
				  double tmp0 = 0;
				  for(String s : r.keySet()){
					  tmp0+= r.get(s);
				  }
				  // Each shared lemma adds half the mean of its relation scores in each profile:
				  // scores {6,4} in map2 and {8} in map give 2.5+4=6.5. setRelations never stores
				  // a lemma without at least one relation, so these sizes are non-zero.
				  res+= tmp0/(2*r.size());
				  r = map.get(lemma2);
				  tmp0 = 0;
				  for(String s : r.keySet()){
					  tmp0+= r.get(s);
				  }
				  res+= tmp0/(2*r.size());
				  commons++;
			  }
		  }
		  // The check comes after the loop because an empty map leaves commons and res at 0;
		  // returning here avoids a zero divisor when both maps are empty.
		  if(map.size() == 0) return 0;
		  if(!sumUpLogDices){
			  // Count mode: 4 shared lemmas between profiles of 10 and 30 lemmas give 4/40 = 0.1.
			  return (double) commons / (double) (map.size()+map2.size());
		  }
		  return res / (double) (map.size()+map2.size());
	  }
	  
	  /**
	   * Like match2 above, but a lemma counts only if it is also in map3, the key word's profile,
	   * and it adds the full mean of map2's relation scores, ignoring map's and map3's scores; the
	   * divisor still leaves out map3's size.
	   */
	  public double match2(HashMap< String, HashMap<String,Double>> map, HashMap< String, HashMap<String,Double>> map2,HashMap< String, HashMap<String,Double>> map3,String lemma){
		  int commons = 0;
		  double res = 0; 
		  for(String lemma2: map.keySet()){
			  if(map2.containsKey(lemma2) && map3.containsKey(lemma2)){
				  HashMap<String,Double> r = map2.get(lemma2);
				  double tmp0 = 0;
				  for(String s : r.keySet()){
					  tmp0+= r.get(s);
				  }
				  // Scores {6,4} in map2 add 5 here, where the three-argument form would add only
				  // 2.5 for this profile.
				  res+= tmp0/(r.size());

				  commons++;
			  }
		  }
		  if(map.size() == 0) return 0;
		  if(!sumUpLogDices){
			  return (double) commons / (double) (map.size()+map2.size());
		  }
		  return res / (double) (map.size()+map2.size());
	  }
	  /**
	   * Returns the stored score for one relation of one co-occurring lemma.
	   */
	  public double match(HashMap< String, HashMap<String,Double>> map, String lemma, String POS){
		  return map.get(lemma).get(POS);
		  
	  }

	  /**
	   * Queries the word profile service for w and merges each co-occurrence into map, which is
	   * also the returned object. Scores for a lemma and relation are summed across result sets.
	   * An empty response returns map unchanged. A failed request or a reply that is not JSON
	   * ends the run with an OperatorException.
	   */
	  public HashMap<String,HashMap<String,Double>> setRelations(String w , HashMap<String,HashMap<String,Double>> map) throws OperatorException{
		    System.out.println(w);
		    
		    // result is the same object as map, so the caller's map is filled in place as well as
		    // returned.
		    HashMap<String,HashMap<String,Double>> result = map;
		    
			HttpURLConnection httpcon = null; 

			try {				
				httpcon = (HttpURLConnection) (HttpURLConnection) new URL("http://dspin.dwds.de:8080/kobra/wortprofil").openConnection();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Output must be enabled before the JSON body can be written to the request.
			httpcon.setDoOutput(true);
			httpcon.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
			httpcon.setRequestProperty("Accept", "application/json");
			try {
				// The method has to be set before connect, since it cannot change once the
				// connection is open.
				httpcon.setRequestMethod("POST");
			} catch (ProtocolException e) {
				e.printStackTrace();
			}
			try {
				httpcon.connect();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			byte[] outputBytes = null;
			try {
				// Asks for up to 1000 co-occurrences per word.
				outputBytes = getJSONString(w, 1000).getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			

			OutputStream os = null;
			InputStream is = null;
			
			try {
				os = httpcon.getOutputStream();
				os.write(outputBytes);

				is = httpcon.getInputStream();
			} catch (IOException e) {
				// getInputStream throws an IOException for an error status, so such a reply also
				// ends the run here.
				throw new OperatorException("Could not read from word profile service: " + e.getMessage(), e);
			}



			
			String jsonText = "";
			try {
				jsonText = readAll(new BufferedReader(new InputStreamReader(is,"UTF-8")));
				// An empty body leaves the profile empty; the caller still caches it, so the word
				// is not asked for again in later runs.
				if(jsonText.length() == 0){
					return result;
				}
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			        JSONParser parser = new JSONParser();
			     JSONObject pOb = null; 
				try {
					pOb = (JSONObject) parser.parse(jsonText);
				} catch (ParseException e1) {
					throw new OperatorException("Word profile service sent no JSON: " + e1.getMessage(), e1);
				}
				
		         // The reply must hold at least one result set, since the first one is read here.
		         JSONArray res =  (JSONArray) pOb.get("result_set");
		         JSONObject cOb = (JSONObject) res.get(0);
		         JSONObject meta = (JSONObject) cOb.get("meta_info");
		         JSONArray rel = (JSONArray) meta.get("relations");
		         
		         //get lemmas and scores
		         int wordIdx = 0;
		         // Co-occurrences from every result set go into one profile.
		         for(int i =0; i< res.size(); i++){
		        	 		cOb = (JSONObject) res.get(i);
		        	 		JSONArray cCo = (JSONArray) cOb.get("cooccurrences");
				         for(int j=0 ; j< cCo.size();j++){
				        	JSONObject nCo = ((JSONObject) cCo.get(j));
				        	String lemma = "";
				        	double score = -1;
				        	try {
				    			lemma = new String(nCo
				    					.get("lemma").toString().getBytes("UTF-8"),"UTF-8");
								// An integer log_dice arrives as a Long, so it is read as a Number.
								score = ((Number) ((JSONObject)nCo.get("score")).get("log_dice")).doubleValue();
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
				        	
				        	//reuse an existing entry for the lemma or start an empty one
				        	if(!result.containsKey(lemma)){
					        	if(!map.containsKey(lemma)){
					        		HashMap<String,Double> tmp_M = new HashMap<String,Double>();
					    		    result.put(lemma, tmp_M);	
					        	}else{
					        		result.put(lemma, map.get(lemma));	
					        	}
				        	}
				        	String relation = nCo.get("relation").toString();
				        	HashMap<String,Double> tmp_M = result.get(lemma);
				        	if(tmp_M.containsKey(relation)){
				        		// Repeated lemma and relation pairs add up, e.g. OBJ seen with 5.2
				        		// and then 3.1 is stored as 8.3.
				        		tmp_M.put(relation, score + tmp_M.get(relation));
				        	}else{
				        		tmp_M.put(relation, score);
				        	}
				        	
				         }
		         }
		         try {
					is.close();
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		    
	        return result;
			
	  }
	  
	  public static String PARAMETER_ATTRIBUTE = "attribute",PARAMETER_SENSE_DICT ="sense dictionary", PARAMETER_KEY_DICT = "key dictionary", PARAMETER_DEFINITION_DICT ="definition dictionary",PARAMETER_KEY_SAMPLES = "key samples", PARAMETER_TEXT_SAMPLES = "text samples", PARAMETER_SENSE_SAMPLES ="sense samples";
	  public static String PARAMETER_WORD = "query";
	  public static String PARAMETER_KEYWORD_REG = "key word regularization";
	  public static String PARAMETER_SUMLOGDICES = "sum up log dices";
	  
	  @Override
	  public List<ParameterType> getParameterTypes() {
	    List<ParameterType> types = super.getParameterTypes();
	    
	    
	    ParameterType type = new ParameterTypeString(PARAMETER_KEY_DICT,
	        "The attribute of the key word in the dictionary table.");
	    types.add(type);
	    
	    type = new ParameterTypeString(PARAMETER_KEY_SAMPLES,
	        "The attribute of the key word in the sample table.");
	    types.add(type);
	    
	    type = new ParameterTypeString(PARAMETER_DEFINITION_DICT,
	        "The attribute of the defintion column in the dictionary table.");
	    types.add(type);

	    type = new ParameterTypeString(PARAMETER_SENSE_DICT,
	        "The attribute of the sense column in the dictionary table.");
	    types.add(type);
	    
	    type = new ParameterTypeString(PARAMETER_SENSE_SAMPLES,
	        "The attribute of the sense column in the sample table.");
	    types.add(type);
	    
	    type = new ParameterTypeString(PARAMETER_TEXT_SAMPLES,
	        "The attribute of the text sample column in the sample table.");
	    types.add(type);
	    
		type = new ParameterTypeBoolean(PARAMETER_KEYWORD_REG,"regularize such that match must also be in profile of key word", false);
		types.add(type);
			
		type = new ParameterTypeBoolean(PARAMETER_SUMLOGDICES,"sum up log dices of the matches or only count them", true);
		types.add(type);
	    
	    
	    return types;
	  }
	  
	  
		
	/**
	 * Builds the request body: the query word with case sensitivity and lemmatizer flags set to 1,
	 * an output limit of num results ordered by mi_log_freq, min_freq 0, min_stat -2147483647, and
	 * the list of wanted relations.
	 */
	public String getJSONString(String word,int num){
		JSONObject ob = new JSONObject();
		JSONObject joRequest = new JSONObject();
		ob.put("request", joRequest);
		JSONObject joService = new JSONObject();
		joRequest.put("web_service", joService);
		joService.put("host", "lal.dwds.de");
		joService.put("port", "8888");
		JSONObject joInput = new JSONObject();
		joRequest.put("input", joInput);
		joInput.put("word", word);
		joInput.put("case_sensitive", 1);
		joInput.put("lemmatizer", 1);
		JSONObject joOutput = new JSONObject();
		joRequest.put("output", joOutput);
		joOutput.put("number", num);
		joOutput.put("order_by", "mi_log_freq");
		joOutput.put("min_freq", 0);
		joOutput.put("min_stat", -2147483647);
		joOutput.put("mfs_form", 1);
		JSONArray jaRelation = new JSONArray();
		// Twenty-seven relation codes; all but KON appear both plain and with a ~ prefix, and
		// these names become the keys of the inner relation maps.
		String[] ar = new String[]{"KON","GMOD","~GMOD","SUBJ","~SUBJ","SUBJA","~SUBJA","SUBJP","~SUBJP",
              "OBJ","~OBJ","OBJA","~OBJA","OBJD","~OBJD","PRED","~PRED","ADV","~ADV",
              "ATTR","~ATTR","KOM","~KOM","PP","~PP","VZ","~VZ"};
		jaRelation.addAll(Arrays.asList(ar));
		joOutput.put("relations", jaRelation);
		
		
		return ob.toString();
		
	}
	/**
	 * Reads one char at a time until read returns -1; each value is a whole UTF-16 char, so the
	 * cast keeps the decoded text intact.
	 */
	private String readAll(Reader rd) throws IOException {
	    StringBuilder sb = new StringBuilder();
	    int cp;
	    while ((cp = rd.read()) != -1) {
	      sb.append((char) cp);
	    }
	    return sb.toString();
	  }
	public static void main(String[] args){
		
	}
}
