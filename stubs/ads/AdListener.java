// Stand-in for the mobile-ads SDK's ad listener.
package ads;

public abstract class AdListener {
    /**
     * Called when an ad has loaded.
     */
    public void p() {
    }
}
