/*
 * Fetches a dictionary page for one character and parses its HTML into a ParsedPhonoData.
 * getPhonoData asks getURLStream for a Big5 reader. That reader either requests the URL built by
 * getQueryURL, which is the character's Big5 bytes percent-escaped after queryURL, with the phono
 * system sent as a cookie, or opens a local file in debug mode. HtmlCleaner turns the page into a
 * tag tree whose tables are read by fixed cell positions. parse then walks the readings table row
 * by row through the static helpers. The query buffer and its formatter belong to the instance and
 * are reused by every lookup.
 */
package com.ralrora.lexi;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.Arrays;
import java.util.Formatter;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.htmlcleaner.ContentNode;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

public class CUHKLexiWeb extends LexiParser {
	
	/**
	 * humanum.arts.cuhk.edu.hk 用--
	 */
	public static final String baseURL = "http://humanum.arts.cuhk.edu.hk/";
	public static final String lexiURL = baseURL + "Lexis/lexi-can/";
	public static final String queryURL = lexiURL + "search.php?q=";
	public static final String voiceURL = lexiURL + "sound.php?s=";
	public static final String radicalPath = "img/rad/rad";
	public static final String sndcharPath = "img/sound_char/";
	
	
	public static final String cookiePath = "/Lexis/lexi-can/";
	public static final String cookieDomain = ".arts.cuhk.edu.hk";
	public static final String cookieName = "Canton";
	
	/**
	 * resolveRadical indexes this with the number from a radical image name minus one, so image
	 * number 1 maps to the first entry.
	 */
	public static final char radicals[] = {0x4E00, 0x4E28, 0x3001, 0x4E3F, 0x4E59, 0x4E85, 0x4E8C, 0x4EA0, 0x4EBA, 0x513F,
										   0x5165, 0x516B, 0x5182, 0x5196, 0x51AB, 0x51E0, 0x51F5, 0x5200, 0x529B, 0x52F9,
										   0x5315, 0x531A, 0x5338, 0x5341, 0x535C, 0x5369, 0x5382, 0x53B6, 0x53C8, 0x53E3,
										   0x56D7, 0x571F, 0x58EB, 0x5902, 0x590A, 0x5915, 0x5927, 0x5973, 0x5B50, 0x5B80,
										   0x5BF8, 0x5C0F, 0x5C22, 0x5C38, 0x5C6E, 0x5C71, 0x5DDB, 0x5DE5, 0x5DF1, 0x5DFE,
										   0x5E72, 0x5E7A, 0x5E7F, 0x5EF4, 0x5EFE, 0x5F0B, 0x5F13, 0x5F50, 0x5F61, 0x5F73,
										   0x5FC3, 0x6208, 0x6236, 0x624B, 0x652F, 0x6534, 0x6587, 0x6597, 0x65A4, 0x65B9,
										   0x65E0, 0x65E5, 0x66F0, 0x6708, 0x6728, 0x6B20, 0x6B62, 0x6B79, 0x6BB3, 0x6BCB,
										   0x6BD4, 0x6BDB, 0x6C0F, 0x6C14, 0x6C34, 0x706B, 0x722A, 0x7236, 0x723B, 0x723F,
										   0x7247, 0x7259, 0x725B, 0x72AC, 0x7384, 0x7389, 0x74DC, 0x74E6, 0x7518, 0x751F,
										   0x7528, 0x7530, 0x758B, 0x7592, 0x7676, 0x767D, 0x76AE, 0x76BF, 0x76EE, 0x77DB,
										   0x77E2, 0x77F3, 0x793A, 0x79B8, 0x79BE, 0x7A74, 0x7ACB, 0x7AF9, 0x7C73, 0x7CF8,
										   0x7F36, 0x7F51, 0x7F8A, 0x7FBD, 0x8001, 0x800C, 0x8012, 0x8033, 0x807F, 0x8089,
										   0x81E3, 0x81EA, 0x81F3, 0x81FC, 0x820C, 0x821B, 0x821F, 0x826E, 0x8272, 0x8278,
										   0x864D, 0x866B, 0x8840, 0x884C, 0x8863, 0x897E, 0x898B, 0x89D2, 0x8A00, 0x8C37,
										   0x8C46, 0x8C55, 0x8C78, 0x8C9D, 0x8D64, 0x8D70, 0x8DB3, 0x8EAB, 0x8ECA, 0x8F9B,
										   0x8FB0, 0x8FB5, 0x9091, 0x9149, 0x91C7, 0x91CC, 0x91D1, 0x9577, 0x9580, 0x961C,
										   0x96B6, 0x96B9, 0x96E8, 0x9752, 0x975E, 0x9762, 0x9769, 0x97CB, 0x97ED, 0x97F3,
										   0x9801, 0x98A8, 0x98DB, 0x98DF, 0x9996, 0x9999, 0x99AC, 0x9AA8, 0x9AD8, 0x9ADF,
										   0x9B25, 0x9B2F, 0x9B32, 0x9B3C, 0x9B5A, 0x9CE5, 0x9E75, 0x9E7F, 0x9EA5, 0x9EBB,
										   0x9EC3, 0x9ECD, 0x9ED1, 0x9EF9, 0x9EFD, 0x9F0E, 0x9F13, 0x9F20, 0x9F3B, 0x9F4A,
										   0x9F52, 0x9F8D, 0x9F9C, 0x9FA0};
	

	/**
	 * fmtURL writes straight into sbQuery. sbQueryLength marks where the fixed queryURL prefix
	 * ends, so each query cuts the buffer back to it before appending new escapes.
	 */
	public final StringBuilder sbQuery = new StringBuilder();
	public int sbQueryLength  = 0;
	public final Formatter  fmtURL =  new Formatter(sbQuery);
	
	HtmlCleaner htmlCleaner = null;
	
	boolean debug = false;
	ConversionTable ctable;
	
	public CUHKLexiWeb(){
		this(false);
	}
	
	public CUHKLexiWeb(boolean debug) {
		this.ctable = null; 
		this.debug = debug;
		if (this.htmlCleaner == null){
			sbQuery.append(queryURL);
			sbQueryLength = sbQuery.length();
			htmlCleaner = new HtmlCleaner();
		}
	}	
	
	
	public CUHKLexiWeb(ConversionTable ctable){
		this(false);
		this.ctable = ctable;
	}

	static final CharsetEncoder encoder = Charset.forName("Big5").newEncoder();
	public final String getQueryURL(String utfChar) throws CharacterCodingException{
		sbQuery.setLength(sbQueryLength);
		CharBuffer  inBuf =  CharBuffer.wrap(utfChar);
		// Two bytes hold one double-byte Big5 character, and the loop escapes both bytes of this
		// array, so bytes A4 and 40 give queryURL followed by %a4%40.
		ByteBuffer outbuf = ByteBuffer.allocate(2);   
		
        encoder.encode(inBuf,outbuf,true);
        byte b5bytes[] = outbuf.array();
        for (byte b : b5bytes) {
        	// Each byte is percent-escaped in hex; the Formatter takes a negative byte as unsigned,
        	// so a byte of 0xA4 is formatted as %a4.
        	fmtURL.format("%%%x", b);
        }
        return sbQuery.toString();
	}	
	
	@Override
	public ParsedPhonoData getPhonoData(char utfChar) 
			     throws IOException {
		InputStreamReader input = getURLStream(Character.toString(utfChar));
		
		TagNode rootNode;
		try {
			rootNode = htmlCleaner.clean(input);
		} finally {
			input.close();
		}
		
		TagNode tableNodes[] = rootNode.getElementsByName("table", true);
		// A page with fewer than four tables counts as having no entry and gives null; the code
		// below reads tables 0, 1 and 3.
		if (tableNodes.length < 4){
			return null;
		}
		ParsedPhonoData result = new ParsedPhonoData(utfChar);
		
		// Cells are read by fixed position: 0 holds the character, 2 a link around the radical
		// image, 4 and 6 links with strokes and type, 9 the Big5 code and 11 the cjCode value. A
		// different layout makes these lookups throw.
		TagNode tdNodes[] = tableNodes[0].getElementsByName("td", true);
		result.setBig5Char(tdNodes[0].getText().charAt(0));
		result.setRadical(resolveRadical(tdNodes[2].getElementsByName("a", false)[0].getElementsByName("img", false)[0]));
		result.setStrokes(tdNodes[4].getElementsByName("a", false)[0].getText().toString());
		result.setCharType(tdNodes[6].getElementsByName("a", false)[0].getText().toString());
		result.setBig5Code(tdNodes[9].getText().toString());
		result.setCjCode(tdNodes[11].getText().toString());
		
		// Table 3 gives the Putonghua reading from cell 3 and the English text from cell 7, each
		// from the first font element inside.
		tdNodes = tableNodes[3].getElementsByName("td", true);
		result.setPutongHua(tdNodes[3].getElementsByName("font", true)[0].getText().toString());
		result.setEngDesc(tdNodes[7].getElementsByName("font", true)[0].getText().toString());
		
		//Parse phonological data.
		parse(tableNodes[1].getElementsByName("tr", true), result);
		return result;
	}
	
	
	/**
	 * Row 0 is skipped, so phos has one slot per remaining row and row i fills slot i-1. In each
	 * row, cell 0 gives the syllable, 1 the sound link, 3 homophones and the same-reading link, 4
	 * the three similarity links, and 5 both explanation and examples.
	 */
	public static void parse(TagNode node[], ParsedPhonoData phd) throws IOException{
		ParsedPhonoData.Phono phos[] = new ParsedPhonoData.Phono[node.length - 1];
		for (int i=1; i<node.length; i++){
			TagNode tds[] = node[i].getElementsByName("td", true);
			String syllable = getSyllable(tds[0]);
			
			String vocalURL = getVocalURL(tds[1]);
			char[] homoPhones = getHomoPhones(tds[3]);
			String[] similarities = getSimilarities(tds[4]);
			String explaination = getExplaination(tds[5]);
			// getExamples removes attributes and links inside the divs of cell 5, changing the
			// tree; getExplaination skips divs, so it reads the same text either way.
			String examples[] = getExamples(tds[5]);
			
			phos[i-1] = phd.new Phono(homoPhones, syllable, examples, explaination, vocalURL);
			phos[i-1].sameInitFinal = similarities[0]; 
			phos[i-1].sameFinalTone = similarities[1];
			phos[i-1].sameInitTone  = similarities[2];
			phos[i-1].samePhono     = getSamePhonoURL(tds[3]);
		}
		phd.setPhonoData(phos);
	}
	
	/**
	 * Scanning backwards returns the last link whose href starts with pho-rel.php, made absolute
	 * with lexiURL, or null when none matches.
	 */
	protected static String getSamePhonoURL(TagNode node) throws IOException{
		TagNode[] n = node.getElementsByName("a", true);
		String s = null;
		for(int i=n.length-1; i>=0; i--){
			if (n[i].getAttributeByName("href").startsWith("pho-rel.php")){
				s = lexiURL + n[i].getAttributeByName("href");
				break;
			}
		}
		
		return s;
	}
	
	/**
	 * Each option value is a relative link, and the pair of s1=, s2= and s3= parameters it carries
	 * picks its slot. s1 with s2 goes to slot 0 (sameInitFinal), s2 with s3 to slot 1
	 * (sameFinalTone), and s1 with s3 to slot 2 (sameInitTone). A value with all three fills every
	 * slot, a later match overwrites an earlier one, and a pair never seen leaves its slot null.
	 */
	protected static String[] getSimilarities(TagNode node) throws IOException{
		String[] sim = new String[3];
		Arrays.fill(sim, null);
		TagNode[] options = node.getElementsByName("option", true);
		for (TagNode option : options) {
			String url = option.getAttributeByName("value");
			boolean s1 = (url.contains("s1="));
			boolean s2 = (url.contains("s2="));
			boolean s3 = (url.contains("s3="));
			if (s1 && s2) sim[0] = lexiURL + url;
			if (s2 && s3) sim[1] = lexiURL + url;
			if (s1 && s3) sim[2] = lexiURL + url;
			
		}
		return sim;
	}
	
	protected static String getSyllable(TagNode node) throws IOException{
		StringBuilder sb = new StringBuilder();
		flattenNode(node.getChildren(), sb);
		return sb.toString();
	}
	
	/**
	 * Uses the first element whose target is sound and takes everything after sound.php?s=, which
	 * is 12 characters long, hence idx+12. An href of sound.php?s=abc becomes lexiURL +
	 * sound/abc.wav. Without such an element or marker the result is null.
	 */
	protected static String getVocalURL(TagNode node){
		String s = null;
		TagNode sn[] = node.getElementsByAttValue("target", "sound", true, false); 
		
		if (sn != null && sn.length > 0){
			String url = sn[0].getAttributeByName("href");
			int idx = url.indexOf("sound.php?s=");
			if (idx >= 0){
				s = lexiURL + "sound/" + url.substring(idx+12) + ".wav";
			}
		}
		return s;
	}
	
	/**
	 * Each div becomes one example, with its style attribute and anchor children removed from the
	 * tree first. The remaining texts are joined with ", " and split on it again, so a cell with
	 * no divs gives an array holding one empty string.
	 */
	protected static String[] getExamples(TagNode node){
		TagNode divs[] = node.getElementsByName("div", true);
		StringBuilder sb = new StringBuilder();
		for (TagNode n : divs){
			if (sb.length()>0) sb.append(", ");
			n.removeAttribute("style");
			TagNode as[] = n.getElementsByName("a", true);
			if (as != null) {
				for (TagNode c : as){
					n.removeChild(c);
				}
			}
			sb.append(n.getText());
		}
		return sb.toString().split(", ");
	}
	
	protected static String getExplaination(TagNode node) throws IOException{
		StringBuilder sb = new StringBuilder();
		flattenNode(node.getChildren(), sb);
		return sb.toString();
	}
	
	/**
	 * The first pass counts anchors whose href starts with search.php? to size the array exactly.
	 * The second pass stores the first character of each one's text in page order.
	 */
	protected static char[] getHomoPhones(TagNode node) {
		TagNode hrefs[] = node.getElementsByName("a", true);
		int cnt =0;
		char result[];
		for (TagNode n : hrefs) {
			 if(n.getAttributeByName("href").startsWith("search.php?")) cnt++;  
		}

		result = new char[cnt];
		cnt= 0;
		for (TagNode n : hrefs){
			if (n.getAttributeByName("href").startsWith("search.php?")){
				result[cnt++] = n.getText().charAt(0);
			}
		}
		
		return result;
	}
	
	
	
	/**
	 * Writes each element except div back as a tag with its attributes, in the map's iteration
	 * order, with its children in between; a div is dropped together with everything it contains.
	 * Text nodes are appended through toString, and other node types are ignored, so <b
	 * class="x">ab</b> comes out unchanged.
	 */
	public static void flattenNode(List<?> list, StringBuilder sb){
		for(Object item : list){
			if (item instanceof TagNode){
				TagNode n = (TagNode)item;
				if (n.getName().compareTo("div") != 0){
					sb.append("<");
					sb.append(n.getName());
					Map<String, String> attributes = n.getAttributes();
					Set<String> keys = attributes.keySet();
					for (String k : keys){
						sb.append(' ');
						sb.append(k);
						sb.append("=\"");
						sb.append(attributes.get(k));
						sb.append('"');
					}
					sb.append(">");
					flattenNode(n.getChildren(), sb);
					sb.append("</");
					sb.append(n.getName());
					sb.append(">");
				}
			}else if (item instanceof ContentNode){
				sb.append(item.toString());
			}
		}
	}
	
	
	protected static char resolveRadical(TagNode n){
		String src = n.getAttributeByName("src");
		char c;
		if (src.startsWith(radicalPath)){
			// The number sits between radicalPath and a four-character ending, so img/rad/rad12
			// plus four characters gives 12 and radicals[11]; any other src yields '?'.
			int i = Integer.parseInt(src.substring(radicalPath.length(), src.length()-4));
			c = radicals[i-1];
		}else{
			c = '?';
		}
		return c;
	}
	protected InputStreamReader getURLStream(String utfChar) throws IOException{
		InputStreamReader reader = null;
		
		if (debug){
			String strFile = "C:\\Users\\example\\Documents\\My Dropbox\\Android\\ToParse.html";
			reader = new InputStreamReader(new FileInputStream(strFile), "big5");
		}else{
			URL lexiURL = new URL(getQueryURL(utfChar));
			URLConnection conn = lexiURL.openConnection();
			// The current phonoSystem is sent as the cookie value with every query.
			conn.setRequestProperty("Cookie", cookieName + "=" + phonoSystem + "; path=" + cookiePath);
			reader = new InputStreamReader(conn.getInputStream(), "big5");
		}
		return reader;
	}
}
