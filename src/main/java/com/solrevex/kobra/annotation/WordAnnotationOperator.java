/*
 * Lets a user annotate texts by hand in a modal AnnotationDialog and delivers the annotations as a
 * new example set of string attributes, passing the input example set through unchanged. doWork
 * follows the steps of TreeAnnotationOperator without start and end positions. It loads earlier
 * annotations from the optional second input into the inherited annotations field, picks the text
 * attribute, then fills and shows the dialog. After the dialog returns, it builds the output from
 * that field.
 */
package com.solrevex.kobra.annotation;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.set.SimpleExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.DataRow;
import com.solrevex.example.table.DataRowFactory;
import com.solrevex.example.table.MemoryExampleTable;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.PassThroughRule;
import com.solrevex.operator.ports.metadata.SimplePrecondition;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.Ontology;

import java.util.ArrayList;
import java.util.List;

public class WordAnnotationOperator extends AnnotationOperator {


	
	private static final String PARAMETER_TEXT_ATTRIBUTE = "text_attribute";
	private static final String PARAMETER_LABEL_ATTRIBUTE = "label_attribute";
	
	public final static String PARAMETER_ADD_META_INFORMATION = "add_meta_information";
	
	
	public final static String PARAMETER_DATAMANAGEMENT = "datamanagement";

	/**
	 * Looks up ports registered under these names instead of creating them; field initializers run
	 * after super(description), so the ports must exist by then.
	 */
	private InputPort exampleSetInput = (InputPort) getInputPorts().getPortByName("example input set");
	private InputPort annotationSetInput = (InputPort) getInputPorts().getPortByName("annotation input set");
	
	private OutputPort exampleSetOutput = (OutputPort) getOutputPorts().getPortByName("example output set");
	private OutputPort annotationSetOutput = (OutputPort) getOutputPorts().getPortByName("annotation output set");
	
	public WordAnnotationOperator(OperatorDescription description) {
		super(description);
        this.annotationSetInput.addPrecondition(new SimplePrecondition(annotationSetInput, 
				new MetaData(ExampleSet.class)
		, false));
        
		// The example output receives the example input's meta data unchanged.
		getTransformer().addRule(new PassThroughRule(exampleSetInput, exampleSetOutput, false));
	}
	
	/**
	 * Shows the annotation dialog for the text attribute and delivers the
	 * annotations as a new example set.
	 */
	@Override
	public void doWork() throws OperatorException {
		ExampleSet annoSet = annotationSetInput.getDataOrNull(ExampleSet.class);
		if (annoSet!=null){
			// Requires at least one annotation example, since the column count is taken from
			// example 0; values are copied in attribute iteration order.
			Example tmpex=annoSet.getExample(0);
			annotations=new String[(int)annoSet.size()][(int)tmpex.getAttributes().size()];
			
			for (int i=0;i<(int)annoSet.size();i++){
				tmpex=annoSet.getExample(i);
				Attributes tmpattr=tmpex.getAttributes();
				int j=-1;
				for (Attribute att : tmpattr){
					j++;
					annotations[i][j]=tmpex.getValueAsString(att);
				}
			}
		}
		
		
		ExampleSet exampleSet= exampleSetInput.getData(ExampleSet.class);
		
		
	
		Attribute textAttribute=null;
		
		Example tmpex=exampleSet.getExample(0);
		Attributes tmpattr=tmpex.getAttributes();
		
		String colName=getParameterAsString(PARAMETER_TEXT_ATTRIBUTE);
		// With an empty text_attribute, the last attribute passing the type check is taken;
		// otherwise only the attribute with that name.
		for (Attribute att : tmpattr){
			if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(att.getValueType(), 5)){
				//a string 
				
				if (colName.equals("")){
					textAttribute=att;
				}else{
					if (colName.equals(att.getName())){
						textAttribute=att;
					}
				}
					
			}
		}
		Attribute predLabel = tmpex.getAttributes().getPredictedLabel();
		Attribute label=null;
		if (predLabel != null) {
			label=tmpex.getAttributes().getLabel();
		} 
	
		String[][] texts;
		String[] cols;
		AnnotationDialog dia=new AnnotationDialog(this);
        
        dia.setTitle("Annotation Dialog");
        cols=new String[1];
        cols[0]=textAttribute.getName();
		if (annotations!=null){
			tmpex=annoSet.getExample(0);
			tmpattr=tmpex.getAttributes();
			
	        // Column 0 holds the text, followed by one column per annotation attribute.
	        cols=new String[tmpattr.size()+1];
	        cols[0]=textAttribute.getName();
			
			
			// Rows for examples past the end of the annotation set keep null annotation cells.
			texts=new String[(int)exampleSet.size()][tmpattr.size()+1];
			for (int i=0;i<(int)exampleSet.size();i++){
				Example ex=exampleSet.getExample(i);
				texts[i][0]=ex.getValueAsString(textAttribute);
				int j=1;
				for (Attribute att : tmpattr){
					if (i<annoSet.size()){
						texts[i][j]=annoSet.getExample(i).getValueAsString(att);
					}
					j++;
				}
			}
			int j=1;
			for (Attribute att : tmpattr){
				cols[j]=att.getName();
				j++;
			}
			dia.setAnnotations(annotations);
			dia.addTable(texts, cols);
			dia.offset=tmpattr.size();
		}else{
			texts=new String[(int)exampleSet.size()][2];
			for (int i=0;i<(int)exampleSet.size();i++){
				Example ex=exampleSet.getExample(i);
				texts[i][0]=ex.getValueAsString(textAttribute);
			}
			dia.addTable(texts, cols);	
			dia.offset=0;
		}
        
        dia.addInputPanel();
        dia.setModal(true);
        // Modal, so this call returns only after the dialog closes.
        dia.setVisible(true);
        
        List<Attribute> attributeList = new ArrayList<Attribute>();
        MemoryExampleTable table=new MemoryExampleTable(attributeList);
        if (annotations!=null){
        	//get all annotated string annotations
        	attributeList = new ArrayList<Attribute>();
        	for (int i=0;i<annotations[0].length;i++){
        		// One string attribute per annotation column, named after the dialog's columns
        		// that follow the text column.
        		attributeList.add(AttributeFactory.createAttribute(dia.columnNames[i+1],Ontology.STRING));
        		
        	}
            table = new MemoryExampleTable(attributeList);
            
            DataRowFactory factory = new DataRowFactory(DataRowFactory.TYPE_DOUBLE_ARRAY,'.');
            for (int i=0;i<annotations.length;i++){
            	DataRow dataRow = factory.create(table.getNumberOfAttributes());
        	    table.addDataRow(dataRow);
                
            	for (int j=0;j<annotations[i].length;j++){
            		// Each value is stored as the index that the attribute's mapping assigns to
            		// its string.
            		dataRow.set(attributeList.get(j),attributeList.get(j).getMapping().mapString(annotations[i][j]));
            	}
            }
            
        }
        // With no annotations the output set has no attributes.
        ExampleSet set=new SimpleExampleSet(table);
	    annotationSetOutput.deliver(set);
        
	    exampleSetOutput.deliver(exampleSet);
	    

	    
	}
	
	
	@Override
	public List<ParameterType> getParameterTypes() {
		// Starts from an empty list rather than the superclass parameters, so only these four are
		// offered.
		List<ParameterType> types = new ArrayList<ParameterType>();
		types.add(new ParameterTypeString(PARAMETER_TEXT_ATTRIBUTE, "The name of the text attribute.", false));
		types.add(new ParameterTypeString(PARAMETER_LABEL_ATTRIBUTE, "The name of the label attribute.", true,false));
		ParameterType type=new ParameterTypeBoolean(PARAMETER_ADD_META_INFORMATION, "If checked, available meta information of the text like filename, date is added as attribute.", true);
		type.setExpert(false);
		types.add(type);
		
		
		types.add(new ParameterTypeCategory(PARAMETER_DATAMANAGEMENT, "Determines, how the data is represented internally.", DataRowFactory.TYPE_NAMES, 7));
		return types;
	}

	
}
