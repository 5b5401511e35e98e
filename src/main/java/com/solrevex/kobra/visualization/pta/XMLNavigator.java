/*
 * Opens an XML file of sentence parses with DOM, without loading external entities or an external
 * DTD, and builds a Swing window for browsing it. The constructor picks the layout from the root
 * element. A "sentences" root becomes a single-selection list of sentences with a live parse
 * count. A "trees" root is read as the parses of one sentence, with a fixed count label. Both
 * paths turn an element into SentenceParses through getSentenceParses, and the three buttons in
 * either layout only print a message to standard output.
 */
package com.solrevex.kobra.visualization.pta;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * No side effects, just for navigating an XML file.
 */
public class XMLNavigator extends JFrame {
    /**
     * Unchecked, so the constructor's throws clause does not list it; it is raised for an unknown
     * root element and for any non-text child of "sentences" that is not a "sentence" element.
     */
    public class FormatNotSupportedException extends RuntimeException {
        public FormatNotSupportedException() {
        }
        public FormatNotSupportedException(String message) {
            super(message);
        }
    }

    /**
     * Set by the builders; the sentence-list listeners read sentenceList and write
     * howManyParsesLabel at event time, so both must be assigned before the first selection event
     * fires.
     */
    JList sentenceList;
    JLabel howManyParsesLabel;
    JButton showAllButton, lasButton, ptsButton;

    /**
     * Opens a fixed relative path, so the file is looked up from the working directory, and
     * closing the window exits the JVM.
     */
    public static void main(String[] args) throws Exception {
	String xmlFile = "ICICLE/bc-parses.xml";
	XMLNavigator nav = new XMLNavigator(xmlFile);
	
	nav.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
	nav.pack();
	nav.setVisible(true);
    }

    /**
     * Parser and I/O failures propagate as checked exceptions; a root other than "sentences" or
     * "trees" raises FormatNotSupportedException only after the whole file has been parsed.
     */
    public XMLNavigator(String file) throws ParserConfigurationException, SAXException, IOException {
	super("File navigator: " + file);
	// Obtain the document element.
	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	// Do not resolve external entities or DTDs.
	factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	DocumentBuilder builder = factory.newDocumentBuilder();
	Element root = builder.parse(file).getDocumentElement();
	if(root.getNodeName().equals("sentences")) {
	    buildSentenceInterface(root);
	} else if(root.getNodeName().equals("trees")) {
	    buildParseTreeInterface(root);
	} else {
	    throw new FormatNotSupportedException();
	}
    }

    /**
     * Lists one SentenceParses per "sentence" child and shows the parse count of whichever entry
     * is selected.
     */
    private void buildSentenceInterface(Element rootElement) {
	Vector<SentenceParses> sentences = loadSentences(rootElement);
	
	sentenceList = new JList(sentences);
	sentenceList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	// The label is created after this listener is registered but before the first selection, so
	// the listener finds it non-null only as long as that order is kept.
	sentenceList.addListSelectionListener(new ListSelectionListener() {
	    public void valueChanged(ListSelectionEvent e) {
		SentenceParses parses = (SentenceParses) sentenceList.getSelectedValue();
		howManyParsesLabel.setText(String.valueOf(parses.parses.size()));
	    }
	});
	howManyParsesLabel = new JLabel();
	// Preselecting the first row fires the listener once, so the count is filled in before the
	// window is shown; with two parses in the first sentence the label reads "2".
	sentenceList.setSelectionInterval(0, 0);
	setLayout(new BorderLayout());
	add(new JScrollPane(sentenceList), BorderLayout.CENTER);
	JPanel buttonPanel = new JPanel();
	buttonPanel.add(new JLabel("Parses: "));
	buttonPanel.add(howManyParsesLabel);
	showAllButton = new JButton("Show All");
	showAllButton.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		SentenceParses parses = (SentenceParses) sentenceList.getSelectedValue();
		//TODO make a window and show them.
		System.out.println("Showing all of them");
	    }
	});
	buttonPanel.add(showAllButton);
	lasButton = new JButton("Lexical Ambiguity Selector");
	lasButton.setToolTipText("Load parse trees into the lexical ambiguity selector. This helps navigate a little.");
	lasButton.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		SentenceParses parses = (SentenceParses) sentenceList.getSelectedValue();
		//TODO make a popup and show them.
		System.out.println("Putting them into the lexical ambiguity selector");
	    }
	});
	buttonPanel.add(lasButton);
	ptsButton = new JButton("Find one tree");
	ptsButton.setToolTipText("Select a single tree by number");
	ptsButton.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		SentenceParses parses = (SentenceParses) sentenceList.getSelectedValue();
		//TODO make a window and show them.
		System.out.println("Putting them into the parse tree selector");
	    }
	});
	buttonPanel.add(ptsButton);
	add(buttonPanel, BorderLayout.SOUTH);
    }
    
    /**
     * Whitespace text nodes between elements are skipped; every other child must be a "sentence"
     * element or the whole load fails, so even a comment node aborts it with the exception.
     */
    private Vector<SentenceParses> loadSentences(Element rootElement) {
	Vector<SentenceParses> sentences = new Vector<SentenceParses>();
	NodeList nodes = rootElement.getChildNodes();
	for(int i = 0; i < nodes.getLength(); i++) {
	    Node currentNode = nodes.item(i);
	    if(currentNode.getNodeName().equals("#text"))
		continue; //Formatting.
	    if(!currentNode.getNodeName().equals("sentence"))
		throw new FormatNotSupportedException("Unsupported node name, should be 'sentence': " + currentNode.getNodeName());
	    Element currentElement = (Element) currentNode;
	    sentences.add(getSentenceParses(currentElement));
	}
	return sentences;
    }

    /**
     * Concatenates the values of all descendant text nodes depth-first with no separator, e.g.
     * <np><w>big</w><w>dog</w></np> yields "bigdog"; other nodes contribute only through their
     * children.
     */
    private String getUnderlyingString(Node node) {
	if(node.getNodeName().equals("#text")) {
	    return node.getNodeValue();
	}
	StringBuffer underlyingString = new StringBuffer();
	NodeList childNodes = node.getChildNodes();
	for(int i = 0; i < childNodes.getLength(); i++) {
	    underlyingString.append(getUnderlyingString(childNodes.item(i)));
	}
	return underlyingString.toString();
    }

    /**
     * Treats the whole "trees" root as one sentence, each non-text child being one parse; the
     * count is fixed at build time since there is no list to select from.
     */
    private void buildParseTreeInterface(Element rootElement) {
	SentenceParses parses = getSentenceParses(rootElement);
	setLayout(new BorderLayout());
	JPanel labelPanel = new JPanel();
	JLabel howManyParses = new JLabel("There are " + parses.parses.size()
		+ " parses");
	labelPanel.add(howManyParses);
	add(labelPanel, BorderLayout.NORTH);
	JPanel buttonPanel = new JPanel();
	showAllButton = new JButton("Show All");
	showAllButton.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		System.out.println("Showing all of them");
	    }
	});
	buttonPanel.add(showAllButton);
	lasButton = new JButton("Lexical Ambiguity Selector");
	lasButton.setToolTipText("Load parse trees into the lexical ambiguity selector. This helps navigate a little.");
	lasButton.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		System.out.println("Putting them into the lexical ambiguity selector");
	    }
	});
	buttonPanel.add(lasButton);
	ptsButton = new JButton("Find one tree");
	ptsButton.setToolTipText("Select a single tree by number");
	ptsButton.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		System.out.println("Putting them into the parse tree selector");
	    }
	});
	buttonPanel.add(ptsButton);
	add(buttonPanel, BorderLayout.SOUTH);
    }

    /**
     * DOM returns an empty string for a missing "string" attribute, which triggers the fallback
     * below; every child except text nodes counts as a parse, in document order.
     */
    private SentenceParses getSentenceParses(Element element) {
	SentenceParses parses = new SentenceParses();
	Element currentElement = (Element) element;
	parses.sentence = currentElement.getAttribute("string");
	parses.parses = new ArrayList<Node>();
	NodeList parseNodes = currentElement.getChildNodes();
	for (int j = 0; j < parseNodes.getLength(); j++) {
	    Node currentParseNode = parseNodes.item(j);
	    if (currentParseNode.getNodeName().equals("#text"))
		continue; // Formatting.
	    parses.parses.add(currentParseNode);
	}
	// Without a "string" attribute the first parse's text stands in for the sentence; with no
	// parses at all the sentence stays empty.
	if(parses.sentence==null || parses.sentence.equals("")) {
	    if(parses.parses.size()>0)
		parses.sentence = getUnderlyingString(parses.parses.get(0));
	}
	return parses;
    }
}
