/*
 * Stand-in for the host program's example set base: iteration and printing over size()/getExample().
 */
package com.solrevex.example.set;

import java.util.Iterator;
import java.util.NoSuchElementException;

import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;

public abstract class AbstractExampleSet implements ExampleSet {

	@Override
	public Iterator<Example> iterator() {
		return new Iterator<Example>() {

			private int next = 0;

			@Override
			public boolean hasNext() {
				return next < size();
			}

			@Override
			public Example next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				return getExample(next++);
			}
		};
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + ": " + size() + " examples, " + getAttributes().size() + " regular attributes";
	}
}
