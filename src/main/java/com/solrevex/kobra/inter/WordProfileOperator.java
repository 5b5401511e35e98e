/*
 * Looks up a word profile for one word: doWork reads the query word and result count from the
 * operator parameters, turns them into a nested JSON request with getJSONString, POSTs it to a
 * word-profile web service and buffers the reply through readAll. The reply's result_set becomes
 * an example set. It has a string word attribute followed by one real attribute for each relation
 * named in the first result's meta_info, and one row per distinct lemma holding its log_dice score
 * in each relation column. The set is delivered on the output port.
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
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.Ontology;

import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class WordProfileOperator extends Operator
{

	private final OutputPort output = getOutputPorts().createPort("example set");;

	Socket socket = new Socket();

	/**
	 * Parameter keys, read in doWork and registered with their types in getParameterTypes.
	 */
	public static String PARAMETER_WORD = "query";
	public static String PARAMETER_NUM_RESULTS = "number results";

	public WordProfileOperator(OperatorDescription description)
	{
		super(description);
	}

	/**
	 * Builds the request as nested objects, request holding web_service, input and output, so the
	 * service receives the word, the case sensitivity and lemmatizer flags, how many
	 * co-occurrences to return ordered by mi_log_freq, and the relation labels to report.
	 */
	@SuppressWarnings("unchecked")
	public String getJSONString(String word, int num)
	{
		JSONObject ob = new JSONObject();
		JSONObject joRequest = new JSONObject();
		ob.put("request", joRequest);
		JSONObject joService = new JSONObject();
		joRequest.put("web_service", joService);
		// Host and port go inside the JSON body as strings, separate from the HTTP endpoint that
		// doWork connects to.
		joService.put("host", "lal.dwds.de");
		joService.put("port", "8888");
		JSONObject joInput = new JSONObject();
		joRequest.put("input", joInput);
		joInput.put("word", word);
		joInput.put("case_sensitive", 1);
		// special parameters w.r.t. KobRA
		joInput.put("lemmatizer", 1);
		JSONObject joOutput = new JSONObject();
		joRequest.put("output", joOutput);
		joOutput.put("number", num); // number of cooccurrances to be retrieved
		joOutput.put("order_by", "mi_log_freq");
		joOutput.put("min_freq", 0);
		joOutput.put("min_stat", -Integer.MAX_VALUE);
		joOutput.put("mfs_form", 1);
		JSONArray jaRelation = new JSONArray();
		// 27 relation labels, 13 of them also sent in a tilde-prefixed form; the reply's
		// meta_info.relations list, not this array, decides the output columns.
		String[] ar = { "KON", "GMOD", "~GMOD", "SUBJ", "~SUBJ", "SUBJA", "~SUBJA", "SUBJP", "~SUBJP", "OBJ", "~OBJ",
				"OBJA", "~OBJA", "OBJD", "~OBJD", "PRED", "~PRED", "ADV", "~ADV", "ATTR", "~ATTR", "KOM", "~KOM", "PP",
				"~PP", "VZ", "~VZ" };
		jaRelation.addAll(Arrays.asList(ar));
		joOutput.put("relations", jaRelation);

		return ob.toString();
	}

	/**
	 * Reads one char at a time until read returns -1 at end of stream, so the whole reply is held
	 * in memory before parsing; an empty stream gives an empty string.
	 */
	private String readAll(Reader rd) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		int cp;
		while ((cp = rd.read()) != -1)
		{
			sb.append((char) cp);
		}
		return sb.toString();
	}

	@Override
	// calculate word profile for single word
	public void doWork() throws OperatorException
	{
		// READ PARAMETERS
		String w = getParameterAsString(PARAMETER_WORD);
		int n = getParameterAsInt(PARAMETER_NUM_RESULTS);

		// CONNECT TO WORD PROFILE SERVICE
		HttpURLConnection httpcon = null;
		try
		{
			httpcon = (HttpURLConnection) (HttpURLConnection) new URL("http://dspin.dwds.de:8080/kobra/wortprofil")
					.openConnection();
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		// Output mode, headers and method are all set before connect, because HttpURLConnection
		// rejects these changes once the connection is open.
		httpcon.setDoOutput(true);
		httpcon.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
		httpcon.setRequestProperty("Accept", "application/json");
		try
		{
			httpcon.setRequestMethod("POST");
		}
		catch (ProtocolException e)
		{
			e.printStackTrace();
		}

		try
		{
			httpcon.connect();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		byte[] outputBytes = null;
		try
		{
			// The body is encoded as UTF-8 to match the charset declared in the Content-Type
			// header.
			outputBytes = getJSONString(w, n).getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		OutputStream os = null;
		InputStream is = null;
		try
		{
			// Writing the body and then calling getInputStream sends the request and reads the
			// response; an I/O failure here, including an HTTP error status that makes
			// getInputStream throw, ends the operator with an OperatorException.
			os = httpcon.getOutputStream();
			os.write(outputBytes);
			is = httpcon.getInputStream();
		}
		catch (IOException e)
		{
			throw new OperatorException("Could not read from word profile service: " + e.getMessage());
		}

		// READ JSON
		String jsonText = "";
		try
		{
			jsonText = readAll(new BufferedReader(new InputStreamReader(is, "UTF-8")));
		}
		catch (UnsupportedEncodingException e1)
		{
			e1.printStackTrace();
		}
		catch (IOException e1)
		{
			e1.printStackTrace();
		}

		// PARSE JSON
		JSONParser parser = new JSONParser();
		JSONObject pOb = null;
		try
		{
			pOb = (JSONObject) parser.parse(jsonText);
		}
		catch (ParseException e1)
		{
			e1.printStackTrace();
		}
		// The reply must be an object whose result_set array has at least one element; the first
		// element's meta_info.relations list fixes the relation columns for every result.
		JSONArray res = (JSONArray) pOb.get("result_set");
		JSONObject cOb = (JSONObject) res.get(0);
		JSONObject meta = (JSONObject) cOb.get("meta_info");
		JSONArray rel = (JSONArray) meta.get("relations");
		List<Attribute> attributeList = new ArrayList<Attribute>();
		// for storing word identifiers
		attributeList.add(AttributeFactory.createAttribute("word", Ontology.STRING));
		TObjectIntHashMap<String> mapRel = new TObjectIntHashMap<String>();
		// Relation i becomes attribute i+1 because index 0 is the word attribute, and mapRel
		// records i so a co-occurrence's relation name finds its slot in the score vector.
		for (int i = 0; i < rel.size(); i++)
		{
			attributeList.add(AttributeFactory.createAttribute(rel.get(i).toString(), Ontology.REAL));
			mapRel.put(rel.get(i).toString(), i);
		}
		// map numbers each distinct lemma in first-seen order and map2 holds that number's score
		// vector, one slot per relation, which stays 0.0 for any relation the lemma never appears
		// with.
		TObjectIntHashMap<String> map = new TObjectIntHashMap<String>();
		TIntObjectHashMap<double[]> map2 = new TIntObjectHashMap<double[]>();
		MemoryExampleTable table = new MemoryExampleTable(attributeList);
		DataRowFactory factory = new DataRowFactory(DataRowFactory.TYPE_DOUBLE_ARRAY, '.');
		int wordIdx = 0;
		
		// Every element of result_set adds co-occurrences. Example: (rot, ATTR, 9.1), (grün, KON,
		// 7.5), (rot, KON, 6.0) give rot number 0 and grün number 1, and rot's vector gets 9.1 in
		// the ATTR slot and 6.0 in the KON slot. A repeated lemma and relation pair keeps the last
		// score read.
		for (int i = 0; i < res.size(); i++)
		{
			cOb = (JSONObject) res.get(i);
			System.out.println(cOb);
			JSONArray cCo = (JSONArray) cOb.get("cooccurrences");
			System.out.println(cCo);
			for (int j = 0; j < cCo.size(); j++)
			{
				JSONObject nCo = (JSONObject) cCo.get(j);
				String lemma = "";
				try
				{
					lemma = new String(nCo.get("lemma").toString().getBytes("UTF-8"), "UTF-8");
				}
				catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}
				String relation = nCo.get("relation").toString();
				// Only the log_dice value inside the score object is kept, and it must be a JSON
				// number.
				double score = ((Number) ((JSONObject) nCo.get("score")).get("log_dice")).doubleValue();
				if (!map.contains(lemma))
				{
					double[] vals = new double[rel.size()];
					map.put(lemma, wordIdx);
					map2.put(wordIdx, vals);
					wordIdx++;
				}
				double[] vals = map2.get(map.get(lemma));
				vals[mapRel.get(relation)] = score;
			}
		}
		try
		{
			// Streams are closed only after the whole reply has been read and parsed.
			is.close();
			os.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		int nextId = 0;
		// Rows follow the hash map's key order, which need not match the first-seen numbering, so
		// row order need not be the order in which the service returned the lemmas.
		for (Object l : map.keys())
		{
			String lemma = (String) l;

			double[] vals = map2.get(map.get(lemma));
			nextId++;

			DataRow row = factory.create(table.getNumberOfAttributes());
			table.addDataRow(row);
			// relation attributes follow the word attribute at index 0
			for (int i = 0; i < rel.size(); i++)
			{
				// Slot i goes to attribute i+1. The word attribute then gets the index that its
				// nominal mapping assigns to the lemma, since a string attribute stores a number
				// per row.
				row.set(attributeList.get(i + 1), vals[i]);
			}
			// store word identifier
			row.set(attributeList.get(0), attributeList.get(0).getMapping().mapString(lemma));

		}

		ExampleSet set = new SimpleExampleSet(table);

		output.deliver(set);
	}

	@Override
	public List<ParameterType> getParameterTypes()
	{
		// Adds the query word, defaulting to Ampel, and the result count, bounded from 1 to
		// Integer.MAX_VALUE, to the inherited parameter list.
		List<ParameterType> types = super.getParameterTypes();

		types.add(new ParameterTypeString(PARAMETER_WORD, "Word for which the word profiles to extract.", "Ampel"));
		types.add(new ParameterTypeInt(PARAMETER_NUM_RESULTS, "Number of cooccurrance pairs to retrieve.", 1,
				Integer.MAX_VALUE));
		return types;
	}

	public static void main(String[] args)
	{

	}
}
