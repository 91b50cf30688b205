/* Stand-in for the query library's Range: the rows of a query to return, the start counted from 1. */
package com.adventnet.ds.query;

public class Range {

	private final int startIndex;
	private final int numberOfObjects;

	public Range(int startIndex, int numberOfObjects) {
		this.startIndex = startIndex;
		this.numberOfObjects = numberOfObjects;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public int getNumberOfObjects() {
		return numberOfObjects;
	}
}
