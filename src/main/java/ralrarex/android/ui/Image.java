/*
 * Wraps one Bitmap that is never replaced. Created images are mutable bitmaps in the given config,
 * loaded ones are decoded from an asset's bytes, and getGraphics hands out drawing contexts over
 * that same bitmap.
 */
package ralrarex.android.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import ralrarex.android.asset.AssetLoader;

/**
 * An image over an Android Bitmap: a blank mutable one to draw into, or one decoded from an asset.
 */
public final class Image {
	private final Bitmap bitmap;

	private Image(final Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/** @return a blank (transparent) w x h image in ARGB_8888 */
	public static Image create(final int w, final int h) {
		return create(w, h, Bitmap.Config.ARGB_8888);
	}

	public static Image create(final int w, final int h, final Bitmap.Config config) {
		return new Image(Bitmap.createBitmap(w, h, config));
	}

	/** @return the image decoded from the named asset (PNG, JPEG...), or null where there is none */
	public static Image load(final String name) {
		final byte[] data = AssetLoader.loadBytes(name);
		if (data == null) return null;
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// Turning inScaled off disables density scaling, keeping the file's own pixel size.
		options.inScaled = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		return new Image(BitmapFactory.decodeByteArray(data, 0, data.length, options));
	}

	/** @return a new Graphics drawing into this image (the image must be mutable, as created ones are) */
	public Graphics getGraphics() {
		// Each call makes a new Canvas and a Graphics in its default state (opaque black, no clip,
		// identity matrix, no translation), so no drawing state carries over between calls.
		return new Graphics(new Canvas(bitmap));
	}

	/** Frees the bitmap; the image is not to be used after. */
	public void dispose() {
		// recycle releases the pixel memory, so no Graphics over this image may draw afterwards.
		bitmap.recycle();
	}

	public int getWidth() {
		return bitmap.getWidth();
	}

	public int getHeight() {
		return bitmap.getHeight();
	}

	public Bitmap getNativeImage() {
		return bitmap;
	}
}
