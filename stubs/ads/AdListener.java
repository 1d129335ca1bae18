// Stand-in for the mobile-ads SDK's ad listener.
package ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}
