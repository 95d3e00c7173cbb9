package ralrarex.android.widget;

/**
 * What an effect started for a widget reports to.
 */
public interface Listener {
}
