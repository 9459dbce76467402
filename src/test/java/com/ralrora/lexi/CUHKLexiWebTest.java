/*
 * Checks CUHKLexiWeb and its helpers against pages served by the local LexiSite: parsing a
 * character page into ParsedPhonoData, building Big5 query URLs, limiting the phonetic system to 1
 * through 7, carrying a parsed page through a Parcel, and reading the two binary conversion
 * tables. Each test starts a fresh site in setUp, and tearDown stops it.
 */
package com.ralrora.lexi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Parcel;

import com.ralrora.android.cantonese.SimpToTradChineseTable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import site.LexiSite;

@RunWith(RobolectricTestRunner.class)
public class CUHKLexiWebTest {
	/**
	 * Prefix of every related-sounds link expected in a parsed reading.
	 */
	static final String REL = CUHKLexiWeb.lexiURL + "pho-rel.php?";
	LexiSite site;
	CUHKLexiWeb web = new CUHKLexiWeb();

	@Before
	public void setUp() throws Exception {
		site = new LexiSite();
	}

	@After
	public void tearDown() {
		site.stop();
	}

	@Test
	public void parsesEveryPartOfAPage() throws Exception {
		ParsedPhonoData d = web.getPhonoData('行');
		assertEquals('行', d.getBig5Char());
		assertEquals('行', d.getRadical());
		assertEquals("6", d.getStrokes());
		// A6E6 is below C940, the boundary the site uses between the two character types.
		assertEquals("常用字", d.getCharType());
		assertEquals("A6E6", d.getBig5Code());
		assertEquals("HONN", d.getCjCode());
		assertEquals("xing2", d.getPutongHua());
		assertEquals("walk; row; conduct", d.getEngDesc());
		ParsedPhonoData.Phono[] p = d.getPhonoData();
		assertEquals(4, p.length);
		assertEquals("haang4", p[0].syllable);
		// The site's sound.php?s=7 link is turned into an absolute URL for sound/7.wav.
		assertEquals(CUHKLexiWeb.lexiURL + "sound/7.wav", p[0].vocalURL);
		assertEquals("行路", p[0].explaination);
		assertArrayEquals(new String[] {"步行", "行走"}, p[0].examples);
		assertEquals(0, p[0].homoPhones.length);
		assertEquals(REL + "s1=h&s2=aang", p[0].sameInitFinal);
		assertEquals(REL + "s2=aang&s3=4", p[0].sameFinalTone);
		assertEquals(REL + "s1=h&s3=4", p[0].sameInitTone);
		assertEquals(REL + "s1=h&s2=aang&s3=4", p[0].samePhono);
		// The fourth reading has no sound link on the page, so its vocalURL is null rather than
		// empty.
		assertNull(p[3].vocalURL);
		assertArrayEquals(new char[] {'幸'}, p[3].homoPhones);
		// A character the site has no data for gives null rather than an empty result.
		assertNull(web.getPhonoData('貓'));
	}

	@Test
	public void queryUrlCarriesTheBig5BytesOfOneCharacter() throws Exception {
		// The two Big5 bytes of the character are percent-encoded in lowercase hex; 中 is A4A4 in
		// Big5, so the URL ends in %a4%a4.
		assertEquals(CUHKLexiWeb.queryURL + "%a4%a4", web.getQueryURL("中"));
		assertEquals(CUHKLexiWeb.queryURL + "%a6%e6", web.getQueryURL("行"));
	}

	@Test
	public void phonoSystemIsOneToSeven() {
		web.setPhonoSystem(1);
		web.setPhonoSystem(7);
		for (int wrong : new int[] {0, 8})
			try {
				web.setPhonoSystem(wrong);
				fail();
			} catch (IllegalArgumentException expected) {
			}
		// Each rejected value throws and leaves the last accepted value, 7, in place.
		assertEquals(7, web.getPhonoSystem());
	}

	@Test
	public void aParsedPageSurvivesTheParcel() throws Exception {
		ParsedPhonoData d = web.getPhonoData('行');
		Parcel parcel = Parcel.obtain();
		d.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		ParsedPhonoData back = ParsedPhonoData.CREATOR.createFromParcel(parcel);
		assertEquals(d.getBig5Char() + d.getBig5Code() + d.getRadical() + d.getStrokes() + d.getCjCode() + d.getPutongHua() + d.getEngDesc(),
				back.getBig5Char() + back.getBig5Code() + back.getRadical() + back.getStrokes() + back.getCjCode() + back.getPutongHua() + back.getEngDesc());
		assertEquals(d.getPhonoData().length, back.getPhonoData().length);
		for (int i = 0; i < d.getPhonoData().length; i++) {
			ParsedPhonoData.Phono a = d.getPhonoData()[i], b = back.getPhonoData()[i];
			assertArrayEquals(new Object[] {a.syllable, a.vocalURL, a.explaination, a.samePhono, a.sameInitFinal, a.sameFinalTone, a.sameInitTone},
					new Object[] {b.syllable, b.vocalURL, b.explaination, b.samePhono, b.sameInitFinal, b.sameFinalTone, b.sameInitTone});
			assertArrayEquals(a.homoPhones, b.homoPhones);
			assertArrayEquals(a.examples, b.examples);
		}
		d.getPhonoData()[0].examples = new String[0];
		// Writing again from position 0 overwrites the first copy, so the second read sees the
		// changed reading.
		parcel.setDataPosition(0);
		d.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		ParsedPhonoData.Phono bare = ParsedPhonoData.CREATOR.createFromParcel(parcel).getPhonoData()[0];
		// haang4 already has no homophones, so with its examples emptied too, both lines print
		// their label with nothing after it.
		assertTrue(bare.toString().contains("\nhomos: \nexamples: \n"));
	}

	@Test
	public void conversionTablesFindEachKeyWhateverItsOrder() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// writeChars writes each character as two big-endian bytes, in pairs of key then value;
		// the keys 学, 会 and 国 are not in code order.
		out.writeChars("学學会會国國");
		ConversionTable jp = new ConversionTable(new ByteArrayInputStream(bytes.toByteArray()));
		// A longer string gives the conversion of its first character.
		assertEquals("學", jp.getConversion("学校"));
		assertEquals("國", jp.getConversion("国"));
		assertEquals("會", jp.getConversion("会"));
		assertNull(jp.getConversion("中"));
		bytes.reset();
		out.writeChar('后');
		// The simplified table is a character, a count, then that many traditional characters; 后
		// is written before 东 although its code is higher.
		out.writeInt(2);
		out.writeChars("後后");
		out.writeChar('东');
		out.writeInt(1);
		out.writeChar('東');
		SimpToTradChineseTable sc = new SimpToTradChineseTable(new ByteArrayInputStream(bytes.toByteArray()));
		assertArrayEquals(new char[] {'後', '后'}, sc.getTradChinese('后'));
		assertArrayEquals(new char[] {'東'}, sc.getTradChinese('东'));
		assertNull(sc.getTradChinese('中'));
	}
}
