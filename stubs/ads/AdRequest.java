// Stand-in for the mobile-ads SDK's ad request.
package ads;

public class AdRequest {

    public static class Builder {
        /**
         * Builds the request.
         */
        public AdRequest c() {
            return new AdRequest();
        }
    }
}
