/*
 * Query-driven reader contract: set or start a query, then pull result strings and their sources
 * one by one.
 */
package com.solrevex.kobra.reader;

public interface ReadLanguageResource {
  public void setQuery(String q);
  public String getQuery();
  public void initQuery(String q);
  public void initQuery();
  public boolean hasNext();
  public boolean next();
  public String getNext();
  public String getCurrentSource();
}
