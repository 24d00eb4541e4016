/*
 * Describes one multi-search field or candidate: its label, the data filled into an input, whether
 * it has candidates, and the page, offset and book_index used to fetch them, which default to -1.
 * The copy constructor copies all six fields.
 */
package com.drareza.ebdic;

public class MultiSearchEntry {
	public String label = "";
	public String data = "";
	public boolean haveCandidates = false;	
	public int page = -1;
	public int offset = -1;
	public int	 book_index = -1;
	public MultiSearchEntry( ) {
	}
	
	public MultiSearchEntry( MultiSearchEntry entry) {
		label = entry.label;
		haveCandidates = entry.haveCandidates;
		data = entry.data;
		page = entry.page;
		offset = entry.offset;
		book_index = entry.book_index;
	}
	
}
