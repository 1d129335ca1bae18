// Stand-in for the mobile-ads SDK's initialization listener.
package t2;

public interface c_2 {
    void a(b_2 status);
}
