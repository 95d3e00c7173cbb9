package ralrarex.common.path;

/**
 * Path helpers for asset names.
 */
public final class PathUtil {
	private PathUtil() {
	}

	/**
	 * Makes an asset name plain: back slashes become slashes, and leading "/" or "./", doubled
	 * slashes and "." segments go. Normalizing twice gives the same name.
	 */
	public static String normalize(final String path) {
		final StringBuilder out = new StringBuilder();
		for (String part : path.replace('\\', '/').split("/")) {
			if (part.length() == 0 || part.equals(".")) continue;
			if (out.length() > 0) out.append('/');
			out.append(part);
		}
		return out.toString();
	}
}
