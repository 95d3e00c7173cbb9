/*
 * Declares an empty interface with no methods, so implementing it requires nothing.
 */
package ralrarex.android.asset;

public interface AssetSource {
}
