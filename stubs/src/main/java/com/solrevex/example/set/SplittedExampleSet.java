/*
 * Stand-in for the host program's SplittedExampleSet: the examples of the selected partition blocks.
 */
package com.solrevex.example.set;

import java.util.ArrayList;
import java.util.List;

import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.ExampleTable;

public class SplittedExampleSet extends AbstractExampleSet {

	private final ExampleSet parent;

	private final Partition partition;

	private final List<Integer> selected = new ArrayList<Integer>();

	public SplittedExampleSet(ExampleSet parent, Partition partition) {
		this.parent = parent;
		this.partition = partition;
		for (int i = 0; i < partition.size(); i++) {
			selected.add(i);
		}
	}

	public void selectSingleSubset(int block) {
		selected.clear();
		for (int i = 0; i < partition.size(); i++) {
			if (partition.getBlock(i) == block) {
				selected.add(i);
			}
		}
	}

	@Override
	public int size() {
		return selected.size();
	}

	@Override
	public Example getExample(int index) {
		return parent.getExample(selected.get(index));
	}

	@Override
	public Attributes getAttributes() {
		return parent.getAttributes();
	}

	@Override
	public ExampleTable getExampleTable() {
		return parent.getExampleTable();
	}
}
