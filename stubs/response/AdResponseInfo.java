// Stand-in for the mobile-ads SDK's ad response info.
package response;

public class AdResponseInfo {
}
