/*
 * Exports an example set as citation metadata: one CSV row per example is written to meta.csv in
 * the configured directory, then packed into meta.csv.zip beside it. Each attribute is resolved
 * once, by the name its parameter gives, from the first example. When a lookup yields null, the
 * row index fills that column. When write_text is on and a text attribute is found, each example's
 * text also goes to an HTML page in a docs subdirectory, named after its integer id. The input
 * example set is delivered unchanged.
 */
package com.solrevex.kobra.writer;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.GenerateNewMDRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeDirectory;
import com.solrevex.parameter.ParameterTypeString;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class WriteCitationLike extends Operator {
	/**
	 * Parameter keys; each attribute parameter holds the name of a column to read, not a value.
	 */
	public static String PARAMETER_ID_ATTR = "id"; 
	public static String PARAMETER_TITLE_ATTR = "title"; 
	public static String PARAMETER_AUTHOR_ATTR = "author"; 
	public static String PARAMETER_SOURCE_ATTR = "source"; 
	public static String PARAMETER_TEXT_ATTR = "text_attr"; 
	public static String PARAMETER_PATH = "path"; 
	public static String PARAMETER_WRITE_TEXT = "write_text"; 
	private final InputPort input = getInputPorts().createPort("example set text documents with additional information");
	private final OutputPort output = getOutputPorts().createPort("example set of input data");

	
	 /**
	  * Normalises a directory string to forward slashes with a trailing slash, e.g. "C:\data"
	  * becomes "C:/data/" while "out/" is returned as is.
	  */
	 public  String transformPath(String path) {
	        // check for file separator
	        if (path.contains("\\")) {
	            path = path.replace("\\", "/");
	        }

	        if (!path.endsWith("/")) {
	            path = path + "/";
	        }
	        return path;
	    }
	
	public WriteCitationLike(OperatorDescription description) {
		super(description);
		// The override only delegates, so the output metadata is whatever GenerateNewMDRule
		// produces for an ExampleSet.
		GenerateNewMDRule n = new GenerateNewMDRule(output, ExampleSet.class) {
			 public MetaData modifyMetaData(MetaData unmodifiedMetaData) {
				 return super.modifyMetaData(unmodifiedMetaData);
			 }
		 };
		 //transformer output   
		 getTransformer().addRule(n);
		
	}
	/**
	 * Writes the strings back to back as UTF-8 into path/file, then zips that file into
	 * path/file.zip and keeps the plain file. If the file cannot be opened nothing is written or
	 * zipped; later write and zip errors are printed and swallowed.
	 */
	public void writeAndZip(ArrayList<String> strings, String path, String file) {
		BufferedWriter bw = null;
		try {
			bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(path, file)),"UTF-8"));
		} catch (IOException e2) {
			e2.printStackTrace();
			return;
		}
		try {
			for (String r : strings) {
				bw.write(r);				
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		try {
			bw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			BufferedInputStream origin = null;
			FileOutputStream dest = new FileOutputStream(new File(path, file + ".zip"));
			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
					dest));
			byte data[] = new byte[2048];

				FileInputStream fi = new FileInputStream(new File(path, file));
				origin = new BufferedInputStream(fi, 2048);
				// The entry name is the part after the last slash; for "meta.csv" lastIndexOf
				// gives -1, so the whole name is kept.
				ZipEntry entry = new ZipEntry(file.substring(file.lastIndexOf("/") + 1, file.length()));
				out.putNextEntry(entry);
				int count;
				// Copies in 2048-byte chunks until read returns -1 at end of file.
				while ((count = origin.read(data, 0, 2048)) != -1) {
					out.write(data, 0, count);
				}
				origin.close();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void doWork() throws OperatorException {
		ExampleSet exampleSet = (ExampleSet) input.getData(ExampleSet.class);
		// Attributes are looked up once from the first example and reused for every row.
		Example ex = exampleSet.getExample(0);
		Attributes attr = ex.getAttributes();
		String id_att_name = getParameter(PARAMETER_ID_ATTR);
		Attribute id_att = attr.get(id_att_name);
		String title_att_name = getParameter(PARAMETER_TITLE_ATTR);
		Attribute title_att = attr.get(title_att_name);
		String author_att_name = getParameter(PARAMETER_AUTHOR_ATTR);
		Attribute author_att = attr.get(author_att_name);
		String source_att_name = getParameter(PARAMETER_SOURCE_ATTR);
		Attribute source_att = attr.get(source_att_name);
		String date_att_name = getParameter(PARAMETER_DATE_ATTR);
		Attribute date_att = attr.get(date_att_name);

		String text_att_name = getParameter(PARAMETER_TEXT_ATTR);
		Attribute text_att = attr.get(text_att_name);
		String p = getParameterAsFile(PARAMETER_PATH).getPath();
		// File.delete removes only an empty directory, so a docs directory that already holds
		// pages is kept and reused, and the creation branch below is skipped.
		File theDir = new File(p,"docs");
		if(theDir.exists())
			theDir.delete();
		if (!theDir.exists()) {
			    System.out.println("creating directory: " + p);
			    boolean result = false;

			    try{
			        theDir.mkdir();
			        result = true;
			    } 
			    catch(SecurityException se){
			    }        
			    if(result) {    
			        System.out.println("DIR created");  
			    }
			}
		
		ArrayList<String> strings = new ArrayList<String>();
		for (int i=0;i<exampleSet.size();i++) {
			ex =exampleSet.getExample(i);
			String s = "";
			// Every row has nine comma-separated fields: id, title, author, source, "1", an empty
			// field, date and two empty fields. For row 3 with no attribute found it reads
			// 3,3,3,3,"1","",3,"","" followed by a newline.
			if(id_att!=null){
			// A numeric id is truncated to int and quoted, e.g. 7.0 gives "7".
			s += "\"" +(int)  ex.getValue(id_att)+"\",";
			}else{
				s += i+",";
			}
			
			if(title_att!=null){
			String sTitle = ex.getNominalValue(title_att);
			// Commas, newlines, semicolons, colons and double quotes are removed before quoting,
			// e.g. Title: A, B becomes "Title A B".
			sTitle = sTitle.replaceAll("[,\n;:\"]", "");
			sTitle = "\"" + sTitle +"\"";
			s += sTitle + ",";
			}
			else{
				s += i+",";
			}
			if(author_att!=null){
			String sAuthor = ex.getNominalValue(author_att);
			sAuthor = sAuthor.replaceAll("[,\n;:\"]", "");
			
			sAuthor = "\"" + sAuthor +"\"";
			s += sAuthor + ",";
			}
			else{
				s += i+",";
			}
			if(source_att!=null){
			String sSource= ex.getNominalValue(source_att);
			sSource = sSource.replaceAll("[,\n;:\"]", "");
			sSource = "\"" + sSource +"\"";
			s += sSource + ",\"1\",\"\",";
			}
			else{
				// The fallback index is also echoed to standard output, without a newline.
				System.out.print(i +",\"1\",\"\",");
				s += i+",\"1\",\"\",";
			}
			if(date_att!=null){
			String sDate= null;
			// A date that cannot be read as nominal is read as a number and truncated to int.
			try {
				sDate = ex.getNominalValue(date_att);
				} catch (Exception e){
					sDate = String.valueOf((int) ex.getValue(date_att));
				}
			sDate = sDate.replaceAll("[,\n;:\"]", "");
			// A value with a dash gets day and time appended, so YYYY-MM becomes
			// YYYY-MM-01T00:00:00Z; a plain year also gets a month, so YYYY becomes
			// YYYY-01-01T00:00:00Z.
			if(sDate.contains("-"))
				sDate = "\"" + sDate +"-01T00:00:00Z\"";
			else
			    sDate = "\"" + sDate +"-01-01T00:00:00Z\"";
			s += sDate + ",\"\",\"\"";
			}
			else{
				System.out.print(i +",\"\",\"\"");
				s += i+",\"\",\"\"";
			}
			s += "\n";
			strings.add(s);
			// Read again for each example, though its value does not change during a run.
			boolean write = getParameterAsBoolean(PARAMETER_WRITE_TEXT);
			if(write && text_att != null){
			String text = ex.getNominalValue(text_att);
			BufferedWriter bw = null;
			try {
			
				// The HTML file name uses the id attribute as an integer, so writing text needs
				// the id attribute to be set; an error while writing a file stops the run.
				bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(p, "docs/"+(int) ex.getValue(id_att)+".html")),"UTF-8"));
			
				bw.write("<html><head><meta charset=\"utf-8\"/><title>"+(int) ex.getValue(id_att)+"</title>"
					+ "</head>"+"<body>"+ 
						"<p>"+text+"</p>"+
						"</body></html>");
				bw.close();
			} catch (Exception e) {
				// Unlike the CSV and zip writing, a failure here aborts the run as an
				// OperatorException.
				throw new OperatorException("Could not write the text of example " + i + ": " + e, e);
			}
			
		
			}
		}
		// The CSV is written only after every example has been processed, so an aborted page write
		// leaves no meta.csv from this run.
		writeAndZip(strings, p, "meta.csv");
		
		output.deliver(exampleSet);
	}

	public static String PARAMETER_DATE_ATTR = "date";
	
	/**
	 * Every attribute parameter defaults to an empty name; write_text defaults to true.
	 */
	public List<ParameterType> getParameterTypes() {

		List<ParameterType> types = super.getParameterTypes();

		types.add(new ParameterTypeString(PARAMETER_ID_ATTR,
				"Attribute name of id column in the input example.", ""));		

		types.add(new ParameterTypeString(PARAMETER_TITLE_ATTR,
				"Attribute name of title column in the input example.", ""));

		types.add(new ParameterTypeString(PARAMETER_AUTHOR_ATTR,
				"Attribute name of author column in the input examples.", ""));	
		types.add(new ParameterTypeString(PARAMETER_SOURCE_ATTR,
				"Attribute name of document source column in the input examples.", ""));	
		
		types.add(new ParameterTypeString(PARAMETER_DATE_ATTR,
				"Attribute name of date column in the input example.", ""));	
		types.add(new ParameterTypeString(PARAMETER_TEXT_ATTR,
				"Attribute name of text column in the input example.", ""));	
		types.add(new ParameterTypeDirectory(
				PARAMETER_PATH,
				"Path for dfr files to be written.", "/home/user/work/Datasets/ResultData/acl2015"));
		types.add(new ParameterTypeBoolean(
				PARAMETER_WRITE_TEXT,
				"Write text results out for dfr browser", true, false));
		return types;

	}
}
