/*
 * Wraps one registered folder group and loads each folder's zip asset lazily, on the first get for
 * its index, caching the bytes in a per-pack array. Opening a pack makes it the static current
 * one, and release drops that reference; the folder array is the registry's own, shared rather
 * than copied.
 */
package ralrarex.android.resource;

import java.io.FileNotFoundException;

import ralrarex.android.asset.AssetLoader;
import ralrarex.android.res.ResourceManager;

/**
 * An opened group of resource folders. Each folder ships as the asset {@code <folder>.zip}, whose
 * bytes util.Archive reads; the bytes stay loaded until release.
 */
public final class ResourcePack {
	private static ResourcePack current;
	private final String[] folders;
	private final byte[][] loaded;

	private ResourcePack(final String[] folders) {
		this.folders = folders;
		loaded = new byte[folders.length][];
	}

	/** Opens the group registered with ResourceManager under that number. */
	public static ResourcePack open(final int group) {
		return current = new ResourcePack(ResourceManager.getFolders(group));
	}

	/** @return the archive bytes of the group's folder number {@code index} */
	public byte[] get(final int index) throws FileNotFoundException {
		// A null slot marks a folder not loaded yet, so a missing asset is looked up again on the
		// next get instead of being remembered as missing.
		if (loaded[index] == null) {
			final String name = folders[index] + ".zip";
			loaded[index] = AssetLoader.loadBytes(name);
			if (loaded[index] == null) throw new FileNotFoundException(name);
		}
		return loaded[index];
	}

	/** Lets the open pack and its loaded bytes go. */
	public static void release() {
		current = null;
	}
}
