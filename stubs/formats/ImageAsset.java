// Stand-in for the mobile-ads SDK's native ad image asset.
package formats;

public interface ImageAsset {
}
