// Stand-in for the mobile-ads SDK's initialization status.
package t2;

public class b_2 {
}
