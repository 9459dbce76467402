/*
 * Stand-in for the Lexi-can site, which can't be reached here. It answers search.php, pho-rel.php and
 * sound/<id>.wav from chars.txt beside it, in Big5 pages laid out as CUHKLexiWeb and PhonoSearch read
 * the site's, with the syllables in the notation that the Canton cookie names. It runs in-process on
 * loopback, and the JVM's proxy setting sends the app's fixed URLs to it.
 */
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LexiSite {
	static final Charset BIG5 = Charset.forName("Big5");
	static final String[] INITIALS = {"gw", "kw", "ng", "b", "p", "m", "f", "d", "t", "n", "l", "g", "k", "h", "w", "z", "c", "s", "j"};
	// Replacements that turn Jyutping into notation 1 to 7; notation 3 and 7 also mark the tone with images.
	static final String[][] NOTATIONS = {
		{},
		{"j", "y", "z", "j", "c", "ch", "eo", "eu", "oe", "eu"},
		{"z", "dz", "c", "ts", "ng", img("n_g"), "oe", img("oe_g"), "eo", img("oe_g")},
		{"z", "dz", "c", "ts", "j", "y", "eo", "oe"},
		{"j", "y", "eo", "oe"},
		{"j", "y", "z", "j", "c", "ch", "eo", "eu", "oe", "eu", "aa", "a"},
		{"j", "y", "z", "j", "c", "ch", "eo", "eu", "oe", "eu"}};

	final Map<Character, String[]> chars = new HashMap<>();
	final List<String[]> readings = new ArrayList<>();
	final HttpServer server;

	public LexiSite() throws IOException {
		for (String line : Files.readAllLines(Paths.get("stubs/site/chars.txt"))) {
			String[] f = line.split("\t");
			if (f.length == 6)
				chars.put(f[0].charAt(0), f);
			else if (f.length == 5)
				readings.add(f);
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/Lexis/lexi-can/", this::answer);
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
	}

	public void stop() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
	}

	void answer(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = new HashMap<>();
		String query = ex.getRequestURI().getRawQuery();
		for (String p : query == null ? new String[0] : query.split("&")) {
			String[] kv = p.split("=", 2);
			try {
				q.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", BIG5));
			} catch (IllegalArgumentException e) {
				// bytes that no character gives: nothing is held for them
			}
		}
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		int sys = cookie != null && cookie.matches("(?s).*Canton=[1-7].*") ? cookie.charAt(cookie.indexOf("Canton=") + 7) - '0' : 1;
		byte[] body = null;
		if (path.endsWith("/search.php"))
			body = search(q.get("q"), sys).getBytes(BIG5);
		else if (path.endsWith("/pho-rel.php"))
			body = related(q, sys).getBytes(BIG5);
		else if (path.matches(".*/sound/\\d+\\.wav"))
			for (String[] r : readings)
				if (path.endsWith("/" + r[2] + ".wav"))
					body = wav(Integer.parseInt(r[2]));
		ex.getResponseHeaders().set("Content-Type", path.endsWith(".wav") ? "audio/wav" : "text/html; charset=big5");
		ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			if (body != null)
				out.write(body);
		}
	}

	String search(String ch, int sys) {
		String[] c = ch == null || ch.length() != 1 ? null : chars.get(ch.charAt(0));
		if (c == null)
			return "<html><body>沒有此字的資料</body></html>";
		byte[] b5 = ch.getBytes(BIG5);
		int code = (b5[0] & 0xff) << 8 | (b5[1] & 0xff);
		StringBuilder sb = new StringBuilder("<html><body><table><tr><td>").append(ch)
				.append("</td><td>部首</td><td><a href=\"radical.php?r=").append(c[1]).append("\"><img src=\"img/rad/rad").append(c[1]).append(".gif\"></a></td>")
				.append("<td>筆劃</td><td><a href=\"stroke.php?s=").append(c[2]).append("\">").append(c[2]).append("</a></td>")
				.append("<td>字類</td><td><a href=\"type.php\">").append(code < 0xC940 ? "常用字" : "次常用字").append("</a></td></tr>")
				.append("<tr><td>編碼</td><td>Big5</td><td>").append(String.format("%04X", code)).append("</td><td>倉頡</td><td>").append(c[3]).append("</td></tr></table>")
				.append("<table><tr><th>粵音</th><th>發音</th><th></th><th>同音字</th><th>相關</th><th>解釋及例子</th></tr>");
		for (String[] r : readings) {
			if (!r[0].equals(ch))
				continue;
			String[] p = split(r[1]);
			sb.append("<tr><td>").append(notation(r[1], sys)).append("</td><td>");
			if (!r[2].equals("-"))
				sb.append("<a href=\"sound.php?s=").append(r[2]).append("\" target=\"sound\">發音</a>");
			sb.append("</td><td></td><td>");
			for (String[] h : readings)
				if (h[1].equals(r[1]) && !h[0].equals(ch))
					sb.append(link(h[0]));
			sb.append("<a href=\"pho-rel.php?s1=").append(p[0]).append("&s2=").append(p[1]).append("&s3=").append(p[2]).append("\">更多</a></td><td><select>")
					.append("<option value=\"pho-rel.php?s1=").append(p[0]).append("&s2=").append(p[1]).append("\">同聲同韻</option>")
					.append("<option value=\"pho-rel.php?s2=").append(p[1]).append("&s3=").append(p[2]).append("\">同韻同調</option>")
					.append("<option value=\"pho-rel.php?s1=").append(p[0]).append("&s3=").append(p[2]).append("\">同聲同調</option></select></td><td>")
					.append(r[3]);
			for (String e : r[4].split("/"))
				sb.append("<div>").append(e).append("</div>");
			sb.append("</td></tr>");
		}
		return sb.append("</table><table><tr><td>其他資料</td></tr></table><table><tr><td>普通話</td><td>拼音</td><td>:</td><td><font>").append(c[4])
				.append("</font></td></tr><tr><td>英文</td><td>解釋</td><td>:</td><td><font>").append(c[5]).append("</font></td></tr></table></body></html>").toString();
	}

	String related(Map<String, String> q, int sys) {
		Map<String, StringBuilder> found = new LinkedHashMap<>();
		for (String[] r : readings) {
			String[] p = split(r[1]);
			if ((q.containsKey("s1") || q.containsKey("s2") || q.containsKey("s3"))
					&& (!q.containsKey("s1") || q.get("s1").equals(p[0])) && (!q.containsKey("s2") || q.get("s2").equals(p[1]))
					&& (!q.containsKey("s3") || q.get("s3").equals(p[2])))
				found.computeIfAbsent(r[1], k -> new StringBuilder()).append(link(r[0]));
		}
		StringBuilder sb = new StringBuilder("<html><body><table><tr><th>粵音</th><th>字數</th><th>字</th></tr>");
		for (Map.Entry<String, StringBuilder> e : found.entrySet())
			sb.append("<tr><td>").append(notation(e.getKey(), sys)).append("</td><td>").append(e.getValue().length())
					.append("</td><td>").append(e.getValue()).append("</td></tr>");
		return sb.append("</table></body></html>").toString();
	}

	static String link(String ch) {
		return "<a href=\"search.php?q=" + URLEncoder.encode(ch, BIG5) + "\">" + ch + "</a>";
	}

	static String img(String name) {
		return "<img src=\"img/sound_char/" + name + ".gif\">";
	}

	/** Jyutping as initial, final and tone. */
	static String[] split(String jp) {
		String ini = "";
		for (String i : INITIALS)
			if (jp.startsWith(i) && jp.length() > i.length() + 1) {
				ini = i;
				break;
			}
		return new String[] {ini, jp.substring(ini.length(), jp.length() - 1), jp.substring(jp.length() - 1)};
	}

	static String notation(String jp, int sys) {
		String s = jp.substring(0, jp.length() - 1);
		int tone = jp.charAt(jp.length() - 1) - '0';
		String[] pairs = NOTATIONS[sys - 1];
		for (int i = 0; i < pairs.length; i += 2)
			s = s.replace(pairs[i], pairs[i + 1]);
		if (sys == 3)
			return s + img(tone + "_b");
		if (sys != 7)
			return s + tone;
		// Yale with tone marks: the first vowel carries the mark of tones 1, 2, 4 and 5, and an h follows the vowels of tones 4 to 6.
		int v = 0;
		while (v < s.length() - 1 && "aeiou".indexOf(s.charAt(v)) < 0)
			v++;
		int end = v;
		while (end < s.length() && "aeiou".indexOf(s.charAt(end)) >= 0)
			end++;
		String mark = tone == 3 || tone == 6 ? s.substring(v, v + 1) : img(s.charAt(v) + "" + tone);
		return s.substring(0, v) + mark + s.substring(v + 1, end) + (tone >= 4 ? "h" : "") + s.substring(end);
	}

	/**
	 * Every sound here is a generated sine tone, 4000 unsigned 8-bit mono samples at 8000 Hz, so
	 * it lasts 500 ms at a pitch of 200 + 20 × id Hz; for id 7 that is 340 Hz. It is not a
	 * recorded syllable.
	 */
	static byte[] wav(int id) {
		int n = 4000;
		ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
				.putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(n);
		for (int i = 0; i < n; i++)
			b.put((byte) (128 + 100 * Math.sin(2 * Math.PI * (200 + 20 * id) * i / 8000)));
		return b.array();
	}
}
