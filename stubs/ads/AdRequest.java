// Stand-in for the mobile-ads SDK's ad request.
package ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
