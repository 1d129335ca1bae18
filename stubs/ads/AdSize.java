// Stand-in for the mobile-ads SDK's ad size.
package ads;

public class AdSize {
    /**
     * The standard banner size.
     */
    public static final AdSize BANNER = new AdSize();
}
