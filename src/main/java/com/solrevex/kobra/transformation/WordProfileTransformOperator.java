/*
 * Predicts the sense of each key word in a table of sample texts by comparing word co-occurrence
 * profiles fetched from a remote word profile service. doWork reads the dictionary input into
 * sense lists per key word and joined definitions per sense. It then fetches a profile for every
 * definition token, sample text token and sample key, keeping three serialized caches in the
 * working directory. For each sample it sums match2 scores between definition tokens and text
 * tokens for every candidate sense, then outputs the best sense, the sample's given sense and both
 * scores. setRelations posts the request built by getJSONString and merges the JSON reply into a
 * lemma → relation → summed log-dice map, and the two boolean parameters pick the match2 overload
 * and its scoring mode.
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
 * An operator with two example set inputs (sample texts and a dictionary) and one output of
 * predicted senses with confidences.
 */
public class WordProfileTransformOperator extends Operator {

 /**
  * The output rows have four columns (pred_sense, true_sense, confidence, confidence in true
  * sense); samples whose key word is absent from the dictionary produce no row.
  */
 private final OutputPort output = (OutputPort) getOutputPorts().createPort("example set output");
 private final InputPort input = (InputPort) getInputPorts().createPort("example set input sample texts");
 private final InputPort inputD = (InputPort) getInputPorts().createPort("example set input dictionary");
 Socket socket=new Socket();
 public static String PARAMETER_ATTRIBUTE = "attribute";
 public static String PARAMETER_SENSE_DICT = "sense dictionary";
 public static String PARAMETER_KEY_DICT = "key dictionary";
 public static String PARAMETER_DEFINITION_DICT = "definition dictionary";
 public static String PARAMETER_KEY_SAMPLES = "key samples";
 public static String PARAMETER_TEXT_SAMPLES = "text samples";
 public static String PARAMETER_SENSE_SAMPLES = "sense samples";

 /**
  * The keyword-regularization and log-dice keys equal the literal names used in doWork and
  * getParameterTypes, so they must be changed together.
  */
 public static String PARAMETER_WORD = "query";
 public static String PARAMETER_KEYWORD_REG = "key word regularization";
 public static String PARAMETER_SUMLOGDICES = "sum up log dices";

 public WordProfileTransformOperator(OperatorDescription description) {
 super(description);
 }

 
 /**
  * Fills a new row by mapping the four strings through the nominal mapping of the first four
  * attributes in list order, so attributeList needs at least four entries.
  */
 public DataRow getRow(String rel, String form, String def, String tag, DataRowFactory factory, List<Attribute> attributeList) {
 DataRow row = factory.create(attributeList.size()); //number Of Attributes
 row.set(attributeList.get(0), attributeList.get(0).getMapping().mapString(rel));
 row.set(attributeList.get(1), attributeList.get(1).getMapping().mapString(form));
 row.set(attributeList.get(2), attributeList.get(2).getMapping().mapString(def));
 row.set(attributeList.get(3), attributeList.get(3).getMapping().mapString(tag));

 return row;
 }

 /**
  * Set from the parameters at the start of doWork and read inside both match2 overloads, so they
  * must be assigned before any scoring happens.
  */
 public boolean doKeyWordRegularization=false;
 public boolean sumUpLogDices=true;
 @Override
 public void doWork() throws OperatorException {
	 doKeyWordRegularization=getParameterAsBoolean("key word regularization");
	 sumUpLogDices=getParameterAsBoolean("sum up log dices");
	 // mapS maps a dictionary key word to its sense labels in row order, and mapD maps a sense
	 // label to all its definitions joined by spaces.
	 HashMap<String,ArrayList<String>> mapS=new HashMap<String,ArrayList<String>>();
	 HashMap<String,String> mapD=new HashMap<String,String>();
	 Example ex;
	 ExampleSet exampleSet;
	 
		 exampleSet = input.getData(ExampleSet.class);
		 Attribute textAttribute=null;
		 
		 ex=exampleSet.getExample(0);
		 this.getParameterAsString(WordProfileTransformOperator.PARAMETER_ATTRIBUTE);
		 
		 String key_D=this.getParameterAsString(WordProfileTransformOperator.PARAMETER_KEY_DICT);
		 String definition_D=this.getParameterAsString(WordProfileTransformOperator.PARAMETER_DEFINITION_DICT);
		 String sense_D=this.getParameterAsString(WordProfileTransformOperator.PARAMETER_SENSE_DICT);
		 Attribute key_D_att,def_D_att,sense_D_att;
		 // Profile cache for definition tokens: token → co-occurring lemma → relation → summed
		 // log-dice score.
		 HashMap<String,HashMap<String,HashMap<String,Double>>> mapP=new HashMap<String,HashMap<String,HashMap<String,Double>>>();
		 ExampleSet exampleSetD=inputD.getData(ExampleSet.class);
		 for(int i=0;i<exampleSetD.size();i++){ 
			 ex=exampleSetD.getExample(i);
			 // Attributes are looked up by the names given in the parameters, so a wrong name
			 // yields a null attribute for getNominalValue.
			 key_D_att = ex.getAttributes().get(key_D);
			 def_D_att= ex.getAttributes().get(definition_D);
			 sense_D_att= ex.getAttributes().get(sense_D);
			 String s=ex.getNominalValue(sense_D_att);
			 if(s.lastIndexOf("_")>4){
			 }
			 String d="";
			 if(mapD.containsKey(s)){
				 d=mapD.get(s);
			 }
			 // Each definition is prefixed with a space, so sense s with definitions "a b" and "c"
			 // becomes " a b c", and splitting that gives the tokens "", "a", "b", "c".
			 mapD.put(s, d+" "+ex.getNominalValue(def_D_att));
			 // Several dictionary rows with the same key and sense add that sense to the list
			 // again, and the scoring loop then scores it once per copy.
			 ArrayList<String> tmp_L=mapS.get(ex.getNominalValue(key_D_att));
			 if(tmp_L==null){
				 tmp_L=new ArrayList<String>();
				 mapS.put(ex.getNominalValue(key_D_att),tmp_L);
			 }
			 s=ex.getNominalValue(sense_D_att);
			 if(s.lastIndexOf("_")<=4){
			 }
			 tmp_L.add(s);
		 }
		 
		 // If a cache from an earlier run exists, its profiles are reused so that only unseen
		 // tokens trigger a service request; a failed read prints the error and keeps the empty
		 // map.
		 File f=new File("mapP.ser");
		 if(f.exists()){
			 //Deserializing HAshMap
			 try{
				 FileInputStream fileIn = new FileInputStream(f);
			         ObjectInputStream in = new ObjectInputStream(fileIn);
			         mapP = (HashMap<String,HashMap<String,HashMap<String,Double>>>) in.readObject();
			         in.close();
			         fileIn.close();
			      }catch(Exception e)
			      {
			         e.printStackTrace();
			      }
		 }
		 for(String s:mapD.keySet()){
			 System.out.println(s);
			 String def=mapD.get(s);
			 // Punctuation and square brackets become spaces, and the cleaned text is stored back
			 // so that the scoring loop splits exactly the same tokens that were profiled here.
			 def=def.replaceAll("[,.?;:!\\]\\[]", " ");
			 mapD.put(s,def);
			 String[] def_tokens=def.split(" ");
			 System.out.println(def);
			 HashSet<String> hash1 = new HashSet<String>();
			 for(String token2:def_tokens){
				 
				 // Each uncached token costs one HTTP round trip in setRelations, and the returned
				 // map is stored even when the reply was empty, so that token is not requested
				 // again later.
				 if(!mapP.containsKey(token2)){
					 
					 mapP.put(token2, setRelations(token2,new HashMap<String,HashMap<String,Double>>()));
				 }
				 
			 }
		 }
		 FileOutputStream fileOut;
		 try {
			 fileOut =
	                        new FileOutputStream("mapP.ser");
	         // The whole map, old entries and new, overwrites the cache file for the next run.
	         ObjectOutputStream out = new ObjectOutputStream(fileOut);
	         out.writeObject(mapP);
	         out.close();
	         fileOut.close();	
	      } catch(IOException ex1) {
	         ex1.printStackTrace();
	      }
		String key_S=this.getParameterAsString(WordProfileTransformOperator.PARAMETER_KEY_SAMPLES);
		String text=this.getParameterAsString(WordProfileTransformOperator.PARAMETER_TEXT_SAMPLES);
		Attribute text_att,key_S_att;
		String k,t;
		// mapWords holds profiles of sample text tokens and mapKeys holds profiles of sample key
		// words, each persisted in its own cache file.
		HashMap<String,HashMap<String, HashMap<String, Double>>> mapWords=new HashMap<String,HashMap<String, HashMap<String, Double>>>() ;
		HashMap<String,HashMap<String, HashMap<String, Double>>> mapKeys=new HashMap<String,HashMap<String, HashMap<String, Double>>>() ;
		 f=new File("mapW.ser");
		 if(f.exists()){
			 //Deserializing HAshMap
			 try{
				 FileInputStream fileIn = new FileInputStream(f);
			         ObjectInputStream in = new ObjectInputStream(fileIn);
			         mapWords = (HashMap<String,HashMap<String, HashMap<String, Double>>>) in.readObject();
			         in.close();
			         fileIn.close();
			      }catch(Exception e)
			      {
			         e.printStackTrace();
			      }
		 }
		 f=new File("mapK.ser");
		 if(f.exists()){
			 //Deserializing HAshMap
			 try{
				 FileInputStream fileIn = new FileInputStream(f);
			         ObjectInputStream in = new ObjectInputStream(fileIn);
			         mapKeys = (HashMap<String,HashMap<String, HashMap<String, Double>>>) in.readObject();
			         in.close();
			         fileIn.close();
			      }catch(Exception e)
			      {
			         e.printStackTrace();
			      }
		 }
            for(int i=0;i<exampleSet.size();i++){ 
			
			 ex=exampleSet.getExample(i);
			 text_att = ex.getAttributes().get(text);
			 key_S_att= ex.getAttributes().get(key_S);
			 t=ex.getNominalValue(text_att);
			 k=ex.getNominalValue(key_S_att);
			 System.out.println(i+" : "+t);
			 // Sample texts are split on single spaces without the punctuation stripping used for
			 // definitions, so "Haus," and "Haus" get separate profiles.
			 String[] tokens=t.split(" ");
			 
			 for(String token2:tokens){
				 
				 if(!mapWords.containsKey(token2)){
					 
					 mapWords.put(token2, setRelations(token2,new HashMap<String,HashMap<String,Double>>()));
				 }
				 
			 }
			 // The key word profile is fetched even when regularization is off, because the
			 // scoring loop requires mapKeys to contain the key before any pair counts.
			 if(!mapKeys.containsKey(k)){
				 
				 mapKeys.put(k, setRelations(k,new HashMap<String,HashMap<String,Double>>()));
			 }
		}
            try {
       			 fileOut =
       	                        new FileOutputStream("mapW.ser");
       	         ObjectOutputStream out = new ObjectOutputStream(fileOut);
       	         out.writeObject(mapWords);
       	         out.close();
       	         fileOut.close();	
       	      } catch(IOException ex1) {
       	         ex1.printStackTrace();
       	      }
            try {
           			 fileOut =
           	                        new FileOutputStream("mapK.ser");
           	         ObjectOutputStream out = new ObjectOutputStream(fileOut);
           	         out.writeObject(mapKeys);
           	         out.close();
           	         fileOut.close();	
           	      } catch(IOException ex1) {
           	         ex1.printStackTrace();
           	      }
         
        ArrayList<String> res=new ArrayList<String>();
        
      List<Attribute> attributeList = new ArrayList<Attribute>();
      // Row values are set by list position below, so this order defines which column gets the
      // predicted sense, the given sense and the two scores.
      attributeList.add(AttributeFactory.createAttribute("pred_sense", Ontology.STRING));
      attributeList.add(AttributeFactory.createAttribute("true_sense", Ontology.STRING));
      attributeList.add(AttributeFactory.createAttribute("confidence", Ontology.NUMERICAL)); //numeric=2
      attributeList.add(AttributeFactory.createAttribute("confidence in true sense", Ontology.NUMERICAL)); //numeric=2
        MemoryExampleTable table = new MemoryExampleTable(attributeList);
        DataRowFactory factory = new DataRowFactory(14, '.');
        
		 String sense_sample=this.getParameterAsString(WordProfileTransformOperator.PARAMETER_SENSE_SAMPLES);
		 for(int i=0;i<exampleSet.size();i++){ 
			 DataRow row = factory.create(attributeList.size()); //number Of Attributes
			 ex=exampleSet.getExample(i);
			 ex.getAttributes();
			 key_S_att= ex.getAttributes().get(key_S);
			 k=ex.getNominalValue(key_S_att);
			 // The sense column of the samples is optional; without it se stays "", so conf_true
			 // keeps its start value of 1 unless some sense label equals "".
			 Attribute sense_sample_attr=ex.getAttributes().get(sense_sample);
			 String se="";
			 if(sense_sample_attr!=null)
				 se=ex.getNominalValue(sense_sample_attr);
			 text_att = ex.getAttributes().get(text);
			 t=ex.getNominalValue(text_att);
			 String[] tokens=t.split(" ");
			 double score=0;
			 double maxScore=0;
			 String sense="";
			 
			 // Candidate senses come from the dictionary entry of this sample's key word; with no
			 // entry the sample is skipped entirely.
			 ArrayList<String> tmp_L=mapS.get(ex.getNominalValue(key_S_att));
			 if(tmp_L!=null){
				 HashMap<String,Double> sMap=new HashMap<String,Double>();
				 HashMap<String,Double> sMap2=new HashMap<String,Double>();
				 double conf_true=1;
				 for(String s:tmp_L){
					 String nextGroupeSense=s;
					 score=0;
					 String def=mapD.get(s);
					 String[] def_tokens=def.split(" ");
					 int c=0;
					 // hash1 and hash2 skip repeated definition tokens and text tokens, so each
					 // distinct pair is scored once per sense.
					 HashSet<String> hash1 = new HashSet<String>();
					 for(String def_token:def_tokens){
						 if(!hash1.contains(def_token)){
							hash1.add(def_token);
						 double max=0;
						 HashSet<String> hash2 = new HashSet<String>();
						 for(String token2:tokens){
							 if( !hash2.contains(token2)){
							 hash2.add(token2);
							 String lemma=token2;
							// A pair contributes only if the definition token, the text token and
							// the sample key all have cached profiles.
							if(mapP.containsKey(def_token)&& mapWords.containsKey(lemma) && mapKeys.containsKey(k)){
								double tmp=0;
								if(doKeyWordRegularization)
									 tmp=match2(mapP.get(def_token),mapWords.get(lemma),mapKeys.get(k),lemma);
								else tmp=match2(mapP.get(def_token),mapWords.get(lemma), lemma);
								score+=tmp;
								if(tmp>max) max=tmp;
								c++;
							}
							 }
						 }
						 
					 }
					 }
					 // The summed score is divided by the definition token count including repeats
					 // and empty tokens, e.g. a sum of 0.6 over " a b" (3 tokens "", "a", "b")
					 // gives 0.2.
					 sMap.put(nextGroupeSense, score/def_tokens.length);
					 score=sMap.get(nextGroupeSense);
					 // conf_true records the score of the candidate whose label equals the
					 // sample's given sense.
					 if(se.equals(s)){
						 conf_true=score;
					 }
					 
					 System.out.println(s+" "+score);
					 // Strict comparison keeps the first of equally scored senses in list order;
					 // if no score exceeds 0, the predicted sense stays "" and confidence is 0.
					 if(score>maxScore){
						 maxScore=score;
						 sense=nextGroupeSense;
						
					 }
				 }
				 res.add(sense);
			  
   	      	row.set(attributeList.get(0), attributeList.get(0).getMapping().mapString(sense));
		      row.set(attributeList.get(1), attributeList.get(1).getMapping().mapString(se));
		      row.set(attributeList.get(2), maxScore);
		      row.set(attributeList.get(3), conf_true);
			 table.addDataRow(row);
			}
			}
        ExampleSet set = new SimpleExampleSet(table); //fill dataset
		 output.deliver(set);
	 }
 
 /**
  * Scores a lemma at 0.5 per relation recorded for it in map, e.g. three relations give 1.5, and
  * returns 0 if the lemma is absent.
  */
 public double  match(HashMap<String,HashMap<String, Double>> map, String lemma){
	 HashMap<String, Double> r=map.get(lemma);
	 double res=0;
	 if(r==null) return 0;
	 for(String s:r.keySet()){
		 res+=0.5;
	 }
	 return res;
 }
 
 /**
  * Jaccard overlap of the two profiles' lemma sets: shared / (|map| + |map2| − shared), e.g. 4 and
  * 6 lemmas with 2 shared give 2/8 = 0.25; an empty map gives 0.
  */
 public double  match(HashMap<String,HashMap<String, Double>> map, HashMap<String,HashMap<String, Double>> map2, String lemma){
	 int commons=0;
	 for(String lemma2:map.keySet()){
		 if(map2.containsKey(lemma2))
			 commons++;
	 }
	 if(map.size()==0) return 0;
	 return (double)commons/(double)(map.size()+map2.size()-commons);
 }
 
 /**
  * For each lemma in both profiles, adds half the mean log-dice over its relations in each
  * profile. Example: map has 2 lemmas and map2 has 3, one shared with scores {5,7} in map2 and {9}
  * in map: 12/4 + 9/2 = 7.5, divided by 5 gives 1.5; in counting mode the result is 1/5 = 0.2.
  */
 public double  match2(HashMap<String,HashMap<String, Double>> map, HashMap<String,HashMap<String, Double>> map2, String lemma){
	 int commons=0;
	 double res=0;
	 for(String lemma2:map.keySet()){
		 if(map2.containsKey(lemma2)){
			 HashMap<String, Double> r=map2.get(lemma2);
			 double tmp1=0;
			 for(String s:r.keySet()){
				tmp1+=r.get(s);
			 }
			res+=tmp1/(2.0*r.size());
			 r=map.get(lemma2);
			 double tmp2=0;
			 for(String s:r.keySet()){
				tmp2+=r.get(s);
			 }
			res+=tmp2/(2.0*r.size());
			commons++;
		 }
	 }
	 if(map.size()==0) return 0;
	 // Unlike the Jaccard match, the denominator does not subtract the shared count, so identical
	 // profiles of n lemmas score n/2n = 0.5 in counting mode.
	 if(!sumUpLogDices) return (double)commons/(double)(map.size()+map2.size());
	 else return res/(double)(map.size()+map2.size());
 }
 
 // Only counts co-occurrences that are also in the key word's profile (map3)
 public double  match2(HashMap<String,HashMap<String, Double>> map, HashMap<String,HashMap<String, Double>> map2,HashMap<String,HashMap<String, Double>> map3, String lemma){
	 int commons=0;
	 double res=0;
	 for(String lemma2:map.keySet()){
		 if(map2.containsKey(lemma2) && map3.containsKey(lemma2)){
			 HashMap<String, Double> r=map2.get(lemma2);
			 double tmp1=0;
			 for(String s:r.keySet()){
				tmp1+=r.get(s);
			 }
			res+=tmp1/(r.size());
			commons++;
		 }
	 }
	 if(map.size()==0) return 0;
	 if(!sumUpLogDices) return (double)commons/(double)(map.size()+map2.size());
	 else return res/(double)(map.size()+map2.size());
 }

 /**
  * Returns the score stored for relation POS under lemma; the lemma must be present, otherwise get
  * on null throws, and a missing relation fails when unboxing the null Double.
  */
 public double  match(HashMap<String,HashMap<String, Double>> map, String lemma, String POS){
	 return map.get(lemma).get(POS);
 }
 
 
 // Queries the word profile service for w and adds the log-dice score of each co-occurring lemma per relation
 public HashMap<String,HashMap<String, Double>> setRelations(String w, HashMap<String,HashMap<String, Double>> map) throws OperatorException{


     	System.out.println(w);
 // result is the same object as map, so the caller's map is filled in place and also returned.
 HashMap<String,HashMap<String, Double>> result = map;
 HttpURLConnection httpcon = null;
 try {
	 httpcon = (HttpURLConnection) (HttpURLConnection)new URL("http://dspin.dwds.de:8080/kobra/wortprofil").openConnection();
 } catch (MalformedURLException e) {
	 e.printStackTrace();
 } catch (IOException e) {
	 e.printStackTrace();
 }
 httpcon.setDoOutput(true);
 httpcon.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
 httpcon.setRequestProperty("Accept", "application/json");
 try {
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
	 // Requests up to 1000 co-occurrences for w.
	 outputBytes = getJSONString(w,1000).getBytes("UTF-8");
 } catch (UnsupportedEncodingException e) {
	 e.printStackTrace();
 }

 OutputStream os = null;
 InputStream is = null;
 try {
	 // Writing the body and then opening the input stream sends the POST and waits for the reply;
	 // an I/O failure here becomes an OperatorException that aborts doWork.
	 os = httpcon.getOutputStream();
	 os.write(outputBytes);
	 is=httpcon.getInputStream();

 } catch (IOException e) {
	 throw new OperatorException("Could not read from word profile service: " + e.getMessage(), e);
 }
 String jsonText="";
 try {
	 jsonText=readAll( new BufferedReader( new InputStreamReader(is, "UTF-8") ) );
	 // An empty reply returns the map unchanged, so the caller caches an empty profile for this
	 // word.
	 if(jsonText.length()==0) return result;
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
 // Co-occurrences from every entry of result_set are merged into the same map, not only those from
 // the first entry.
 JSONArray res = (JSONArray) pOb.get("result_set");
 JSONObject cOb=(JSONObject) res.get(0);
 JSONObject meta = (JSONObject)cOb.get("meta_info");
 JSONArray rel = (JSONArray) meta.get("relations");
 int wordIdx=0;
 for(int i=0;i<res.size();i++){
	 cOb=(JSONObject) res.get(i);
	 JSONArray cCo=(JSONArray) cOb.get("cooccurrences");
	 for(int j=0;j<cCo.size();j++){
		 JSONObject nCo=(JSONObject) cCo.get(j);
		 String lemma="";
		 double score=-1;
		 try {
			 lemma = new String(nCo.get("lemma").toString().getBytes("UTF-8"), "UTF-8");
			 // Only the log_dice value of each co-occurrence's score object is used.
			 score=((Number) ((JSONObject)nCo.get("score")).get("log_dice")).doubleValue();
		 } catch (UnsupportedEncodingException e) {
			 e.printStackTrace();
		 }
		 {
		 if(!result.containsKey(lemma)){
			 if(!map.containsKey(lemma)){
			 HashMap<String, Double> tmp_M=new HashMap<String, Double>();
			 result.put(lemma, tmp_M);
			 }else result.put(lemma, map.get(lemma));
			 }
			 String relation=nCo.get("relation").toString();
			 HashMap<String, Double> tmp_M=result.get(lemma);
			 // Scores for the same lemma and relation add up across entries, e.g. 4.0 and 3.5 are
			 // stored as 7.5.
			 if(tmp_M.containsKey(relation)) tmp_M.put(relation, score+tmp_M.get(relation));
			 else tmp_M.put(relation, (Double)score);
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
 

 /**
  * Declares six string parameters naming attribute columns and two booleans whose defaults (false,
  * true) match the initial values of the two scoring fields.
  */
 @Override
 public List<ParameterType> getParameterTypes() {
 List<ParameterType> types = super.getParameterTypes();
 ParameterType type=new ParameterTypeString(WordProfileTransformOperator.
			PARAMETER_KEY_DICT,
	 "The attribute of the key word in the dictionary table.");
	 types.add(type);
 type=new ParameterTypeString(WordProfileTransformOperator.
			PARAMETER_KEY_SAMPLES,
	 "The attribute of the key word in the sample table.");
	 types.add(type);
	 type=new ParameterTypeString(WordProfileTransformOperator.
				PARAMETER_DEFINITION_DICT,
		 "The attribute of the defintion column in the dictionary table.");
		 types.add(type);
	 type=new ParameterTypeString(WordProfileTransformOperator.
				PARAMETER_SENSE_DICT,
		 "The attribute of the sense column in the dictionary table.");
		 types.add(type);
	 type=new ParameterTypeString(WordProfileTransformOperator.
				PARAMETER_SENSE_SAMPLES,
		 "The attribute of the sense column in the sample table.");
		 types.add(type);
	 type=new ParameterTypeString(WordProfileTransformOperator.
				PARAMETER_TEXT_SAMPLES,
		 "The attribute of the text sample column in the sample table.");
		 types.add(type);
		 type = new ParameterTypeBoolean("key word regularization",
				  "regularize such that match must also be in profile of key word", false);
				  types.add(type);
				  type = new ParameterTypeBoolean("sum up log dices",
						  "sum up log dices of the matches or only count them", true);
						  types.add(type);

 return types;
 }
 

 
 public static void main(String[] args) {
 }

 /**
  * Reads one char at a time until the reader signals end of stream with -1.
  */
 private String readAll(Reader rd) throws IOException {
	 StringBuilder sb = new StringBuilder();
	 int cp;
	 while ((cp = rd.read()) != -1) {
		 sb.append((char) cp);
	 }
	 return sb.toString();
 }
 
 /**
  * Builds the nested request object with web_service, input and output sections under "request";
  * num caps the number of co-occurrences, and the relations array lists the relation types to
  * return.
  */
 public String getJSONString(String word, int num){
	 JSONObject ob=new JSONObject();
	 JSONObject joRequest = new JSONObject();
	 ob.put("request", joRequest);

	 JSONObject joService = new JSONObject();
	 joRequest.put("web_service", joService);
	 joService.put("host", "lal.dwds.de");
	 joService.put("port", "8888");


	 JSONObject joInput = new JSONObject();
	 joRequest.put("input", joInput);
	 joInput.put("word", word);
	 // Matching is requested as case sensitive with lemmatization on, so the reply's lemmas may
	 // differ from the surface form sent in word.
	 joInput.put("case_sensitive", 1);
	 joInput.put("lemmatizer", 1);

	 JSONObject joOutput = new JSONObject();
	 joRequest.put("output", joOutput);
	 joOutput.put("number", num);
	 // Results are ordered by the service's mi_log_freq measure with a minimum frequency of 0.
	 joOutput.put("order_by", "mi_log_freq");
	 joOutput.put("min_freq", 0);
	 joOutput.put("min_stat", -2147483647);
	 joOutput.put("mfs_form", 1);

	 JSONArray jaRelation = new JSONArray();
	 String[] ar={"KON", "GMOD", "~GMOD", "SUBJ", "~SUBJ", "SUBJA", "~SUBJA", "SUBJP", "~SUBJP", "OBJ", "~OBJ", "OBJA", "~OBJA", "OBJD", "~OBJD", "PRED", "~PRED", "ADV", "~ADV", "ATTR", "~ATTR", "KOM", "~KOM", "PP", "~PP", "VZ", "~VZ" };
	 jaRelation.addAll(Arrays.asList(ar));

	 joOutput.put("relations", jaRelation);
	 
	 return ob.toString();
            
		
 }

}
