/*
 * Holds the interface connect uses to report readiness and reconnection.
 */
package utilities;

public class ConnectionCallbacks {

    public interface ConnectionCallback {
        void onReady();

        void onReconnected();
    }
}
