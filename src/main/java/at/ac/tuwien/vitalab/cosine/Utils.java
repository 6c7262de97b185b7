package at.ac.tuwien.vitalab.cosine;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import org.ini4j.Ini;
import org.ini4j.InvalidIniFormatException;

/**
 * String and INI file helpers of the context model and profile.
 */
public class Utils {

	/**
	 * Reads an INI file.
	 */
	public static Ini readIniFiles(String fileName) throws IOException, InvalidIniFormatException {
		// The reader is closed in the finally block even when parsing throws.
		Reader reader = new FileReader(fileName);
		try {
			return new Ini(reader);
		} finally {
			reader.close();
		}
	}

	/**
	 * Splits at every occurrence of the literal separator, keeping empty parts: "" gives one empty
	 * part, "a,,b" three.
	 */
	public static String[] split2(String toSplit, String separator) {
		// Pattern.quote makes the separator literal, so "." or "|" split as written, and the limit
		// -1 keeps trailing empty parts: "a,b," gives three parts.
		return toSplit.split(Pattern.quote(separator), -1);
	}

	/**
	 * Splits at any of the separator characters, leaving out empty parts and trimming the others.
	 */
	public static String[] stringtoArray(String s, String separators) {
		StringTokenizer tokens = new StringTokenizer(s, separators);
		// The array is sized by countTokens before any token is taken.
		String[] result = new String[tokens.countTokens()];
		for (int i = 0; i < result.length; i++) {
			result[i] = tokens.nextToken().trim();
		}
		return result;
	}

	/**
	 * Replaces every occurrence of what by with.
	 */
	public static String replace_string(String s, String what, String with) {
		// String.replace matches literally, not as a regular expression.
		return s.replace(what, with);
	}
}
