/*
 * Runs a background thread that subscribes over ZeroMQ to port 55552 on the host in
 * GlobalInstance.ZMQEndPoint. It decodes each frame with IndiComRTPResults.parseFrom and posts
 * non-empty result lists to the handler with code 444. A receive times out after 5 s and returns
 * null, and the loop then just tries again, so stopThread takes effect within about that time. On
 * an unexpected exception the thread asks the ValuesFragment to start a replacement listener. On
 * every exit it closes the socket and context, which isClosed then reports.
 */
package at.pribefen.calappdroid;

import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import java.util.List;

import org.melvivia.ZMQ;

import zmq.ZError;

public final class ValueEventListener extends Thread {
    private final static String DEBUG_TAG = "CAD-ValueEventListener";
    /**
     * True until run opens the socket, and set back to true once everything has been closed.
     */
    private boolean connection_closed=true;

    private Handler handler;
    private FragmentActivity fragmentActivity;
    private ValuesFragment valuesFragment;

    private volatile boolean running;
    ValueEventListener(Handler handler, FragmentActivity fragmentActivity, ValuesFragment valuesFragment) {
        this.handler = handler;
        this.fragmentActivity = fragmentActivity;
        this.valuesFragment = valuesFragment;
        running = true;
    }

    void stopThread() {
        Log.e(DEBUG_TAG, "@stopThread");
        running = false;
    }

    public boolean isClosed() {
        return connection_closed;
    }

    public void run() {
        PreferenceManager.getDefaultSharedPreferences(fragmentActivity);
        // The endpoint is read once per run, so a changed address needs a new listener.
        String endpoint = "tcp://" + GlobalInstance.getInstance().ZMQEndPoint + ":55552";

        Log.d(DEBUG_TAG, "@run");

        ZMQ.Context zeromqcontext;
        ZMQ.Socket subscriber;

        zeromqcontext = ZMQ.context(1);

        subscriber = zeromqcontext.socket(ZMQ.SUB);
        subscriber.setSendTimeOut(5000);
        subscriber.setReceiveTimeOut(5000);
        // Linger 0 lets close() and term() return without waiting for unsent messages.
        subscriber.setLinger(0);
        connection_closed = false;
        // after an IOException only unsubscribing is skipped
        boolean unsubscribeSkipped = false;
        try {
            // A failed connect is only logged; the loop still runs and each receive then times
            // out.
            if (!subscriber.connect(endpoint))
               Log.e(DEBUG_TAG, "Could not connect to endpoint");

            while (running) {
                // An empty prefix matches every published message.
                subscriber.subscribe("".getBytes());
                // Blocks for at most the 5 s receive timeout; null means nothing arrived, and the
                // running flag is checked again.
                byte[]eventbytes = subscriber.recv(0);

                if (eventbytes == null) {
                    continue;
                }

                List<IndiComTCPCommands.RTPOnlineResult> rtpresults = IndiComTCPCommands.IndiComRTPResults.parseFrom(eventbytes).getResultsList();

                int numValuesAvailable = rtpresults.size();
                // Empty result lists are only logged and never posted.
                if (numValuesAvailable  > 0) {
                    Message msg = Message.obtain();
                    msg.what = 444;
                    msg.obj = rtpresults;
                    handler.sendMessage(msg);
                }

                Log.d(DEBUG_TAG, "Size received:"+numValuesAvailable);
            }
        } catch (ZError.IOException e) {
            Log.e(DEBUG_TAG, "ZeroMQSubscription IOException: " + e.getMessage());
            // Only unsubscribing is skipped here; close and term still run in finally.
            unsubscribeSkipped = true;
        }
        catch (java.lang.Exception e) {
            System.out.print("CAD-ValueEventListener@run Exception (" + e.getMessage() + ")\n");
            // Runs on this listener thread. ValuesFragment sees that the caller is its current
            // listener and starts a new one, while this thread still closes its own socket in
            // finally.
            valuesFragment.listenToValueEvents();

            } finally {
                try {
                    Log.w(DEBUG_TAG, "finally closing connection");
                    if (unsubscribeSkipped) {
                        Log.w(DEBUG_TAG, "finally closing connection without unsubscribing");
                    } else {
                        subscriber.unsubscribe("".getBytes());
                    }
                    subscriber.close();
                    zeromqcontext.term();
                    // Set on both paths.
                    connection_closed = true;
                } catch (Exception e) {
                    Log.e(DEBUG_TAG, "closing finally", e);
                }
            }
    }
}
