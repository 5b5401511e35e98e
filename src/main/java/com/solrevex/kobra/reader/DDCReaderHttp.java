/*
 * Fetches a hit list from a web service over HTTP, or takes one as a JSON string, parses it into a
 * DDCQueryResponse and hands out its hits one per getNext call. Each getNext call also fills
 * public fields with that hit's metadata, match offsets and token attribute sequences, which
 * callers read after the call. initQuery or setQueryResult must run before getNext, since rsp
 * starts out null; both reset the hit cursor. hasNext and next always return false, so callers
 * loop on getNext until it returns null.
 */
package com.solrevex.kobra.reader;

import de.dwds.ddc.client.DDCHit;
import de.dwds.ddc.client.DDCHitToken;
import de.dwds.ddc.client.DDCQueryResponse;
import de.dwds.ddc.client.DDCUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;

public class DDCReaderHttp implements ReadLanguageResource{
  
  String query = "";
  String encoding = "UTF-8";
  String url_string  = "";
  java.net.URL url = null;
  URLConnection todwds = null;
  
  int max_size = Integer.MAX_VALUE;
  /**
   * Sent to the service as the number placed directly after the query text; nothing in this class
   * cuts windows with it.
   */
  int maxNumCharacters = 100;
  String datasource = "";
  
  String CONTEXT_START = "";
  
  /**
   * Highlight marker put on both sides of each matching token in currentMatch; the text getNext
   * returns never contains it.
   */
  String enc = "";
  
  public DDCReaderHttp(){
    
  }
  
  public DDCReaderHttp(String url, String context, int cs, int max_size, String code, String source, String enc){
    this.url_string = url;
    this.CONTEXT_START = context;
    this.maxNumCharacters = cs;
    this.max_size = max_size;
    this.encoding = code;
    this.datasource = source;
    this.enc = enc;
  }

  @Override
  public void setQuery(String q){
    this.query = q;
  }

  @Override
  public String getQuery() {
    return query;
  }

  @Override
  public void initQuery(String q) {
    this.query = q;
    initQuery();
  }
  
  
  public DDCQueryResponse rsp  = null;
  
  public String source = "";
  
  public String currentYear = "";
  public String currentMatch = "";
  public int currentMatchStart = -1;
  public int currentMatchEnd = -1;
  
  public void setQueryResult(String json){
    try{
      rsp = new DDCQueryResponse(json);
      // Restarts at the first hit; on a JSONException only the trace is printed, and rsp and the
      // cursor keep their old values.
      current_hit = 0;
    } catch (JSONException e){
      e.printStackTrace();
    }
  }
  

  @Override
  public void initQuery() {
    current_hit = 0;
    try {
      // Parts are joined with no separator except before limit and the data source, so url_string
      // and query must carry their own parameter names; e.g. base B, query Q, 100 characters,
      // limit 50 and source S give B+Q+"100&limit=50&S".
      String comp = (url_string + "" + query + "" + maxNumCharacters + "&limit=" + max_size + "&" + datasource);
      
      System.out.println(comp);
      url = new URL(comp);
      todwds = url.openConnection();       // init the connection to the dwds webservice 
      BufferedReader in = new BufferedReader(new InputStreamReader(todwds.getInputStream(), encoding));

      String inputLine;
      StringBuffer buf = new StringBuffer();

      // Lines are joined without line breaks, which JSON does not need between its tokens.
      while ((inputLine = in.readLine()) != null){      
        buf.append(inputLine);
      }
      
      in.close();
      // rsp is replaced only after a full read and parse; if any step throws, the trace is printed
      // and the previous response stays, now walked again from its first hit because current_hit
      // was reset above.
      rsp = new DDCQueryResponse(buf.toString());
      
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
  

  @Override
  public boolean hasNext() {
    return false;
  }
  

  @Override
  public boolean next() {
    return false;
  }
  
  int current_hit = 0;
  
  public String currentSequenceOfTags = "";
  public String currentSequenceOfLemmas = "";
  
  public String currentTextClass = "";
  public String currentAuthor = "";
  public String currentTitle = "";
  public int matchingClause = -1;

  @Override
  public String getNext() {
    // max_size stays the limit of every query; a response may hold fewer hits
    if(current_hit >= max_size || current_hit >= rsp.hits_.length)
      return null;
    
    DDCHit h = rsp.hits_[current_hit];
    
    String basename = DDCUtils.fileBasename(h.meta_.get("file_")); 
   
    currentYear = h.meta_.get("date_");
    currentTextClass = h.meta_.get("textClass");
    currentAuthor = h.meta_.get("author");
    currentTitle = h.meta_.get("bibl");
    
    source = basename + ":" + h.meta_.get("page_") + "";
    current_hit++;
    
    String res = "";
    
    
    // Each left-context token gets a leading space, so res starts with a space; e.g. left tokens a
    // and b give " a b", length 4, which becomes currentMatchStart.
    if(h.left_.length > 0){
      for(String s:h.left_){
        res += " " + s;
      }
    }
    
    currentMatch = "";
    currentMatchStart = res.length();
    
    currentSequenceOfLemmas = "";
    currentSequenceOfTags = "";
    
    boolean firstMatch = false;
    for(DDCHitToken t:h.match_){
      String hl = t.isMatch() ? enc : ""; 
      if(t.isMatch()){
        
        // Takes the first entry of the token's obj as the clause number, 0 if absent; the last
        // matching token wins, and a hit without matches leaves the previous value.
        matchingClause = t.obj.optInt(0, 0);
        
        if(!firstMatch){
          // The start is fixed before the first matching token and its space are appended;
          // continuing the example, a match x gives start 4 and, after " x", end 6.
          currentMatchStart = res.length();
          firstMatch = true;
        }
        currentMatch +=  " " + hl + t.attrs_[0] + hl;
      }
      res += " " + t.attrs_[0];
      if(t.isMatch()){
        currentMatchEnd = res.length();
      }
     
      // Index 4 feeds the lemma sequence and index 3 the tag sequence, each only when the token
      // has that many attributes, so these sequences can be shorter than the token list.
      if(t.attrs_.length>4){
        currentSequenceOfLemmas += " " + t.attrs_[4];
      }
      if(t.attrs_.length>3){
        currentSequenceOfTags += " " + t.attrs_[3];
      }
      
    }
    // The end is the text position after the last match token, without highlight markers.
    if(!firstMatch){
      // With no matching token the span is empty and sits at the end of the left context.
      currentMatchEnd = currentMatchStart;
    }
    if(h.right_.length > 0){
      for(String s:h.right_){
        res += " " + s;
      }
    }
    
    return res;
  }

  @Override
  public String getCurrentSource() {
    return source;
  }
}
