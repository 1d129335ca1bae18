// Stand-in for the mobile-ads SDK's native ad image.
package formats;

public interface AdImageAsset {
}
