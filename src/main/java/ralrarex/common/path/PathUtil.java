/*
 * Holds the ranking server's address, which init reads from a system property, and turns asset
 * names into a plain slash-separated form by splitting them and joining the parts again.
 */
package ralrarex.common.path;

/**
 * Path helpers for asset names, and the address of the ranking server.
 */
public final class PathUtil {
	/**
	 * The ranking server's address with its query begun (callers append "&amp;..."); a setting, the
	 * system property {@code ranking.url}, set by init. Empty when unset, so no request is made.
	 */
	public static String apiUrl = "";

	private PathUtil() {
	}

	/** Reads the settings. */
	public static void init() {
		apiUrl = System.getProperty("ranking.url", "");
	}

	/**
	 * Makes an asset name plain: back slashes become slashes, and leading "/" or "./", doubled
	 * slashes and "." segments go. Normalizing twice gives the same name.
	 */
	public static String normalize(final String path) {
		final StringBuilder out = new StringBuilder();
		// A leading or doubled slash splits into an empty part, so skipping empty and "." parts
		// drops both: "./a//b\\c" becomes "a/b/c". Parts named ".." are kept as they are.
		for (String part : path.replace('\\', '/').split("/")) {
			if (part.length() == 0 || part.equals(".")) continue;
			if (out.length() > 0) out.append('/');
			out.append(part);
		}
		return out.toString();
	}
}
