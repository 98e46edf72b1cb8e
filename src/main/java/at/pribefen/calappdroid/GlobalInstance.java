package at.pribefen.calappdroid;

import android.content.Context;

/**
 * Process-wide state: the server's address (no port) that the command and value sockets connect
 * to, and the application context that MainActivity sets.
 */
public class GlobalInstance {
    private static GlobalInstance instance = null;

    public String ZMQEndPoint = "10.0.0.1";
    public Context applicationContext;

    public static synchronized GlobalInstance getInstance() {
        if (instance == null) {
            instance = new GlobalInstance();
        }
        return instance;
    }
}
