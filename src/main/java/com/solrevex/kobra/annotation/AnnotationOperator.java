/*
 * Shows texts from an example set in a modal table dialog, lets a user edit or add annotation
 * columns, and writes the results back. In doWork the optional annotation set and the label and
 * prediction attributes decide which columns the table starts with. The shared annotations field
 * carries the dialog's result back once it closes. Column 0 of that result goes to the label,
 * column 1 to the predicted label, and every column also becomes a string attribute of a new
 * annotation set. Both sets are delivered at the end.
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
import com.solrevex.operator.Operator;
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

public class AnnotationOperator extends Operator{
	
	private static final String PARAMETER_TEXT_ATTRIBUTE = "text_attribute";
	private static final String PARAMETER_LABEL_ATTRIBUTE = "label_attribute";
	public static final String PARAMETER_ADD_META_INFORMATION = "add_meta_information";
	public static final String PARAMETER_DATAMANAGEMENT = "datamanagement";
	public static final String PARAMETER_START_POS = "start_pos_in_text";
	public static final String PARAMETER_END_POS = "end_pos_in_text";
	public static final String PARAMETER_ADD_FIRST_ANNO_LAYER="first annotation layer";


	private InputPort exampleSetInput = getInputPorts().createPort("example input set");
	private InputPort annotationSetInput = getInputPorts().createPort("annotation input set");
	private OutputPort exampleSetOutput = getOutputPorts().createPort("example output set");
	private OutputPort annotationSetOutput = getOutputPorts().createPort("annotation output set");
	
	public AnnotationOperator(OperatorDescription description) {
		super(description);
		this.annotationSetInput.addPrecondition(new SimplePrecondition(annotationSetInput, new MetaData(ExampleSet.class), false));
		// Metadata of the example input is passed unchanged to the example output, since doWork
		// only edits label values in place.
		getTransformer().addRule(new PassThroughRule(this.exampleSetInput, this.exampleSetOutput, false));

	}
	
	/**
	 * Written by the dialog on Next or close, from its table minus the text column. It is read
	 * after the modal dialog returns and reset to null at the end of doWork.
	 */
	public String[][] annotations = null;
	
	@Override
	public void doWork() throws OperatorException {
		
		
		// The annotation port may be left unconnected; getDataOrNull then gives null and this
		// block is skipped.
		ExampleSet annoSet = (ExampleSet) this.annotationSetInput.getDataOrNull(ExampleSet.class);
		if (annoSet != null){
			// The column count comes from the first example only, so an empty annotation set
			// cannot be read here.
			Example tmpex = annoSet.getExample(0);
			
			annotations = new String[annoSet.size()][tmpex.getAttributes().size()];
			for (int i=0;i<annoSet.size();i++){
				tmpex = annoSet.getExample(i);
				Attributes tmpattr = tmpex.getAttributes();
				int j = -1;
				for (Attribute att : tmpattr){
					j++;
					annotations[i][j]=tmpex.getValueAsString(att);
				}
			}
		}
		ExampleSet exampleSet = (ExampleSet)this.exampleSetInput.getData(ExampleSet.class);
		

			
			
			Attribute textAttribute = null;
			Example tmpex = exampleSet.getExample(0);
			Attributes tmpattr = tmpex.getAttributes();
			String colName = this.getParameterAsString(PARAMETER_TEXT_ATTRIBUTE);
			String startName = this.getParameterAsString(PARAMETER_START_POS);
			String endName = this.getParameterAsString(PARAMETER_END_POS);
			// Each attribute name is looked up among regular attributes first, then among special
			// ones.
			Attribute startAtt = tmpex.getAttributes().get(startName);
			if (startAtt == null)
					startAtt = tmpex.getAttributes().getSpecial(startName);
			Attribute endAtt = tmpex.getAttributes().get(endName);
			if (endAtt == null)
				  endAtt = tmpex.getAttributes().getSpecial(endName);
			int[][] pos = null;
			textAttribute = tmpex.getAttributes().get(colName);
			if (textAttribute == null)
				textAttribute = tmpex.getAttributes().getSpecial(colName);
			// Runs only if the named text attribute was not found. With an empty name each
			// string-typed attribute overwrites the last, so the last one in iteration order wins.
			if (textAttribute == null)
				for (Attribute att : tmpattr){
					if (startName.equals(att.getName()))
						startAtt = att;
					if (endName.equals(att.getName()))
						endAtt = att;
					if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(att.getValueType(), Ontology.STRING)){
						if (colName.equals("")){
							textAttribute = att;
						}
						else if (colName.equals(att.getName()))
							textAttribute = att;
					}
				}
			if (textAttribute == null)
				textAttribute = tmpex.getAttributes().getSpecial(colName);
			
			Attribute predLabel = tmpex.getAttributes().getPredictedLabel();
			Attribute label = tmpex.getAttributes().getLabel();
			
			// Positions are read only when both attributes exist, and each value is parsed as a
			// double and truncated, e.g. "12.0" gives 12. They are passed to the dialog's text
			// renderer.
			if ((startAtt != null)&&(endAtt != null)){
				pos = new int[exampleSet.size()][2];
				for (int i=0; i<exampleSet.size();i++){
					Example ex = exampleSet.getExample(i);
					pos[i][0] = (int)Double.parseDouble(ex.getValueAsString(startAtt));
					pos[i][1] = (int)Double.parseDouble(ex.getValueAsString(endAtt));
				}
			}
			// The dialog gets this operator so that its close and Next handlers can store their
			// result in annotations.
			AnnotationDialog dia = new AnnotationDialog(this);
			dia.hpos = pos;
			dia.setTitle("Annotation Dialog");
			String[] cols =new String[]{textAttribute.getName()};
			// With an annotation set, the table is the text column followed by one column per
			// annotation attribute, in iteration order.
			if (annoSet != null){
				
				tmpex = annoSet.getExample(0);
				tmpattr = tmpex.getAttributes();
				cols = new String[tmpattr.size()+1];
				cols[0] = textAttribute.getName();
				
				String [][] texts = new String[exampleSet.size()][tmpattr.size()+1];
				for (int i=0;i<exampleSet.size();i++){
					
					Example ex = exampleSet.getExample(i);
					texts[i][0] = ex.getValueAsString(textAttribute);
					int j=1;
					for (Attribute att : tmpattr){
						// Annotation rows are matched to examples by index. Examples beyond the
						// annotation set's rows start with empty annotation cells.
						if (i < annoSet.size())
							texts[i][j] = annoSet.getExample(i).getValueAsString(att);
						j++;	
					}
				}
				int j=1;
				for (Attribute att : tmpattr){
					cols[j] = att.getName();
					j++;
				}
				dia.setAnnotations(this.annotations);
				dia.addTable(texts, cols);
				// Set after addTable, so Delete last keeps all columns that came from the
				// annotation set.
				dia.offset = tmpattr.size();
			}
			else{
				// Column order here is text, label, prediction. It matches the annotation order
				// label, prediction that the write-back below relies on.
				if ((predLabel != null)&&(label != null)){
					String [][] texts = new String[exampleSet.size()][3];
					for (int i=0;i<exampleSet.size();i++){
						
						Example ex = exampleSet.getExample(i);
						texts[i][0] = ex.getValueAsString(textAttribute);
						if (predLabel.isNominal()){
							texts[i][2] = ""+ex.getNominalValue(predLabel);
							texts[i][1] = ""+ex.getNominalValue(label);
						}else{
							texts[i][2] =""+((Double)ex.getPredictedLabel()).toString();
							texts[i][1] = ""+((Double)ex.getLabel()).toString();
						}
					}
					cols = new String[3];
					cols[0] = textAttribute.getName();
					cols[2] = predLabel.getName();
					cols[1] = label.getName();
					// The label column starts as "?" while the prediction column starts with the
					// current prediction for each example.
					this.annotations = new String[exampleSet.size()][2];
					for (int i=0;i<exampleSet.size();i++){
						
						Example ex = exampleSet.getExample(i);
						this.annotations[i][0]="?";
						if (predLabel.isNominal()){
							this.annotations[i][1] = ""+ex.getNominalValue(predLabel);
						}
						else
							this.annotations[i][1] =""+((Double)ex.getPredictedLabel()).toString();
						dia.setAnnotations(this.annotations);
					}
					dia.addTable(texts, cols);
					dia.offset = 2;
				}else{					
					// Without a prediction the table has the text and, if present, the label.
					// Without a label the second cell of each row stays null and the column names
					// stay the text column alone.
					String [][] texts = new String[exampleSet.size()][2];
					for (int i=0;i<exampleSet.size();i++){
						
						Example ex = exampleSet.getExample(i);
						texts[i][0] = ex.getValueAsString(textAttribute);
						if (label != null){
							texts[i][1] = label.isNominal() ? ex.getNominalValue(label) : ""+((Double)ex.getLabel()).toString();
						}
					}
					if (label != null){
						cols = new String[2];
						cols[0] = textAttribute.getName();
						cols[1] = label.getName();
						this.annotations = new String[exampleSet.size()][1];
						for (int i=0;i<exampleSet.size();i++){
							
							this.annotations[i][0]="?";
						}
						dia.setAnnotations(this.annotations);
					}
					dia.addTable(texts, cols);
					if (label != null)
						dia.offset = 1;
					else
						dia.offset = 0;
				}
			}
			String labelN = this.getParameterAsString(PARAMETER_LABEL_ATTRIBUTE);
			// A non-empty label parameter replaces any annotations prepared above with one "?"
			// column per example. The name itself is not used to find an attribute here.
			if (!((labelN == null)||(labelN.equals("")))){
				this.annotations = new String[exampleSet.size()][1];
				for (int i=0;i<exampleSet.size();i++)
					this.annotations[i][0]="?";
				dia.setAnnotations(this.annotations);
			}
			dia.addInputPanel();
			dia.setModal(true);
			// The dialog is modal, so this call blocks until it is disposed, and by then
			// annotations holds the edited table.
			dia.setVisible(true);
			// Nominal values go through the label's mapping, which gives the index of the entered
			// text. Numeric labels are parsed as doubles.
			if (label != null)
				for (int i=0;i<exampleSet.size();i++){
					Example ex = exampleSet.getExample(i);
					if (label.isNominal())
						ex.setValue(label, label.getMapping().mapString(annotations[i][0]));
					else
						ex.setLabel(Double.parseDouble(annotations[i][0]));
					
				}
			// The prediction is written only when the result has a second column. E.g. text,
			// label, prediction plus one added column give three columns, and column 1 is used.
			if ((predLabel != null)&&(annotations != null)&&(annotations.length > 0)&&(annotations[0].length > 1))
				for (int i=0;i<exampleSet.size();i++){
					Example ex = exampleSet.getExample(i);
					if (predLabel.isNominal())
						ex.setValue(predLabel, predLabel.getMapping().mapString(annotations[i][1]));
					else
						ex.setPredictedLabel(Double.parseDouble(annotations[i][1]));
					
				}
			
		List<Attribute> attributeList = new ArrayList<Attribute>();
	
		// With no annotations the delivered annotation set is built from this empty table and has
		// no attributes.
		MemoryExampleTable table = new MemoryExampleTable(attributeList);
		if (this.annotations != null){
			
			attributeList = new ArrayList<Attribute>();
			for (int i=0;i<annotations[0].length;i++){
				// Name i+1 is used because the dialog's column 0 is the text column.
				attributeList.add(AttributeFactory.createAttribute(dia.columnNames[i+1] , Ontology.STRING));
			}
			table = new MemoryExampleTable(attributeList);
			// Rows hold doubles, so each string cell is stored as its index in the new attribute's
			// mapping.
			DataRowFactory factory = new DataRowFactory(DataRowFactory.TYPE_DOUBLE_ARRAY,'.');
			for (int i=0;i<this.annotations.length;i++){
				DataRow row = factory.create(table.getNumberOfAttributes());
				table.addDataRow(row);
				for(int j=0;j<this.annotations[i].length;j++){	
					row.set(attributeList.get(j),attributeList.get(j).getMapping().mapString(this.annotations[i][j]));	
				}
			}
		}
			// Cleared so that a later run starts without the previous result.
			this.annotations = null;
			ExampleSet set = new SimpleExampleSet(table);
			this.annotationSetOutput.deliver(set);
			this.exampleSetOutput.deliver(exampleSet);

	}
	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeString(PARAMETER_TEXT_ATTRIBUTE, "The name of the text attribute.", false));
		types.add(new ParameterTypeString(PARAMETER_LABEL_ATTRIBUTE, "The name of the label attribute.", true, false));
		ParameterType type = new ParameterTypeBoolean(PARAMETER_ADD_META_INFORMATION, "If checked, available meta information of the text like filename, date is added as attribute.", true);
		type.setExpert(false);
		types.add(type);
		// The default is index 7 of DataRowFactory.TYPE_NAMES.
		types.add(new ParameterTypeCategory(PARAMETER_DATAMANAGEMENT, "Determines, how the data is represented internally.", DataRowFactory.TYPE_NAMES, 7));
		type = new ParameterTypeString(PARAMETER_START_POS, "The attribute with the start position of the search word in the text","start_pos");
		type.setExpert(false);
		types.add(type);
		type = new ParameterTypeString(PARAMETER_END_POS, "The the attribute end position of the search word in the text","end_pos");
		type.setExpert(false);
		types.add(type);
		
		return types;
	}
	
	

}
