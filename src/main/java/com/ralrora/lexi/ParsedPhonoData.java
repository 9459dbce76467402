/*
 * Holds what was parsed for one character: its codes, Big5 form, radical, strokes, type, Putonghua
 * reading, English text and an array of Phono readings, each with syllable, homophones, examples,
 * explanation and related links. It implements Android's Parcelable so it can be written to and
 * rebuilt from a Parcel. writeToParcel and the Parcel constructor walk the same fields, writing
 * each char as a one-character string and each array after its length. CREATOR is the entry point
 * the platform uses to rebuild it.
 */
package com.ralrora.lexi;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class ParsedPhonoData implements android.os.Parcelable{

	char  utfChar=' ';
	String big5Code;
	char  big5Char=' ';
	String htmlPhono;
	String strokes;
	String charType;
	String cjCode;
	String engDesc;
	char radical;
	String  putongHua;
	
	/**
	 * Valid phono systems run from 1 to 7, and _PHONOSYS_COUNT_ equals the highest, which
	 * setPhonoSystem uses as its upper bound.
	 */
	public static final int _PHONOSYS_LSHK_ = 1;
	public static final int _PHONOSYS_YLU_ = 2;
	public static final int _PHONOSYS_WSL_ = 3;
	public static final int _PHONOSYS_UNIVERSAL_ = 4;
	public static final int _PHONOSYS_GUANGZHOU_ = 5;
	public static final int _PHONOSYS_LSC_ = 6;
	public static final int _PHONOSYS_YLUTRAD_ = 7;
	public static final int _PHONOSYS_COUNT_ = 7;
	
	Phono phonoData[] = null;
	
	public ParsedPhonoData(char utfChar){
		this.utfChar = utfChar;
		this.big5Code = null;
		this.big5Char = ' ';
		this.htmlPhono = null;
		// '?' matches the value resolveRadical gives for an unrecognised image.
		radical = '?';
		putongHua = null;
		phonoData = null;
	}
	
	/**
	 * Fields must be read in exactly the order writeToParcel writes them. Each Phono gets back all but
	 * vocalStreams, which comes back null and is downloaded again.
	 */
	public ParsedPhonoData(Parcel in) {
		phonoData = null;
		utfChar = in.readString().charAt(0);
		big5Code = in.readString();
		big5Char = in.readString().charAt(0);
		htmlPhono = in.readString();
		strokes = in.readString();
		charType = in.readString();
		cjCode = in.readString();
		engDesc = in.readString();
		radical = in.readString().charAt(0);
		putongHua = in.readString();
		// A count of 0 leaves phonoData null, so both a null and an empty array come back as null.
		int psize = in.readInt();
		if (psize > 0){
			phonoData = new Phono[psize];
			for (int i=0; i<psize; i++){
				String syllable = in.readString();
				String vocalURL = in.readString();
				String exp = in.readString();
				int sz = in.readInt();
				// Homophones and examples counted as 0 come back as empty arrays rather than null,
				// whichever of the two was written.
				char[] homo = new char[0];
				//Homophones
				if (sz > 0){
					homo = new char[sz];
					// readCharArray needs an array already sized to the written length, which is
					// why the count is read first.
					in.readCharArray(homo);
				}
				String[] egs = new String[0];
				//Examples
				sz = in.readInt();
				if (sz > 0){
					egs = new String[sz];
					in.readStringArray(egs);
				}
				phonoData[i] = new Phono(homo, syllable, egs, exp, vocalURL);
				phonoData[i].samePhono = in.readString();
				phonoData[i].sameInitFinal = in.readString();
				phonoData[i].sameFinalTone = in.readString();
				phonoData[i].sameInitTone = in.readString();
			}
		}
	}

	public String getStrokes() {
		return strokes;
	}

	public void setStrokes(String strokes) {
		this.strokes = strokes;
	}

	public String getCharType() {
		return charType;
	}

	public void setCharType(String charType) {
		this.charType = charType;
	}

	public String getCjCode() {
		return cjCode;
	}

	public void setCjCode(String cjCode) {
		this.cjCode = cjCode;
	}

	public String getEngDesc() {
		return engDesc;
	}

	public void setEngDesc(String engDesc) {
		this.engDesc = engDesc;
	}

	public char getUtfChar() {
		return utfChar;
	}

	public void setUtfChar(char utfChar) {
		this.utfChar = utfChar;
	}

	public String getBig5Code() {
		return big5Code;
	}

	public void setBig5Code(String big5Code) {
		this.big5Code = big5Code;
	}

	public char getBig5Char() {
		return big5Char;
	}

	public void setBig5Char(char big5Char) {
		this.big5Char = big5Char;
	}

	public String getHtmlPhono() {
		return htmlPhono;
	}

	public void setHtmlPhono(String htmlPhono) {
		this.htmlPhono = htmlPhono;
	}

	public Phono[] getPhonoData() {
		return phonoData;
	}

	public void setPhonoData(Phono[] phonoData) {
		this.phonoData = phonoData;
	}

	/**
	 * Unlike the array setter, a null or empty list stores null.
	 */
	public void setPhonoData(List<Phono> result) {
		if (result == null || result.size() <= 0) {
			this.phonoData = null;
			return;
		}
		this.phonoData = new Phono[result.size()];
		for(int i=0; i<result.size(); i++){
			this.phonoData[i] = result.get(i);
		}
	}

	public void setPutongHua(String putongHua) {
		this.putongHua = putongHua;
	}

	public String getPutongHua() {
		return putongHua;
	}

	public void setRadical(char radical) {
		this.radical = radical;
	}

	public char getRadical() {
		return radical;
	}
	
	/**
	 * Phono is an inner class, so each instance needs an enclosing ParsedPhonoData, which is why
	 * the parser creates it through phd.new.
	 */
	public class Phono{
		public char[] homoPhones;
		public String syllable;
		public String explaination;
		public String[] examples;
		public String vocalURL;
		public byte[] vocalStreams;
		
		/**
		 * These four links are not constructor arguments; callers set them after creating the
		 * Phono.
		 */
		public String samePhono;
		public String sameInitFinal;
		public String sameFinalTone;
		public String sameInitTone;
		
		public Phono(char[] homoPhones, String syllable, String[] examples, String explaination, String vocalURL){
			this.homoPhones = homoPhones;
			this.syllable = syllable;
			this.explaination = explaination;
			this.examples = examples;
			this.vocalURL = vocalURL;
			this.vocalStreams = null;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("***************************************************");
			sb.append("\nSyl: " + syllable);
			sb.append("\nexpl: " + explaination);
			sb.append("\nvUrl: " + vocalURL);
			sb.append("\nhomos: ");
			// Throws NullPointerException if homoPhones or examples is null.
			for (char c : homoPhones){
				sb.append(c + ", ");
			}
			sb.append("\nexamples: ");
			for (String s : examples){
				sb.append(s + "|");
			}
			sb.append("\n***************************************************");
			return sb.toString();
		}
	}



	@Override
	public int describeContents() {
		// Zero means the parcel carries no file descriptors.
		return 0;
	}



	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(Character.toString(utfChar));
		dest.writeString(big5Code);
		dest.writeString(Character.toString(big5Char));
		dest.writeString(htmlPhono);
		dest.writeString(strokes);
		dest.writeString(charType);
		dest.writeString(cjCode);
		dest.writeString(engDesc);
		dest.writeString(Character.toString(radical));
		dest.writeString(putongHua);
		// Only the count 0 is written when there is no phono array, and nothing follows it.
		if (phonoData == null){
			dest.writeInt(0);
			return;
		}
		dest.writeInt(phonoData.length);
		for (Phono p : phonoData){
			dest.writeString(p.syllable);
			dest.writeString(p.vocalURL);
			dest.writeString(p.explaination);
			//Homophones
			if (p.homoPhones == null || p.homoPhones.length <= 0){
				dest.writeInt(0);
			}else{
				dest.writeInt(p.homoPhones.length);
				dest.writeCharArray(p.homoPhones);
			}
			//Examples
			
			if (p.examples == null || p.examples.length <= 0){
				dest.writeInt(0);
			}else{
				dest.writeInt(p.examples.length);
				dest.writeStringArray(p.examples);
			}
			// The four links go last, in the order the Parcel constructor reads them.
			dest.writeString(p.samePhono);
			dest.writeString(p.sameInitFinal);
			dest.writeString(p.sameFinalTone);
			dest.writeString(p.sameInitTone);
		}
	}



	/**
	 * Parcelable classes expose this static field so the platform can rebuild objects and allocate
	 * arrays of them.
	 */
	public static final Parcelable.Creator<ParsedPhonoData> CREATOR
	= new Parcelable.Creator<ParsedPhonoData>() {
		public ParsedPhonoData createFromParcel(Parcel in) {
			return new ParsedPhonoData(in);
		}

		public ParsedPhonoData[] newArray(int size) {
			return new ParsedPhonoData[size];
		}
	};



}
