package app.util2;

import java.util.regex.Pattern;

public abstract class StringUtils {

	public static final int EMPTY_HASH = 0;

	static {
		Pattern.compile("([\u0009\r\n])+");
	}
	
	public static int hashOf(String s) {
		int len = s.length();
		int hash = EMPTY_HASH;
		if (len > 0) {
			char[] val = s.toCharArray();
			for (char c : val) {
				hash = 31 * hash + c;
			}
		}
		return hash;
	}
	
	public static boolean isEmptyString(String s) {
		return s == null || s.length() <= 0;
	}
}
