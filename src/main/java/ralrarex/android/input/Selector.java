package ralrarex.android.input;

/**
 * Something that can hold the input focus, as GameState.isActive asks when it marks a label.
 */
public interface Selector {
	/** @return whether it holds the focus now */
	boolean isActive();
}
