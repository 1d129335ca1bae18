// Stand-in for the mobile-ads SDK's initialization listener.
package ads;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
