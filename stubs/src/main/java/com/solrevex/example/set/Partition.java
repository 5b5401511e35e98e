/*
 * Stand-in for the host program's Partition: the block number of each example.
 */
package com.solrevex.example.set;

public class Partition {

	private final int[] elements;

	public Partition(int[] elements, int numberOfSubsets) {
		this.elements = elements;
	}

	public int getBlock(int index) {
		return elements[index];
	}

	public int size() {
		return elements.length;
	}
}
