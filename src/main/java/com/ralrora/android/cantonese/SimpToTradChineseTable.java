/*
 * Reads character-to-character-array records from a stream into a map, then answers
 * single-character lookups from it.
 */
package com.ralrora.android.cantonese;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

// Simplified to Traditional Chinese Conversion Table Parser.


public class SimpToTradChineseTable {
	
	
	Map<Character, char[]> convertTable = new HashMap<Character, char[]>();

	public SimpToTradChineseTable(InputStream is) throws Exception
	{
		DataInputStream ds = new DataInputStream(is);
		
		while (ds.available() > 0){
			// Each record is a big-endian char key, an int count, then that many chars.
			char key = ds.readChar();
			int size = ds.readInt();
			char val[] = new char[size];
			for (int i=0; i<size; i++)
				val[i] = ds.readChar();
			
			// A repeated key replaces the earlier entry.
			convertTable.put(key, val);
		}		
	}
	
	public char[] getTradChinese(char simchar)
	{
		// Returns null for a character absent from the table.
		return convertTable.get(simchar);
	}
	

}
