// Stand-in for the mobile-ads SDK's native ad media content.
package formats;

public interface NativeAdMedia {
}
