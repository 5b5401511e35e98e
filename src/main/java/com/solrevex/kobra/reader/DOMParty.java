/*
 * Parses one fixed XML file with external entities and DTD loading turned off, then walks it with
 * three XPath expressions: sentence elements under the root, token elements under each sentence,
 * and annotation elements under each token. For every token it prints the text and the tag and
 * lemma attributes, tab-separated, and appends the trimmed text to a running string that is
 * printed once at the end. A failed parse is only printed, leaving root null for the XPath step.
 */
package com.solrevex.kobra.reader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.jaxen.JaxenException;
import org.jaxen.SimpleNamespaceContext;
import org.jaxen.XPath;
import org.jaxen.dom4j.Dom4jXPath;

public class DOMParty {
 

 public void read() {
  
        Element root = null;
        try {
            SAXReader reader = new SAXReader();
            // These three features stop the parser from resolving external entities or fetching an
            // external DTD.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document document = reader.read(
                    new BufferedInputStream(
                         new FileInputStream(new File("/home/user/Downloads/dta-ner-examples.2012-11-21/xml_spliced/werner_gebirgsarten_1787.TEI-P5.cleaner.xml"))), 
                    "UTF8");
            root = document.getRootElement();
        } catch (Exception e) {
            e.printStackTrace();
        }

        StringBuilder sb = new StringBuilder();
        
        try {
            SimpleNamespaceContext nsContext = new SimpleNamespaceContext();
            //just used to name the default namespace
            nsContext.addNamespace("", ""); 
            //define xpath
            String sentenceXPath = "";
            String tokenXPath ="";
            String mootXPath = "";

                //set up xpaths
                XPath sentenceXP = new Dom4jXPath(sentenceXPath);
                XPath tokenXP = new Dom4jXPath(tokenXPath);
                XPath mootXP = new Dom4jXPath(mootXPath);


                //set up name spaces
                sentenceXP.setNamespaceContext(nsContext);
                tokenXP.setNamespaceContext(nsContext);
                mootXP.setNamespaceContext(nsContext);


                //
                //Use xpath to search within selected nodes
                //

                for (Object sentenceElement : sentenceXP.selectNodes(root)) {
                    // Only Element results are used; attribute or text nodes an expression might
                    // select are skipped.
                    if (sentenceElement instanceof Element) {
                        
                        sb.length();
                        
                        String sentenceID = ((Element) sentenceElement).attributeValue("");
                        System.out.print(sentenceID);
                        
                        // Reset to "$" per sentence and overwritten by each annotation element's
                        // tag; a token without one keeps the tag of the previous token in the
                        // sentence, or "$" for the first token.
                        String posString = "$";
                        
                        
                        for (Object tokenElement : tokenXP.selectNodes(sentenceElement)) {
                            if (tokenElement instanceof Element) {
                                Element node = (Element) tokenElement;
                                
                                sb.length();
                                // Token text is trimmed for the running string but printed
                                // untrimmed.
                                sb.append((node.getText()).trim());
                                System.out.print("\t" + node.getText());
                                 for (Object mootElement : mootXP.selectNodes(tokenElement)) {
                                    if (mootElement instanceof Element) {
                                        Element mootNode = (Element) mootElement;
                                         // With several annotation elements under one token, the
                                         // last one's tag decides the spacing below.
                                         posString = mootNode.attributeValue("tag");
                                        String lemmaString = mootNode.attributeValue("lemma");
                                        System.out.print("\t" + posString + "\t" + lemmaString +"\n");
                                    } 
                                 } 
                                
                                 // Tags starting with "$" attach the token to the previous word by
                                 // deleting the second-to-last character; e.g. "Haus " plus "."
                                 // gives "Haus ." and the space is removed, leaving "Haus.", which
                                 // is the separating space only when the token is one character
                                 // long.
                                 if(posString.startsWith("$")){
                                     sb.delete(sb.length() - 2, sb.length() - 1);
                                 }
                                 
                                 
                                        // Every token, punctuation included, is followed by one
                                        // space.
                                        sb.append(" ");
                                  } 
                                
                             
                        }
                            
                    }
                }
                System.out.println(sb.toString());
            
        } catch (JaxenException e) {
            e.printStackTrace();
        }

 }
 
 public static void main(String[] args) throws Exception {
        DOMParty party = new DOMParty();
        party.read();
    }

}
