/*
 * Keeps a static, ordered list of folder-name groups that init empties. Group numbers count from
 * 1, so getFolders(1) returns the first group added and getFolders(0) throws
 * IndexOutOfBoundsException.
 */
package ralrarex.android.res;

import java.util.ArrayList;

/**
 * The registry of resource folder groups that ResourcePack opens. Groups are numbered from 1 in
 * the order they are added.
 */
public final class ResourceManager {
	private static final ArrayList<String[]> groups = new ArrayList<String[]>();

	private ResourceManager() {
	}

	/** Starts an empty registry. */
	public static void init() {
		groups.clear();
	}

	public static void addFolders(final String[] folders) {
		// The array is cloned, so a later change to the caller's array leaves the registry
		// unchanged.
		groups.add(folders.clone());
	}

	/** @return the folder names of group number {@code group} */
	public static String[] getFolders(final int group) {
		return groups.get(group - 1);
	}
}
