/*
 * Adds a boolean readiness check to ViewProvider's single view getter.
 */
package ads.mediation;

public interface ViewAvailability extends ViewProvider {
    boolean isReady();
}
