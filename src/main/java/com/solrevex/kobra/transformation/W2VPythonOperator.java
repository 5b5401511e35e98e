/*
 * Turns a set of words into numeric feature vectors computed by an external Python script. doWork
 * writes the chosen text attribute of each example, one per line, to texts.csv in the data
 * directory. It then runs the script with that directory as its argument and reads the script's
 * standard output. The output starts with a word count W and a feature count K, followed by W
 * times K numbers, word by word. The result is a new example set with a Word column and K numeric
 * Feature_j columns. Row i pairs example i's text with the script's i-th vector.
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
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeDirectory;
import com.solrevex.parameter.ParameterTypeFile;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.ParameterTypeStringCategory;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.RandomGenerator;

import gnu.trove.list.array.TIntArrayList;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class W2VPythonOperator extends Operator {

  static String SCRIPT_PATH = "script";
  static String PATH_DATA = "data_path";
  static String PARAMETER_TEXT = "word attribute";
  public static final String PARAMETER_ENCODING = "encoding";

  /**
   * The default is ENCODINGS[1]; the chosen name is used to decode the script's standard output.
   */
  public static final String[] ENCODINGS = new String[] { "US-ASCII", "ISO-8859-1", "UTF-8", "UTF-16" };

  private final InputPort input = getInputPorts().createPort("example set words");

  protected final OutputPort output = getOutputPorts().createPort("example set of word features");


  public W2VPythonOperator(OperatorDescription description) {
    super(description);

  }


  public void doWork() throws OperatorException {

    boolean use_random_seed = getParameterAsBoolean("use_local_random_seed");
    int seed = getParameterAsInt("local_random_seed");
    String encode = getParameterAsString(PARAMETER_ENCODING);
    String path_data = getParameterAsString(PATH_DATA);
    boolean bow = true;
    String t_att = "";

    // If the text attribute parameter cannot be read, t_att stays the empty string.
    try {
      t_att = getParameterAsString(PARAMETER_TEXT);
    } catch (Exception ex) {

    }


    TIntArrayList rowIndexes = new TIntArrayList();
    TIntArrayList colIndexes = new TIntArrayList();


    int numWords = 0;

    // The input is optional; without it, no data files are written here before the script runs.
    ExampleSet exampleSet = input.getDataOrNull(ExampleSet.class);

    if (exampleSet != null) {
      Example ex = exampleSet.getExample(0);
      Attributes attr = ex.getAttributes();
      numWords = attr.size();
      String[] words = new String[numWords];
      double[] labels = null;
      if (attr.getLabel() != null) {
        labels = new double[exampleSet.size()];
      }

      int[] doc_lengths = new int[exampleSet.size()];

      BufferedWriter wr = null;
      BufferedWriter wr_labels = null;
      try {
        // Both files go into the directory named by the data path parameter, which is also the
        // script's only argument.
        wr = new BufferedWriter(new FileWriter(path_data + "/texts.csv"));
        wr_labels = new BufferedWriter(new FileWriter(path_data + "/labels.csv"));
      } catch (IOException e1) {
        throw new OperatorException("Cannot write data files to " + path_data, e1);
      }
      ex = exampleSet.getExample(0);
      attr = ex.getAttributes();

      for (Attribute att : attr) {
        if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(att.getValueType(), Ontology.STRING)) {
          bow = false;
        }
      }

      for (int i = 0; i < exampleSet.size(); i++) {

        String next = "";

        ex = exampleSet.getExample(i);
        attr = ex.getAttributes();

        // Regular attributes are looked up first, then special ones with the same name; the value
        // is written with a trailing space.
        if (attr.get(t_att) != null) {
          next += ex.getNominalValue(attr.get(t_att)) + " ";
        } else if (attr.getSpecial(t_att) != null) {
          next += ex.getNominalValue(attr.getSpecial(t_att)) + " ";
        }

        try {
          // Embedded newlines become spaces, so each example takes exactly one line and line i
          // matches example i.
          wr.write(next.replaceAll("\n", " ") + "\n");
        } catch (IOException e) {
          // A failed write is only printed, so the file can then hold fewer lines than there are
          // examples.
          e.printStackTrace();
        }
      }

      try {
        wr.close();
        wr_labels.close();
      } catch (IOException e1) {
        e1.printStackTrace();
      }

    }



    String pythonScriptPath = getParameter(SCRIPT_PATH);

    // ProcessBuilder resolves the interpreter named python on the PATH and passes the script path
    // and the data directory as its two arguments.
    String[] cmd = new String[3];

    cmd[0] = "python";
    cmd[1] = pythonScriptPath;
    cmd[2] = path_data;

    for (int i = 0; i < cmd.length; i++) {
      System.out.print(cmd[i] + " ");
    }
    System.out.println();


    Process pr = null;
    try {
      // The script's error stream is inherited, so its messages appear in this process's error
      // output; its standard output is read below as the result.
      pr = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
    } catch (IOException e1) {
      throw new OperatorException("Cannot start python script " + pythonScriptPath, e1);
    }


    double[][] probs = null;


    int numDocs = 0;

    BufferedReader reader = null;

    int numF = 0;

    try {
      reader = new BufferedReader(new InputStreamReader(pr.getInputStream(), encode));

      // script output: number of words, number of features, then the values word by word
      int W = Integer.parseInt(reader.readLine());
      int K = Integer.parseInt(reader.readLine());
      numF = K;
      // probs is stored feature-first, so probs[j][i] is feature j of word i. For example, with
      // W=2 and K=3, the six value lines fill probs[0][0], probs[1][0], probs[2][0], probs[0][1],
      // probs[1][1] and probs[2][1].
      probs = new double[K][W];

      for (int i = 0; i < W; i++) {
        for (int j = 0; j < K; j++) {
          probs[j][i] = Double.parseDouble(reader.readLine());
        }
      }

    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (NumberFormatException e) {
      // A non-numeric header or value, or a header line missing because output ended early
      // (parseInt of null throws NumberFormatException), aborts the operator.
      throw new OperatorException("Unexpected output from the Python script: " + e.getMessage(), e);
    } catch (IOException e) {
      e.printStackTrace();
    }

    List<Attribute> attributeList = new ArrayList<Attribute>();

    // Column 0 holds the word; column 1+j holds feature j, taken from probs[j].
    Attribute wordAtt = AttributeFactory.createAttribute("Word", Ontology.STRING);
    attributeList.add(wordAtt);


    // numF stays 0 if reading the script output failed with an I/O error, leaving only the Word
    // column.
    for (int i = 0; i < numF; i++) {
      attributeList.add(AttributeFactory.createAttribute("Feature_" + i, Ontology.NUMERICAL));
    }

    // create a newExampleTable containing the attribute
    MemoryExampleTable table = new MemoryExampleTable(attributeList);

    DataRowFactory factory = new DataRowFactory(DataRowFactory.TYPE_DOUBLE_ARRAY, '.');
    // Row i reads column i of probs, so the script must report at least as many words as there are
    // examples, in example order.
    for (int i = 0; i < exampleSet.size(); i++) {

      String next = "";

      Example ex = exampleSet.getExample(i);
      Attributes attr = ex.getAttributes();

      if (attr.get(t_att) != null) {
        next += ex.getNominalValue(attr.get(t_att)) + " ";
      } else if (attr.getSpecial(t_att) != null) {
        next += ex.getNominalValue(attr.getSpecial(t_att)) + " ";
      }

      DataRow row = factory.create(table.getNumberOfAttributes());
      table.addDataRow(row);
      // The text is read the same way it was written to texts.csv, then trimmed of its trailing
      // space.
      row.set(attributeList.get(0), attributeList.get(0).getMapping().mapString(next.trim()));

      for (int j = 0; j < numF; j++) {
        row.set(attributeList.get(1 + j), probs[j][i]);
      }

    }


    ExampleSet set = new SimpleExampleSet(table);

    output.deliver(set);
  }

  @Override
  public List<ParameterType> getParameterTypes() {

    // The list starts empty, so only the parameters added here are offered, plus the random
    // generator parameters appended at the end.
    List<ParameterType> types = new ArrayList<ParameterType>();


    ParameterType m = new ParameterTypeString(PARAMETER_TEXT,
        "Attribute name for word attribute", "text_attr");
    types.add(m);


    types.add(new ParameterTypeDirectory(PATH_DATA, "Path for data files.",
        "/home/user/work/Datasets/ResultData/TM"));

    types.add(new ParameterTypeFile(SCRIPT_PATH, "Python scrips", ".py",
        "/home/user/work/python/buildCorpusAndOnlineLDA.py"));

    types.add(new ParameterTypeStringCategory(PARAMETER_ENCODING, "The encoding of the texts.",
        ENCODINGS, ENCODINGS[1]));

    types.addAll(RandomGenerator.getRandomGeneratorParameters(this));

    return types;
  }

  public static void main(String[] args) {

  }

}
