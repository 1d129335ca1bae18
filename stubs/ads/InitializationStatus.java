// Stand-in for the mobile-ads SDK's initialization status.
package ads;

public class InitializationStatus {
}
