/*
 * Base for parsers that produce a ParsedPhonoData for one character. It holds the selected phono
 * system, starting at the LSHK constant, and setPhonoSystem rejects any out-of-range value with
 * IllegalArgumentException.
 */
package com.ralrora.lexi;

public abstract class LexiParser {
	//phonoSystem's value should be between 1 and 7.
	int phonoSystem = ParsedPhonoData._PHONOSYS_LSHK_;
	
	public LexiParser() {
		phonoSystem = ParsedPhonoData._PHONOSYS_LSHK_;
	}

	public int getPhonoSystem(){
		return phonoSystem;
	}
	
	public void setPhonoSystem(int phonosys){
		if (phonosys <= 0 || phonosys > ParsedPhonoData._PHONOSYS_COUNT_){
			throw new IllegalArgumentException("Invalid Phono System.");
		}
		this.phonoSystem = phonosys;
	}
	
	public abstract ParsedPhonoData getPhonoData(char utfChar) throws Exception;
	
}
