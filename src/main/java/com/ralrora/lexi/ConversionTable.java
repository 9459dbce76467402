/*
 * Loads pairs of 16-bit chars from a stream until it reports nothing available, then sorts the
 * pairs by their first char. A lookup does a binary search on the first char of the given string
 * and returns the paired char as a string, or null when absent. With duplicate keys, which pair is
 * found is not fixed.
 */
package com.ralrora.lexi;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class ConversionTable {
	char[][] ctable = null;
	
	public ConversionTable(InputStream is) throws Exception{
		DataInputStream din = new DataInputStream(is);
		ArrayList<char[]> aryList = new ArrayList<char[]>();
		while (din.available() > 0){
			aryList.add(new char[]{din.readChar(), din.readChar()});
		}
		din.close();
		ctable = new char[aryList.size()][2];
		for(int i=0; i<aryList.size(); i++){
			ctable[i] = aryList.get(i);
		}
		Arrays.sort(ctable, _defaultComparator);
	}
	
	public static final Comparator<char[]> _defaultComparator
    =  new Comparator<char[]>() {
		@Override
		public int compare(char a[], char b[]) {
			return a[0] - b[0];
		}
	};
	
	
	public String getConversion(String t){
		char[] key = new char[]{t.charAt(0), ' '};
		int idx = Arrays.binarySearch(ctable, key, _defaultComparator);
		if (idx < 0) return null; else return Character.toString(ctable[idx][1]);
	}
	
	
}
