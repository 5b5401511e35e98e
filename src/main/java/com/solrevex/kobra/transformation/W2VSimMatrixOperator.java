/*
 * Builds a square 0/1 relation matrix over the words of the input example set, with one numeric
 * column and one row per word, both in input order. For each word, getSemems queries a thesaurus
 * web service and collects its hypernyms, hyponyms and same-entry forms from the JSON reply. Row i
 * gets 1.0 in its own column and in the column of every returned term that also occurs among the
 * input words, compared case-insensitively. A second pass mirrors every 1.0 across the diagonal so
 * the matrix is symmetric.
 */
package com.solrevex.kobra.transformation;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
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
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.Ontology;

import edu.cmu.lti.ws4j.util.WS4JConfiguration;
import edu.smu.tspell.wordnet.WordNetDatabase;

import gnu.trove.TIntArrayList;
import gnu.trove.list.array.TDoubleArrayList;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class W2VSimMatrixOperator extends Operator {

  private final OutputPort output = getOutputPorts().createPort("example set output");
  private final InputPort input = getInputPorts().createPort("example set input for words");
  private final InputPort inputD = getInputPorts().createPort("example set input for documents");

  Socket socket = new Socket();

  public static String PARAMETER_ATTRIBUTE = "attribute";

  public W2VSimMatrixOperator(OperatorDescription description) {
    super(description);
    WS4JConfiguration.getInstance().setMFS(true);
  }


  /**
   * Fills a new row with four nominal values, mapped in order rel, form, def and tag through the
   * first four attributes of attributeList, which must therefore have at least four entries. The
   * row is not added to any table.
   */
  public DataRow getRow(String rel, String form, String def, String tag, DataRowFactory factory,
      List<Attribute> attributeList) {


    DataRow row = factory.create(attributeList.size());
    row.set(attributeList.get(0), attributeList.get(0).getMapping().mapString(rel));
    row.set(attributeList.get(1), attributeList.get(1).getMapping().mapString(form));
    row.set(attributeList.get(2), attributeList.get(2).getMapping().mapString(def));
    row.set(attributeList.get(3), attributeList.get(3).getMapping().mapString(tag));

    return row;
  }


  public void doWork() throws OperatorException {

    ExampleSet exampleSet = input.getData(ExampleSet.class);

    Attribute textAttribute = null;
    Example tmpex = exampleSet.getExample(0);
    String attribute = getParameterAsString(PARAMETER_ATTRIBUTE);


    // An empty attribute parameter selects the last string-typed attribute of the first example;
    // otherwise the attribute with that name is used.
    if (attribute.equals("")) {
      Attributes tmpattr = tmpex.getAttributes();
      for (Attribute att : tmpattr) {
        if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(att.getValueType(), Ontology.STRING)) {
          textAttribute = att;
        }
      }
    } else {
      textAttribute = tmpex.getAttributes().get(attribute);
    }


    HashMap<String, Integer> map = new HashMap<String, Integer>();
    HashMap<String, Double> map2 = null;


    Attribute count = null;
    List<Attribute> attributeList = new ArrayList<Attribute>();

    for (int i = 0; i < exampleSet.size(); i++) {
      Example ex = exampleSet.getExample(i);
      String text = ex.getValueAsString(textAttribute);

      // Keys are lowercased so thesaurus terms match regardless of case; a word that repeats,
      // ignoring case, keeps the index of its last occurrence, so every lookup of it points to
      // that column.
      map.put(text.toLowerCase(), i);
      // Column i is named after word i, which makes row i and column i refer to the same word.
      attributeList.add(AttributeFactory.createAttribute(text, Ontology.NUMERICAL));

    }

    // create a newExampleTable containing the attribute
    MemoryExampleTable table = new MemoryExampleTable(attributeList);

    DataRowFactory factory = new DataRowFactory(14, '.');

    WordNetDatabase database = WordNetDatabase.getFileInstance();

    for (int i = 0; i < exampleSet.size(); i++) {

      Example ex = exampleSet.getExample(i);
      String text = ex.getValueAsString(textAttribute);

      TDoubleArrayList overlaps = new TDoubleArrayList();

      TIntArrayList rel = new TIntArrayList();

      String[] res = new String[] {};

      try {
        // Each word costs one HTTP request, and any I/O or JSON parse failure aborts the whole
        // operator.
        res = getSemems(text);
      } catch (IOException e1) {
        throw new OperatorException(e1.getMessage(), e1);
      }

      // The word's own column is set, which puts 1.0 on the diagonal.
      rel.add(map.get(text.toLowerCase()));

      for (String r : res) {
        // Related terms that are not among the input words are dropped; a term equal to the word
        // itself only sets the diagonal again.
        if (map.containsKey(r.toLowerCase())) {
          rel.add(map.get(r.toLowerCase()));
        }
      }

      // The symmetry pass below treats a cell value of 0.0 as no relation.
      DataRow row = factory.create(attributeList.size());

      for (int j = 0; j < rel.size(); j++) {
        row.set(attributeList.get(rel.get(j)), 1.0);
      }

      table.addDataRow(row);
    }

    // make the relation matrix symmetric
    for (int i = 0; i < table.size(); i++) {
      DataRow row = table.getDataRow(i);

      // Using j as a row index works because the table has one row per column. For example, if row
      // 2 has 1.0 in column 5 and row 5 has 0.0 in column 2, row 5 column 2 becomes 1.0.
      for (int j = 0; j < attributeList.size(); j++) {
        if (row.get(attributeList.get(j)) == 0.0) {
          continue;
        }

        if (table.getDataRow(j).get(attributeList.get(i)) == 0.0) {
          table.getDataRow(j).set(attributeList.get(i), 1.0);
        }

      }

    }


    ExampleSet set = new SimpleExampleSet(table);

    output.deliver(set);

  }

  int idx = 0;

  /**
   * Sends the word, URL-encoded as UTF-8, to the thesaurus service and reads the whole JSON reply
   * into one string. The reply must be a top-level array of entries, and each entry must carry
   * hyponyms and hyperonyms arrays of objects with orth string arrays, plus an orth array of its
   * own. The result lists hyperonyms, then hyponyms, then same-entry forms, each deduplicated
   * within its group but not across groups, in set order.
   */
  public String[] getSemems(String word) throws UnsupportedEncodingException, IOException {

    ArrayList<String> results = new ArrayList<>();

    URL url = null;
    try {
      url =
          new URL("http://kaskade.dwds.de/openthesaurus/?q=" + URLEncoder.encode(word, "utf-8") + "&f=json&case=0");
    } catch (MalformedURLException e2) {
      e2.printStackTrace();
    }

    URLConnection connection = null;
    try {
      connection = url.openConnection();
    } catch (IOException e1) {
      e1.printStackTrace();
    }
    BufferedReader in =
        new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));

    StringBuffer buf = new StringBuffer();
    String inputLine;
    while ((inputLine = in.readLine()) != null)
      buf.append(inputLine);

    in.close();
    String jsonText = buf.toString();

    // The raw reply is echoed to standard output for every word queried.
    System.out.println(jsonText);

    JSONParser parser = new JSONParser();
    JSONArray pOb = null;
    try {
      // A JSON syntax error is rethrown as an IOException, which doWork turns into an
      // OperatorException.
      pOb = (JSONArray) parser.parse(jsonText);
    } catch (ParseException e) {
      throw new IOException(e);
    }

    HashSet<String> hyponyms = new HashSet<>();
    HashSet<String> hyperonyms = new HashSet<>();

    HashSet<String> sames = new HashSet<>();

    for (int i = 0; i < pOb.size(); i++) {

      JSONObject ob = (JSONObject) pOb.get(i);
      // Every entry must contain all three arrays, since each one's size is read without a null
      // check.
      JSONArray hypo = (JSONArray) ob.get("hyponyms");
      for (int j = 0; j < hypo.size(); j++) {
        JSONObject hyOb = (JSONObject) hypo.get(j);
        JSONArray orth = (JSONArray) hyOb.get("orth");
        for (int k = 0; k < orth.size(); k++) {
          String oS = (String) orth.get(k);
          hyponyms.add(oS);
        }

      }

      JSONArray hyper = (JSONArray) ob.get("hyperonyms");
      for (int j = 0; j < hyper.size(); j++) {
        JSONObject hyOb = (JSONObject) hyper.get(j);
        JSONArray orth = (JSONArray) hyOb.get("orth");
        for (int k = 0; k < orth.size(); k++) {
          String oS = (String) orth.get(k);
          hyperonyms.add(oS);
        }

      }

      JSONArray same = (JSONArray) ob.get("orth");
      for (int k = 0; k < same.size(); k++) {
        String oS = (String) same.get(k);
        sames.add(oS);
      }


    }



    results.addAll(hyperonyms);

    results.addAll(hyponyms);

    results.addAll(sames);

    return results.toArray(new String[0]);
  }

  @Override
  public List<ParameterType> getParameterTypes() {

    List<ParameterType> types = super.getParameterTypes();

    // doWork compares this value with the empty string, where empty means the last string
    // attribute.
    ParameterType type = new ParameterTypeString(PARAMETER_ATTRIBUTE, "The attribute of the words.");
    type.setExpert(false);
    types.add(type);
    return types;
  }

  public static void main(String[] args) {


  }

}
