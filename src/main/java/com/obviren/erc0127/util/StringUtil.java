/*
 * Static helpers for text, time and data conversion: reading streams and raw resources into
 * strings, splitting and trimming English words, formatting sizes, dates and durations (many with
 * Korean unit labels), parsing timestamps, composing Hangul syllables, zipping and Base64-wrapping
 * text, and computing words per minute. The methods keep no shared state except two lazily filled
 * word sets and the GMT_FORMAT parser. Every other date helper builds a new SimpleDateFormat on
 * each call, in the default locale and time zone. Duration formatters take milliseconds unless
 * their parameter is named sec.
 */
package com.obviren.erc0127.util;

import android.content.Context;
import android.util.Log;

import com.obviren.erc0127.model.Sentence;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class StringUtil {

	/**
	 * Reads line by line with the platform default charset and joins the lines with their
	 * terminators dropped, so "a\nb" yields "ab". A null stream returns null, and the stream is
	 * left open for the caller to close, as getRawString does.
	 */
	public static String getStringFromInputStream(InputStream is) throws IOException {
		if (is == null) return null;

		StringBuilder sb = new StringBuilder();
		InputStreamReader isr = new InputStreamReader(is);
		BufferedReader br = new BufferedReader(isr);

		String str = null;
		while((str = br.readLine()) != null) {
			sb.append(str);
		}

		return sb.toString();
	}

	/**
	 * Same reading, but appends "\n" after every line, so "\r\n" endings become "\n". The result
	 * ends with a newline unless the stream is empty, which gives "".
	 */
	public static String getStringFromInputStreamWithNL(InputStream is) throws IOException {
		if (is == null) return null;

		StringBuilder sb = new StringBuilder();
		InputStreamReader isr = new InputStreamReader(is);
		BufferedReader br = new BufferedReader(isr);

		String str = null;
		while((str = br.readLine()) != null) {
			sb.append(str);
			sb.append("\n");
		}

		return sb.toString();
	}

	/**
	 * Splits whole seconds into minutes and a remainder: 125 gives "2 min 5 sec". Integer division
	 * already truncates, so floor changes nothing for positive input.
	 */
	public static String getStringFromSec(int sec) {
		int min = (int)Math.floor(sec / 60);
		sec %= 60;
		return String.format("%d min %d sec", min, sec);
	}

	/**
	 * Splits only on the space character, trims each piece and drops pieces that are empty after
	 * trimming, such as those from repeated spaces. Pipe characters survive this step.
	 */
	public static List<String> splitSentenceStep1(String str) {
		//Fka|stands|for's|plasterer||
		String[] ws = str.split(" ");
		List<String> ws2 = new ArrayList<String>();
		for (String w : ws) {
			String word = w.trim();
			if (word.length() > 0) {
				ws2.add(word);
			}
		}
		return ws2;
	}

	/**
	 * Runs splitSentenceStep1 and then deletes every '|' from each word. A word made only of pipes
	 * becomes "" and is still kept in the list.
	 */
	public static List<String> splitSentenceStep2(String str) {
		List<String> ws2 = splitSentenceStep1(str);
		List<String> ws3 = new ArrayList<String>();
		for (String w : ws2) {
			String word = w.replace("|", "");
			ws3.add(word);
		}
		return ws3;
	}

	/**
	 * Filled by isPrepositionOrArticle on its first call. It holds only "a", "an" and "the", which
	 * are matched against the lower-cased word.
	 */
	static Set<String> prepositionArticles = null;

	private static boolean isPrepositionOrArticle(String word) {
		if (prepositionArticles == null) {
			prepositionArticles = new HashSet<String>();
			prepositionArticles.add("a");
			prepositionArticles.add("an");
			prepositionArticles.add("the");
		}
		return prepositionArticles.contains(word.toLowerCase());
	}

	/**
	 * Returns each character of str as a one-character string, duplicates included, but only when
	 * lang is "en". Any other language yields an empty list.
	 */
	public static List<String> getUniqueChars(String str, String lang) {
		List<String> chars = new ArrayList<String>();
		if ("en".equals(lang)) {
			for (int i = 0; i < str.length(); i++) {
				chars.add(String.valueOf(str.charAt(i)));
			}
		}
		return chars;
	}

	/**
	 * Cuts everything before the first and after the last ASCII letter, then lower-cases: "¡Hello,
	 * World!" gives "hello, world". With no ASCII letter, start stays 0 and end stays the length,
	 * so the whole string comes back lower-cased. Null input returns null.
	 */
	public static String normalizeString(String str) {
		if (str != null) {
			int start = 0;
			int end = str.length();
			for (int i = 0; i < str.length(); i++) {
				char ch = str.charAt(i);
				if ((('a' <= ch) && (ch <= 'z')) ||
					(('A' <= ch) && (ch <= 'Z'))) {
					start = i;
					break;
				}
			}
			for (int i = str.length() - 1; i >= 0; i--) {
				char ch = str.charAt(i);
				if ((('a' <= ch) && (ch <= 'z')) ||
					(('A' <= ch) && (ch <= 'Z'))) {
					end = i + 1;
					break;
				}
			}

			return str.substring(start, end).toLowerCase();
		}
		return null;
	}

	/**
	 * Decimal units of 1000 and 1000000, not powers of 1024.
	 */
	private static final float MEGA = 1000f * 1000f;
	private static final float KILO = 1000f;

	/**
	 * Picks the largest unit that the size strictly exceeds: 1500000 gives "1.50 MB", 1500 gives
	 * "1.50 KB", and exactly 1000 gives "1000.00 bytes". The decimal separator follows the default
	 * locale.
	 */
	public static String getSizeString(int byteCount) {
		float size = byteCount;
		if (size > MEGA) {
			return String.format("%.2f MB", size / MEGA);
		} else if (size > KILO) {
			return String.format("%.2f KB", size / KILO);
		} else {
			return String.format("%.2f bytes", size / 1f);
		}
	}

	/**
	 * Copies the elements in order into a new mutable ArrayList; a null array throws.
	 */
	public static <T> List<T> arrayListWithArray(T[] array) {
		List<T> list = new ArrayList<T>();
		for (T obj : array) {
			list.add(obj);
		}
		return list;
	}

	public static String getCurDate() {
		SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd");
		return dt.format(new Date());
	}

	public static String getCurTime() {
		SimpleDateFormat dt = new SimpleDateFormat("HH:mm:ss");
		return dt.format(new Date());
	}

	/**
	 * Fourteen digits with no separators, so values from one time zone sort in time order as text.
	 */
	public static String getCurTime2() {
		SimpleDateFormat dt = new SimpleDateFormat("yyyyMMddHHmmss");
		return dt.format(new Date());
	}

	public static String getNowDateString() {
		return getDateString(new Date());
	}

	public static String getNowDateString2() {
		return getDateString2(new Date());
	}

	/**
	 * Unlike variants 2 to 6, this does not check for null, so a null date throws.
	 */
	public static String getDateString(Date date) {
		SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return dt.format(date);
	}

	public static String getDateString2(Date date) {
		if (date != null) {
			SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd");
			return dt.format(date);
		}
		return null;
	}

	public static String getDateString3(Date date) {
		if (date != null) {
			SimpleDateFormat dt = new SimpleDateFormat("yyyy년 MM월 dd일");
			return dt.format(date);
		}
		return null;
	}

	public static String getDateString4(Date date) {
		if (date != null) {
			// 7월8일
			SimpleDateFormat dt = new SimpleDateFormat("M월d일");
			return dt.format(date);
		}
		return null;
	}

	public static String getDateString5(Date date) {
		if (date != null) {
			// 7월8일 18시 20분
			SimpleDateFormat dt = new SimpleDateFormat("M월d일 HH시 mm분");
			return dt.format(date);
		}
		return null;
	}

	/**
	 * "a" is the locale's AM/PM marker and "h" is the 1 to 12 hour, as in the sample.
	 */
	public static String getDateString6(Date date) {
		if (date != null) {
			// 오전 10시 22분
			SimpleDateFormat dt = new SimpleDateFormat("a h시 mm분");
			return dt.format(date);
		}
		return null;
	}

	/**
	 * Parses the pattern that getDateString writes. A parse failure is swallowed and returns null.
	 * Parsing is lenient by default, so a month of 13 rolls over instead of failing.
	 */
	public static Date getDateFromString(String str) {
		SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			return dt.parse(str);
		} catch (ParseException e) {
		}
		return null;
	}

	public static Date getDateFromString2(String str) {
		SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd");
		try {
			return dt.parse(str);
		} catch (ParseException e) {
		}
		return null;
	}

	/**
	 * Maps "krcc" and "encc", compared in lower case, to Korean names for Korean and English, and
	 * returns any other code unchanged. A null lang throws.
	 */
	public static String getLanguageFromSMI(String lang) {
		if ("krcc".equals(lang.toLowerCase())) {
			return "한국어";
		} else if ("encc".equals(lang.toLowerCase())) {
			return "영어";
		}
		return lang;
	}

	/**
	 * Splits milliseconds into fields: 3725000 gives "01:02:05", and 125000 gives "02:05" because
	 * the hour field is dropped when it is zero.
	 */
	public static String getTimeString(long value) {
		int h, m, s;
		h = (int)((value / (1000 * 60 * 60)) % 60);
		m = (int)((value / (1000 * 60)) % 60);
		s = (int)((value / (1000)) % 60);

		if (h > 0) {
			return String.format("%02d:%02d:%02d", h, m, s);
		} else {
			return String.format("%02d:%02d", m, s);
		}
	}

	/**
	 * Same split, but from whole seconds and always with three fields: 59 gives "00:00:59".
	 */
	public static String getTimeString2(long sec) {
		int h, m, s;
		h = (int)((sec / (60 * 60)) % 60);
		m = (int)((sec / (60)) % 60);
		s = (int)((sec) % 60);

		return String.format("%02d:%02d:%02d", h, m, s);
	}

	/**
	 * Minutes and seconds only, and the modulo drops whole hours: 3725000 ms gives "02:05".
	 */
	public static String getTimeString3(long value) {

		int m = (int)((value / (1000 * 60)) % 60);
		int s = (int)((value / (1000)) % 60);

		return String.format("%02d:%02d", m, s);
	}

	/**
	 * Shows a single unit. Total minutes, with no wrap at 60, are shown once a minute has passed;
	 * otherwise seconds. 125000 gives "02분" and 45000 gives "45초".
	 */
	public static String getTimeString4(long value) {
		int m = (int)((value / (1000 * 60)));
		int s = (int)((value / (1000)) % 60);

		if (m > 0) {
			return String.format("%02d분", m);
		} else {
			return String.format("%02d초", s);
		}
	}

	/**
	 * Hours are floored, and partial minutes round up through ceil on a float division. So 61000
	 * ms shows 2 minutes, and 3660000 gives "1시 1분".
	 */
	public static String getTimeString5(long value) {
		int h = (int) Math.floor((value) / (1000 * 60 * 60));
		int m = (int) (Math.ceil((value) / (1000 * 60f)) % 60);

		if (h > 0) {
			return String.format("%d시 %d분", h, m);
		} else {
			return String.format("%d분", m);
		}
	}


	public static String getTimeString6(long value) {

		int h = (int)((value / (1000 * 60 * 60)) % 60);
		int m = (int)((value / (1000 * 60)) % 60);

		if (h > 0) {
			return String.format("%02d시간 %02d분", h, m);
		} else {
			return String.format("%02d분", m);
		}
	}
	public static String getTimeString7(long value) {

		int h = (int)((value / (1000 * 60 * 60)) % 60);
		int m = (int)((value / (1000 * 60)) % 60);
		int s = (int)((value / (1000)) % 60);

		if (h > 0) {
			return String.format("%02d시간 %02d분 %02d초", h, m, s);
		} else {
			return String.format("%02d분 %02d초", m, s);
		}
	}
	/**
	 * Seconds within the minute plus one truncated tenths digit: 12345 ms gives "12.3".
	 */
	public static String getTimeString8(long value) {
		int s = (int)((value / (1000)) % 60);
		int n = (int)(value % 1000) / 100;

		return String.format("%02d.%d", s, n);
	}

	public static String getTimeString9(long sec) {

		int h = (int)((sec / (60 * 60)) % 60);
		int m = (int)((sec / (60)) % 60);
		int s = (int)(sec % 60);

		if (h > 0) {
			return String.format("%02d시간 %02d분 %02d초", h, m, s);
		} else {
			return String.format("%02d분 %02d초", m, s);
		}
	}

	/**
	 * Always shows every field plus tenths: 3725400 ms gives "01:02:05.4".
	 */
	public static String getTimeString10(long value) {

		int h = (int)((value / (1000 * 60 * 60)) % 60);
		int m = (int)((value / (1000 * 60)) % 60);
		int s = (int)((value / (1000)) % 60);
		int n = (int)(value % 1000) / 100;

		return String.format("%02d:%02d:%02d.%d", h, m, s, n);
	}

	public static String getTimeString11(long value) {

		int h = (int)((value / (1000 * 60 * 60)) % 60);
		int m = (int)((value / (1000 * 60)) % 60);
		int s = (int)((value / (1000)) % 60);

		return String.format("이벤트 종료까지\n%02d시간 %02d분 %02d초", h, m, s);
	}

	/**
	 * Leading zero units are left out: 65000 ms gives "01분 05초", and 5000 gives "05초".
	 */
	public static String getTimeString12(long value) {

		int h = (int)((value / (1000 * 60 * 60)) % 60);
		int m = (int)((value / (1000 * 60)) % 60);
		int s = (int)((value / (1000)) % 60);

		if (h > 0) {
			return String.format("%02d시간 %02d분 %02d초", h, m, s);
		} else if (m > 0) {
			return String.format("%02d분 %02d초", m, s);
		} else {
			return String.format("%02d초", s);
		}
	}

	/**
	 * Whole days are removed first, so the hour field counts only the rest. 90061000 ms is
	 * 86400000 plus 3661000, giving "1일 01시간 01분 01초". The subtraction uses a long literal, so the
	 * product stays in long arithmetic.
	 */
	public static String getTimeString15(long value) {

		int d = (int)(value / (1000 * 60 * 60 * 24));
		if (d > 0) {
			value -= (1000L * 60 * 60 * 24 * d);
		}
		int h = (int)((value / (1000 * 60 * 60)) % 60);
		int m = (int)((value / (1000 * 60)) % 60);
		int s = (int)((value / (1000)) % 60);

		if (d > 0) {
			return String.format("%d일 %02d시간 %02d분 %02d초", d, h, m, s);
		} else if (h > 0) {
			return String.format("%02d시간 %02d분 %02d초", h, m, s);
		} else if (m > 0) {
			return String.format("%02d분 %02d초", m, s);
		} else {
			return String.format("%02d초", s);
		}
	}

	/**
	 * Minutes are not folded into hours: 3725 s gives "62분 05초".
	 */
	public static String getTimeString13(long sec) {

		int m = (int)((sec / (60)));
		int s = (int)(sec % 60);

		return String.format("%d분 %02d초", m, s);
	}

	public static String getTimeString14(long sec) {

		int h = (int)((sec / (60 * 60)) % 60);
		int m = (int)((sec / (60)) % 60);
		int s = (int)(sec % 60);

		if (h > 0) {
			return String.format("%02d:%02d:%02d", h, m, s);
		} else {
			return String.format("%02d:%02d", m, s);
		}
	}

	/**
	 * This overload takes epoch milliseconds and writes underscores with no time part, unlike
	 * getDateString(Date).
	 */
	public static String getDateString(long millis) {
		SimpleDateFormat dt = new SimpleDateFormat("yyyy_MM_dd");
		return dt.format(new Date(millis));
	}

	public static String getDateString5(long millis) {
		SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return dt.format(new Date(millis));
	}



	/* 숫자를 \\###,###,### 포멧으로 만듬 */
	public static String getNumberFormat(int value) {
		// Groups digits with the default locale's format: 1234567 gives "1,234,567" in English or
		// Korean locales.
		return NumberFormat.getInstance().format(value);
	}

	public static String getFileExtention(String url) {
		String ext = "dat";
		int li = url.lastIndexOf(".");
		if (li >= 0) {
			ext = url.substring(li + 1);
		}
		return ext;
	}

	/**
	 * Builds one precomposed Hangul syllable from conjoining jamo with the Unicode formula 0xAC00
	 * + (L − 0x1100)·21·28 + (V − 0x1161)·28 + (T − 0x11A7). One char is returned as is, two give
	 * a syllable with no final consonant, and three add the final. Initial 0x1100 with vowel
	 * 0x1161 gives 0xAC00. Any other count returns null.
	 */
	public static String stringFromChars(char[] chars, int numberOfChars) {
		if (numberOfChars == 1) {
			return String.valueOf(chars[0]);
		} else if (numberOfChars == 2) {
			return String.valueOf((char)(0xAC00 + (chars[0] - 0x1100) * 21 * 28 +
				(chars[1] - 0x1161) * 28));
		} else if (numberOfChars == 3) {
			return String.valueOf((char)(0xAC00 + (chars[0] - 0x1100) * 21 * 28 +
				(chars[1] - 0x1161) * 28 +
				(chars[2] - 0x11a7)));
		}

		return null;
	}

    /**
     * Shared parser with English day and month names and a numeric zone offset such as "+0900",
     * matching RFC 1123 style dates.
     */
    public static final SimpleDateFormat GMT_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);

    public static Date getDateFromGMTString(String str) {
        try {
            return GMT_FORMAT.parse(str);
        } catch (ParseException e) {
            Log.e("error", "", e);
        }
        return null;
    }

	/**
	 * Parses a yyyyMMddHHmmss timestamp and rewrites it through getDateString as "yyyy-MM-dd
	 * HH:mm:ss". Text that cannot be parsed is logged and yields null.
	 */
	public static String TStoreDateToMyDate(String str) {
		SimpleDateFormat dt = new SimpleDateFormat("yyyyMMddHHmmss");
		try {
			Date date = dt.parse(str);
			return StringUtil.getDateString(date);
		} catch (ParseException e) {
			Log.e("error", "", e);
		}
		return null;
	}

	/**
	 * Parses a clock time with a comma before the fraction and sums the calendar fields into
	 * milliseconds since midnight: "00:01:02,500" gives 62500. S counts milliseconds, so ",5"
	 * means 5 ms. Parse and read-back use the same default zone, so the zone cancels out. Failures
	 * propagate as ParseException.
	 */
	public static long getMillis(String str) throws ParseException {
		SimpleDateFormat dt = new SimpleDateFormat("HH:mm:ss,S");
		Date date = dt.parse(str);
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		long millis = cal.get(Calendar.HOUR_OF_DAY) * 60 * 60 *
			1000 + cal.get(Calendar.MINUTE) * 60 * 1000 + cal.get(Calendar.SECOND) * 1000 + cal.get(Calendar.
			MILLISECOND);
		return millis;
	}

	/**
	 * Uses HH:mm:ss.S when the text splits into three parts on ':', otherwise mm:ss.S. "01:02.3"
	 * gives 62003, because S counts milliseconds. A parse failure returns defaultValue, but a null
	 * str throws before parsing.
	 */
	public static int getMillis2(String str, int defaultValue) {
		SimpleDateFormat dt;
		if (str.split(":").length == 3) {
			dt = new SimpleDateFormat("HH:mm:ss.S");
		} else {
			dt = new SimpleDateFormat("mm:ss.S");
		}

		Date date;
		try {
			date = dt.parse(str);
		} catch (ParseException e) {
			return defaultValue;
		}

		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		int millis = cal.get(Calendar.HOUR_OF_DAY) * 60 * 60 *
			1000 + cal.get(Calendar.MINUTE) * 60 * 1000 + cal.get(Calendar.SECOND) * 1000 + cal.get(Calendar.
			MILLISECOND);
		return millis;
	}

	/**
	 * Loads a raw resource as one string with line breaks removed and closes the stream in
	 * finally. A read failure returns null.
	 */
	public static String getRawString(Context context, int id) {
		InputStream is = context.getResources().openRawResource(id);

		try {
			return StringUtil.getStringFromInputStream(is);
		} catch (IOException e) {}
		finally {
			try {
				is.close();
			} catch (IOException e1) {}
		}
		return null;
	}

	/**
	 * If the string ends in something other than an ASCII letter, keeps text only up to the last
	 * letter: "end!?" gives "end", and a string with no letter becomes "". A string that is null,
	 * empty or ends in a letter comes back unchanged.
	 */
	public static String trimTrailingPunctuation(String str) {
		if (str != null && str.length() > 0) {
			char c = str.charAt(str.length() - 1);
			if (('A' <= c && c <= 'Z') || ('a' <= c && c <= 'z')) {
				// ends with a letter, nothing to trim
			} else {
				int lastAlphabet = 0;
				for (int i = str.length() - 2; i >= 0; i--) {
					c = str.charAt(i);
					if (('A' <= c && c <= 'Z') || ('a' <= c && c <= 'z')) {
						lastAlphabet = i + 1;
						break;
					}
				}

				str = str.substring(0, lastAlphabet);
			}
		}
		return str;
	}

	static public final String SEMI_COLON = ";";

	/**
	 * Strips a plural s from words ending in lowercase s. From five letters up: "-es" after h, s
	 * or x loses two letters ("boxes" becomes "box"), other "-es" words lose one ("games" becomes
	 * "game"), "-ss" and "-ous" words stay, "'s" is cut, and any other word loses the s.
	 * Four-letter words lose the s unless listed. Shorter words are returned unchanged.
	 */
	public static String removeEndingSES(String word) {
		if (word != null && word.endsWith("s")) {
			if (word.length() >= 5) {
				if (word.endsWith("es")) {
					char c = word.charAt(word.length() - 3);
					if (c == 'h' || c == 's' || c == 'x') {
						return word.substring(0, word.length() - 2);
					} else {
						return word.substring(0, word.length() - 1);
					}
				} else if (word.endsWith("ss")) {
					return word;
				} else if (word.endsWith("'s")) {
					return word.substring(0, word.length() - 2);
				} else if (word.endsWith("ous")) {
					return word;
				} else {
					return word.substring(0, word.length() - 1);
				}
			} else if (word.length() == 4) {

				// The set is filled on the first four-letter call. The lookup is case-sensitive,
				// so only the lowercase forms are protected.
				if (fourLetterWordEndingS.size() <= 0) {
					String[] the4letterwords = {
						"this", "does", "less", "days", "news",
						"loss", "thus", "ways", "mass", "plus", "goes", "pass", "miss", "boss", "odds",
						"bass", "bias", "ours", "mess", "kiss", "tops", "axis", "hers", "lens", "nuts",
						"moss", "iris", "bats", "toss", "alas", "taps", "fuss", "eats", "jess", "axes",
						"bans", "sans", "ness", "opus", "onus", "piss", "oops", "hiss", "lass", "lees",
						"dais", "kris", "crus", "pons", "sass", "buss", "regs", "anus", "ibis", "tass",
						"diss", "alms", "joss", "muss", "gens", "doss", "nous", "ides", "fess", "suss",
						"epos", "suds", "puss", "mons", "fils", "dibs", "cuss", "cess", "nibs", "noes",
						"egis", "taws", "bris", "hols", "wuss", "orts", "daks", "yaws", "urbs", "yips",
						"lats", "urus", "lues", "naos", "upas", "iwis", "eyas", "ywis", "pyas", "ryas",
						"cabs", "dabs", "fabs", "gabs", "jabs"
					};

					for (String the4letterword : the4letterwords) {
						fourLetterWordEndingS.add(the4letterword);
					}
				}

				if (fourLetterWordEndingS.contains(word)) {
					return word;
				} else {
					return word.substring(0, word.length() - 1);
				}
			}
		}
		return word;
	}

	/**
	 * Starts empty, and the empty set tells removeEndingSES to fill it.
	 */
	static HashSet<String> fourLetterWordEndingS = new HashSet<String>();

	/**
	 * Encodes json with the default charset, stores it as one zip entry named "json", and passes
	 * the archive bytes to Base64.encodeWebSafe with true. The zip stream must be closed before
	 * toByteArray so the archive trailer is written. An IOException yields null.
	 */
	public static String zipAndBase64String(String json) {
		byte[] bs = json.getBytes();

		ByteArrayOutputStream baos;
		try {
			baos = new ByteArrayOutputStream();
			ZipOutputStream zipout = new ZipOutputStream(baos);
			ZipEntry entry = new ZipEntry("json");
			zipout.putNextEntry(entry);
			zipout.write(bs);
			zipout.closeEntry();
			zipout.close();
			baos.close();
			bs = baos.toByteArray();
			return Base64.encodeWebSafe(bs, true);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Reverses zipAndBase64String: decodes with Base64.decodeWebSafe, moves to the first zip entry
	 * and copies it in 1024-byte chunks until read returns -1; later entries are ignored. Any
	 * exception is logged and yields null. Otherwise the bytes come back in a fresh in-memory
	 * stream.
	 */
	public static ByteArrayInputStream unzipBase64ZipString(String str) {
		ByteArrayOutputStream baos;
		ByteArrayInputStream bais;
		ZipInputStream zin;
		byte[] bs;
		try {
			baos = new ByteArrayOutputStream();
			bs = Base64.decodeWebSafe(str);

			bais = new ByteArrayInputStream(bs);
			zin = new ZipInputStream(bais);
			zin.getNextEntry();
			byte[] buf = new byte[1024];
			int count;
			while ((count = zin.read(buf, 0, 1024)) >= 0) {
				baos.write(buf, 0, count);
			}
			bs = baos.toByteArray();

			zin.close();
			bais.close();
			baos.close();
		} catch (Exception e) {
			Log.e("studiokite", e.getMessage(), e);
			return null;
		}

		return new ByteArrayInputStream(bs);
	}

	public static String getCurMonth() {
		SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM");
		return dt.format(new Date());
	}

	public static String getCurMonth2() {
		SimpleDateFormat dt = new SimpleDateFormat("yyyy년 MM월");
		return dt.format(new Date());
	}

	/**
	 * Counts words by splitting each sentence's getReadableA text on spaces. Durations are summed
	 * from the video span or getDurationFemale and treated as milliseconds. For example, 30 words
	 * over 12000 ms is 30 / 0.2 = 150. A zero total gives infinity, and an empty list gives NaN.
	 */
	public static float getWPM(boolean useVideoDurations, List<Sentence> sentences) {
		int words = 0;
		long duration = 0L;
		for (Sentence sentence : sentences) {
			words += sentence.getReadableA().split(" ").length;
			duration += (useVideoDurations ? sentence.getVideoEnd() - sentence.getVideoStart() : sentence
					.getDurationFemale());
		}

		float wpm = (float)words / ((float)duration / (60f * 1000.0f));
		return wpm;
	}
}
