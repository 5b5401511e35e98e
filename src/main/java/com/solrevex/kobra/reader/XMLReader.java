/*
 * Streams an XML file with StAX and returns text windows around regular-expression matches, one
 * per getNext call. initQuery opens the file and compiles the jregex pattern; getNext then moves
 * through the stream, taking reference text as the current source and collecting the text of each
 * context element while turning its timestamp into a year-month date. The first match in a context
 * is returned at once, and further matches are queued in four parallel lists served by later calls
 * before scanning resumes. read is a separate standalone pass that copies element text from fixed
 * files into a text file.
 */
package com.solrevex.kobra.reader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import jregex.Matcher;
import jregex.Pattern;

public class XMLReader implements ReadLanguageResource{
  
  
  
  
  public static String SENTENCE_START ="";
  public static String POSTING_START = "";
  public String CONTEXT_START = "";
  
  
  /**
   * Width of the window cut around each match; the window is centered on the match start, not its
   * middle.
   */
  public int maxNumCharacters = 500;
  /**
   * getNext returns null on every call after the first max_size calls, whether those returned
   * fresh or queued results.
   */
  public int max_size = Integer.MAX_VALUE;
 
  Pattern pattern;
  
  XMLStreamReader streamReader;
  
  File f = null;
  
  String encoding = "utf-8";
  
  public XMLReader(File f){
    this.f = f;
  }
  
  public XMLReader(File f, String context){
    this.f = f;
    this.CONTEXT_START = context;
  }
  
  public XMLReader(File f, String context, int cs){
    this.f = f;
    this.CONTEXT_START = context;
    this.maxNumCharacters = cs;
  }
  
  public XMLReader(File f, String context, int cs, int max_size){
    this.f = f;
    this.CONTEXT_START = context;
    this.maxNumCharacters = cs;
    this.max_size = max_size;
  }
  
  public XMLReader(File f, String context, int cs, int max_size, String code){
    this.f = f;
    this.CONTEXT_START = context;
    this.maxNumCharacters = cs;
    this.max_size = max_size;
    this.encoding = code;
  }
  
  
  public void read() throws FileNotFoundException, XMLStreamException, CharacterCodingException, UnsupportedEncodingException{

    
    System.setProperty("-DentityExpansionLimit", "0");
    
    XMLInputFactory factory = XMLInputFactory.newInstance();
    factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
    XMLStreamReader streamReader = factory.createXMLStreamReader(new FileReader("/home/user/work/Datasets/Data/Kobra/WikiIDS/xces-dewiki-20111029-discussions-f-no-v2012-02-24.xml"));
   
  // This second reader replaces the first, so only this file is read, decoded as ISO-8859-1.
  streamReader = factory.createXMLStreamReader(new FileInputStream("/home/share02/datensaetze/Kobra/WikiIDS/wpd13.i5.xml"), "ISO-8859-1");

  System.out.println(streamReader.getCharacterEncodingScheme());
        
 
    

   FileOutputStream out = null; // declare a file output object
   PrintStream p = null; // declare a print stream object
   
   out = new FileOutputStream("/home/share02/datensaetze/Kobra/WikiIDS/wpd13.i5.txt");
   p = new PrintStream( out, true, "UTF-8" );
   
 
    // From here on all System.out output in the process, the final count line included, goes to
    // the output file in UTF-8 with auto-flush.
    System.setOut(p);
      
      
      
    java.util.regex.Pattern pattern = java.util.regex.Pattern.compile("."); 
    Pattern p2 = new Pattern("");
    
      int postings = 0; 

      
      Charset cs  = Charset.forName("utf8");
      
      cs.newDecoder();
      
      
    long start = System.currentTimeMillis();  
    

    // Stop threshold: done is set once more than a million text events have been counted.
    int max = (int) (1e6);
    
    boolean done = false;
    
           while(streamReader.hasNext() && !done) {
      
        streamReader.next();
        
      
        if(streamReader.getEventType() == XMLStreamReader.START_ELEMENT && streamReader.getLocalName().equals("") && streamReader.getAttributeCount() == 1){
      
          boolean wrote = false;
    
          // All text events up to the matching end element are read, including those of nested
          // elements.
          while(!(streamReader.getEventType() == XMLStreamReader.END_ELEMENT && streamReader.getLocalName().equals(""))){
            streamReader.next();
            if(streamReader.hasText()){
               String s1 = streamReader.getText();
              
              // Text that is blank or a single character after trimming is not written, but still
              // counts as an event below.
              if(s1.trim().length() > 1){
                s1 = s1.replaceAll("","");
                s1 = s1.replaceAll("","");
                s1 = s1.replaceAll("","");
                
               System.out.print(s1);
               wrote = true;
              }
              
                int count = 0;
                
                pattern.matcher(s1);
                
                postings++;
                // done only stops the outer loop, so the current element is still read to its end.
                if(postings > max){
                    done = true;
                }
            }
          }
          
          if(wrote)
            System.out.println();
        
        }
    }

      
    System.out.println(postings + " " + (System.currentTimeMillis() - start));
  }
  

  public static void main(String[] args) {
    
    // read ignores the file, so a null one is passed here.
    XMLReader r = new XMLReader(null);
    try {
      r.read();
      
          String s = "\"Nonsens! Dann mÃ¼ssten ein paar Leute aus meinem Bekanntenkreis schon lange, lange tot sein\" und solche Propagandaaktionen vermitteln mir nur, dass Drogen sofort tÃ¶dlich sind, was dem Anschein nach aber nicht zutrifft. Und Dirk Nowitzki (Wie auch immer es richtig geschrieben wird) macht Werbung gegen kiffen, obwohl er wahrscheinlich viel hÃ¶her springen kÃ¶nnte wenn er \"High\" ist. Zumindest vermittelt mir das der derzeitige Musiktrend (hohoho, ich lach mich weg). Dann wohl doch besser AufklÃ¤rung";
      
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void setQuery(String q) {
    
  }

  @Override
  public String getQuery() {
    return null;
  }

  
  
  
  /**
   * Opens f with the configured encoding and compiles q; a failure to open is only printed,
   * leaving streamReader as it was. The call count and queued matches are not cleared here.
   */
  @Override
  public void initQuery(String q) {
    XMLInputFactory factory = XMLInputFactory.newInstance();
    factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
    
    
    try {
      System.setProperty("-DentityExpansionLimit", "0");
      streamReader = factory.createXMLStreamReader(new FileInputStream(f),encoding);  
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (XMLStreamException e) {
      e.printStackTrace();
    }
    
    pattern = new Pattern(q);
        
  }

  @Override
  public void initQuery() {
    
  }
  

  @Override
  public boolean hasNext() {
    return false;
  }

  String nextElement = null;
  
  /**
   * Fetches and discards one result, so mixing next and getNext skips results.
   */
  @Override
  public boolean next() {

    return getNext() != null;
  }
  
  /**
   * Parallel queues: entry i of each of the four lists belongs to one queued match, as they are
   * always filled and emptied together.
   */
  List<StringBuffer> rest = new ArrayList<StringBuffer>();
  
  List<String> restMatches = new ArrayList<String>();
  List<Integer> restMatchesStarts = new ArrayList<Integer>();
  List<Integer> restMatchesEnds = new ArrayList<Integer>();
  
  public String source = "";
  public String currentMatch = "";
  public int currentMatchStart = -1;
  public int currentMatchEnd = -1;
  
  
  
  int current_iteration = 0;
  public String currentDate = "";
  
  @Override
  public String getNext() {
    
    
    
    // Counted before anything else, so calls served from the queue count against max_size too.
    current_iteration++;
    
    if(current_iteration > max_size)
      return null;
    
    String res = null;
    StringBuffer s;
    
    try{
      
      // Queued matches go out first in arrival order; source and currentDate are not touched, so
      // they still describe the context the match came from.
      if(rest.size() > 0){
        currentMatch = restMatches.remove(0).toString();
        currentMatchStart = restMatchesStarts.remove(0);
        currentMatchEnd  = restMatchesEnds.remove(0);
        return rest.remove(0).toString();
      }
      
      boolean foundNext = false;
      
      while(streamReader.hasNext() && !foundNext){        
        streamReader.next();
        
        // Reference text, with tabs and newlines turned into spaces and double quotes dropped,
        // becomes the source for every following context until the next reference element.
        if(streamReader.getEventType() == XMLStreamReader.START_ELEMENT && streamReader.getLocalName().equals("reference")){   
          source = "";
          while(!(streamReader.getEventType() == XMLStreamReader.END_ELEMENT && streamReader.getLocalName().equals("reference")) ){ 
            streamReader.next();
            if(streamReader.hasText()){
              source += streamReader.getText();
            }
          }
          source = source.replaceAll("\t", " ");
          source = source.replaceAll("\n", " ");
          source = source.replaceAll("\"", "");
        }
         
        if(streamReader.getEventType() == XMLStreamReader.START_ELEMENT && streamReader.getLocalName().equals(CONTEXT_START)){         
          s = new StringBuffer();
          int numMatches = 0;
          
          // Each pass first looks at the current event, so the first pass sees the context start
          // element itself, then advances one event and appends any text.
          while(streamReader.hasNext()){       
            
            
//            Search for the Date  ---------------------------------------------------------------
            
            if(streamReader.getEventType() == XMLStreamReader.START_ELEMENT && streamReader.getLocalName().equals("timestamp")){
              currentDate = "";
              // The timestamp's text event is taken here; the advance below then moves past it, so
              // the timestamp text never enters s.
              streamReader.next();
              if(streamReader.hasText()){
                currentDate = streamReader.getText();
                
                
                
                String dt = "";
                
                int count = 0;
                // Looks for the first run of four digits; any non-digit restarts the run, so
                // "20111029" gives year 2011 and "12 Mar" never reaches four. Without such a run
                // currentDate keeps the raw text.
                for(int i=0;i<currentDate.length();i++){
                  if(currentDate.substring(i, i+1).matches("[0-9]")){
                    count ++;
                    dt += currentDate.substring(i, i+1);
                  } else {
                    count = 0;
                    dt = "";
                  }
                  // At four digits the year gets a two-digit month suffix from the month checks
                  // below, with "-01" when none applies, and the scan ends.
                  if(count == 4){
                    count = 0;
                    
                    String dtLower = currentDate.toLowerCase();
                    
                    if(dtLower.contains("")){
                      currentDate = dt + "-01";
                      break;
                    }
                    if(dtLower.contains("")){
                      currentDate = dt + "-02";
                      break;
                    }
                    if(dtLower.contains("")){
                      currentDate = dt + "-03";
                      break;
                    }
                    if(dtLower.contains("")){
                      currentDate = dt + "-04";
                      break;
                    }
                    if(dtLower.contains("may")){
                      currentDate = dt + "-05";
                      break;
                    }
                    if(dtLower.contains("")){
                      currentDate = dt + "-06";
                      break;
                    }
                    if(dtLower.contains("")){
                      currentDate = dt + "-07";
                      break;
                    }
                    if(dtLower.contains("")){
                      currentDate = dt + "-08";
                      break;
                    }
                    if(dtLower.contains("")){
                      currentDate = dt + "-09";
                      break;
                    }
                    if(dtLower.contains("")){
                      currentDate = dt + "-10";
                      break;
                    }
                    if(dtLower.contains("")){
                      currentDate = dt + "-11";
                      break;
                    }
                    if(dtLower.contains("dec")){
                      currentDate = dt + "-12";
                      break;
                    }
                    
                    currentDate = dt + "-01";
                    break;
                    
                  }
                }
                
              }
            } 
            
            
            // Stops on the context end element before advancing, so the outer loop's next call
            // steps past it; if the document ends first, the text so far is still searched.
            if(streamReader.getEventType() == XMLStreamReader.END_ELEMENT && streamReader.getLocalName().equals(CONTEXT_START))
              break;
            
            
            
            
            
            streamReader.next();
            if(streamReader.hasText()){
              
              String tmp = streamReader.getText();
              
              tmp = tmp.replaceAll("\t", " ");
              tmp = tmp.replaceAll("\n", " ");
              tmp = tmp.replaceAll("\"", "");
                
              
              
              // Text of all nested elements is joined with no separator, after the same cleanup as
              // the source text.
              s.append(tmp);
            }
          }

          
          
          
          
          
          Matcher matcher = pattern.matcher(s.toString());
            
          while(matcher.find()){
            numMatches++;

            int pos = matcher.start();
            int endPos = matcher.end();

            String tmpRes = "";

            int length = s.length();

            // E.g. maxNumCharacters 500 and a match at 120 in a 1000-character text give start
            // -130 and end 370, which the checks below shift to 0 and 500.
            int start = pos - maxNumCharacters/2;
            int end = pos + maxNumCharacters/2;

            // A context shorter than the window is returned whole.
            if(length < maxNumCharacters){     
              tmpRes = s.toString();
              start = 0;
              end = length - 1;
            
            } else {
              if(start < 0){
                end += - start;

                if(end > length-1 ){
                  end = length - 1;
                }

                start = 0;
              }
              
              // Past the end the window is shifted left; e.g. a match at 900 of 1000 gives start
              // 650 and end 1150, which become 499 and 999, so the cut is substring(499, 999).
              if(end > length-1){ 
                start -= end - (length-1);

                if(start < 0){
                  start = 0;
                }

                end = length-1;
              }

              // When the boundary test holds on the character before start, start moves to the
              // next space at or after it, but only if that space exists and lies no later than
              // the match and end.
              if(start > 0 && s.substring(start-1, start).matches("")){
                
                int start2 = s.indexOf(" ", start);

                if(start2 <= length - 1 && start2 <= end && start2 <= pos && start2 >= 0){
                  start = start2;
                }
              }

              if(end < length-1 && s.substring(end, end+1).matches(""))  {

                // end2 is the last space position within s.substring(start, end), counted from
                // start, and replaces end only when it is at least start and at least pos.
                int end2 = s.substring(start, end).lastIndexOf(" ");

                if(end2 <= length - 1 && end2 >= start && end2 >= pos){
                  end = end2;
                }
              }   
              tmpRes = s.substring(start, end);
            }

            // Offsets are relative to the window start; in the first example a match from 120 to
            // 125 keeps 120 and 125.
            if(numMatches == 1){
              res = tmpRes;
              currentMatchStart = pos - start;
              currentMatchEnd = endPos - start;
              currentMatch = s.substring(pos, endPos);
              
            } else {
              rest.add(new StringBuffer(tmpRes));
              restMatches.add(s.substring(pos, endPos));
              restMatchesStarts.add(pos - start);
              restMatchesEnds.add(endPos - start);
            }

          }

          // A context without matches is skipped and scanning goes on; if the stream runs out, res
          // stays null.
          if(numMatches > 0){
            foundNext = true; 
            break;
          }

        }
      }

    } catch(XMLStreamException e){
      e.printStackTrace();
    }
    
    
    // Null means max_size was reached, no further match exists or reading failed; the last two
    // look alike to callers.
    return res;
           
  }


  @Override
  public String getCurrentSource() {
    return source;
  }


  /**
   * Last normalized timestamp seen; it is not cleared per context, so a context without a
   * timestamp keeps the previous date.
   */
  public String getCurrentDate() {
    return currentDate;
  }
  
}
