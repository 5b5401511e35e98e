/*
 * Turns the text of an incoming Document into an XML document of parsed sentences and passes it on
 * in place of the original tokens. The constructor loads a Stanford lexicalized parser model from
 * a fixed file path, limited to sentences of 200 tokens. On each run, write splits the text into
 * sentences, then parses and stems each one. writeSentence emits one "s" element per sentence,
 * with a "w" element for each token carrying its word, tag and lemma. doWork serialises that DOM
 * to a string and stores it as the Document's single token before delivering it.
 */
package com.solrevex.kobra.writer;

import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.text.Document;
import com.solrevex.operator.text.Token;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.tools.io.Encoding;

import edu.stanford.nlp.ling.CoreLabel;
import edu.stanford.nlp.ling.HasWord;
import edu.stanford.nlp.ling.TaggedWord;
import edu.stanford.nlp.parser.lexparser.LexicalizedParser;
import edu.stanford.nlp.process.DocumentPreprocessor;
import edu.stanford.nlp.trees.Tree;
import edu.stanford.nlp.trees.WordStemmer;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

public class TEIWriter extends Operator {

	/**
	 * The parameter that specifies the name of the file the results should be
	 * written to.
	 */
	private static final String PARAMETER_FILE = "file";

	/** Indicates if an existing file should be overwritten. */
	private static final String PARAMETER_OVERWRITE = "overwrite";

	private InputPort textObjectInput = getInputPorts().createPort("document",
			Document.class);
	private OutputPort textObjectOutput = getOutputPorts().createPort("document");
/**
 * Created once in the constructor and reused for every sentence of every run.
 */
LexicalizedParser lp = null;
	public TEIWriter(OperatorDescription description) {
		super(description);
		// Metadata of the input document passes straight through to the output port.
		getTransformer().addPassThroughRule(textObjectInput, textObjectOutput);
		lp = LexicalizedParser.loadModel("/home/user/Downloads/stanford-parser-full-2014-01-04/edu/stanford/nlp/models/lexparser/germanPCFG.ser.gz", "-maxLength", "200");
	}

	 /**
	  * Appends only an empty "header" element; the sentence and id arguments are not written.
	  */
	 public void writeHeader(String sentence, int id, org.w3c.dom.Document doc, Element root) {
		 Element h = doc.createElement("header");
		 root.appendChild(h);
		 
	 }
	 /**
	  * tokens, tags and lemmas are read at the same index, so tags and lemmas need at least as
	  * many entries as tokens or get throws IndexOutOfBoundsException. Each "w" takes the sentence
	  * id under "id" and the token under "t", plus an "ana" child with word, pos and lemma,
	  * followed by the token's toString as text.
	  */
	 public void writeSentence(List<HasWord> tokens, List<CoreLabel> tags, List<TaggedWord> lemmas, int id, org.w3c.dom.Document doc, Element root) {
		 org.w3c.dom.Element sent = doc.createElement("s");
		 org.w3c.dom.Attr attr = doc.createAttribute("id");
		  attr.setValue(""+id);
		  sent.setAttributeNode(attr);
		for (int i =0; i<tokens.size(); i++){
			
		org.w3c.dom.Element word = doc.createElement("w");
		 org.w3c.dom.Attr attrW = doc.createAttribute("id");
		  attrW.setValue(""+id);
		  word.setAttributeNode(attrW);
		  
		  attrW = doc.createAttribute("t");
		  attrW.setValue(""+ tokens.get(i).word());
		  word.setAttributeNode(attrW);
		  org.w3c.dom.Element moot = doc.createElement("ana");
		  org.w3c.dom.Attr attrM = doc.createAttribute("word");
		  attrM.setValue(""+ tokens.get(i).word());
		  moot.setAttributeNode(attrM);
		  attrM = doc.createAttribute("pos");
		  attrM.setValue(""+tags.get(i).tag());
		  moot.setAttributeNode(attrM);
		  attrM = doc.createAttribute("lemma");
		  attrM.setValue(""+lemmas.get(i).word());
		  moot.setAttributeNode(attrM);
		  word.appendChild(moot);
		  word.appendChild(doc.createTextNode(tokens.get(i).toString()));
		  sent.appendChild(word);
		}
		 // "next" receives the same id as the sentence's own "id" attribute.
		 attr = doc.createAttribute("next");
		  attr.setValue(""+id);
		  sent.setAttributeNode(attr);
		  root.appendChild(sent);
	 }
	/**
	 * Root children end up as header, an empty text element, then one "s" per sentence, since
	 * sentences are appended to the root rather than to textElement. Any failure during DOM setup
	 * or parsing is printed and yields null.
	 */
	public org.w3c.dom.Document write(String text, int id) {
		try {			 
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
		org.w3c.dom.Document doc = docBuilder.newDocument();
		org.w3c.dom.Element rootElement = doc.createElement("ddc_document");
		Attr attrR = doc.createAttribute("id");
		attrR.setValue("1");
		rootElement.setAttributeNode(attrR);
		// write the header
		writeHeader("",1, doc, rootElement);
		// write the text element
		Element textElement = doc.createElement("text");
		doc.appendChild(rootElement);
		rootElement.appendChild(textElement);
		// write the actual content
		// now at token level and tagged
		String s = text;
		
		 Tree parse = null;
		 // Stemming rewrites the parse tree's leaves in place, so the taggedYield taken afterwards
		 // supplies the lemma column.
		 WordStemmer stemmer =new WordStemmer();
		 // DocumentPreprocessor tokenizes the text and yields it one sentence at a time.
		 DocumentPreprocessor dp = new DocumentPreprocessor(new StringReader(s));
		 // Sentence ids restart at 0 on every call.
		 int nextId = 0;
		 for (List<HasWord> sentence : dp) {
			 parse = lp.parse(sentence);
			 stemmer.visitTree(parse);
			 writeSentence(sentence, parse.taggedLabeledYield(),parse.taggedYield(),nextId++, doc, rootElement);
		 }
		
		return doc;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Counts runs of this operator instance; each doWork passes the current value to write and
	 * then increments it.
	 */
	int id = 1;
	@Override
	public void doWork() throws OperatorException {
		Document text = (Document) textObjectInput.getData(Document.class);
		try {
			 // write the content into xml file
			  TransformerFactory transformerFactory = TransformerFactory.newInstance();
			  Transformer transformer;
				transformer = transformerFactory.newTransformer();
			
			  DOMSource source = new DOMSource(write(text.getText(), id++));
			  StringWriter sWriter = new StringWriter();
			  StreamResult result = new StreamResult(sWriter);
			  // The default Transformer copies the DOM unchanged into the StringWriter.
			  transformer.transform(source, result);
			
			  // The whole XML string becomes one token with weight 1.0, replacing every existing
			  // token of the document.
			  Token tok  = new Token(sWriter.getBuffer().toString(),1.0f);
			  text.getTokenSequence().clear();
			  text.getTokenSequence().add(tok);
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		}
		  textObjectOutput.deliver(text);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> parameters = super.getParameterTypes();
		ParameterTypeBoolean overwriteParam = new ParameterTypeBoolean(
				PARAMETER_OVERWRITE,
				"Specifies if an existing file with given name should be overwritten.",
				true);
		parameters.add(overwriteParam);
		parameters.addAll(Encoding.getParameterTypes(this));
		return parameters;
	}
}
