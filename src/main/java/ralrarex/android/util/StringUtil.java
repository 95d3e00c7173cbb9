/*
 * Splits text at a delimiter, either keeping or dropping empty fields, and fills numeric
 * placeholders in a template from tab-separated arguments. format splits its arguments with empty
 * fields kept, so a placeholder's number always matches the field's position.
 */
package ralrarex.android.util;

import java.util.ArrayList;

/**
 * Splits delimited text and fills the {@code <0>}, {@code <1>} ... placeholders of templates.
 */
public final class StringUtil {
	private StringUtil() {
	}

	/**
	 * Cuts the text at each delimiter. With keepEmpty every field keeps its place, empty ones
	 * included ("a,,b" gives "a", "", "b"; "" gives one empty field); without it empty fields are
	 * dropped.
	 */
	public static String[] split(final String text, final String delimiter, final boolean keepEmpty) {
		final ArrayList<String> fields = new ArrayList<String>();
		int start = 0;
		// Each search resumes just after the delimiter it found.
		for (int end; (end = text.indexOf(delimiter, start)) >= 0; start = end + delimiter.length()) {
			// Example: "a,,b" without keepEmpty gives "a" and "b".
			if (keepEmpty || end > start) fields.add(text.substring(start, end));
		}
		// Adds the text after the last delimiter: "a," with keepEmpty gives "a" and "".
		if (keepEmpty || start < text.length()) fields.add(text.substring(start));
		return fields.toArray(new String[fields.size()]);
	}

	/** Splits with empty fields dropped. */
	public static String[] split(final String text, final String delimiter) {
		return split(text, delimiter, false);
	}

	/**
	 * Puts the tab-separated fields of args in place of {@code <0>}, {@code <1>} ...; other markup,
	 * such as {@code <co=...>}, and placeholders with no field stay as they are.
	 */
	public static String format(final String template, final String args) {
		// Empty fields keep their places, so with "x\t\ty" the placeholder <2> is "y".
		final String[] values = split(args, "\t", true);
		final StringBuilder out = new StringBuilder();
		for (int i = 0; i < template.length(); i++) {
			final char c = template.charAt(i);
			if (c == '<') {
				int end = i + 1;
				while (end < template.length() && template.charAt(end) >= '0' && template.charAt(end) <= '9') end++;
				// Needs at least one digit and a closing '>', so "<>" and "<1" stay as written.
				if (end > i + 1 && end < template.length() && template.charAt(end) == '>') {
					// A digit run too long for an int throws NumberFormatException.
					final int index = Integer.parseInt(template.substring(i + 1, end));
					// A number beyond the last field leaves the placeholder as written.
					if (index < values.length) {
						out.append(values[index]);
						// Jumps to the '>', and the loop moves past it: "HP <0>/<1>" with "5\t9"
						// gives "HP 5/9".
						i = end;
						continue;
					}
				}
			}
			out.append(c);
		}
		return out.toString();
	}
}
