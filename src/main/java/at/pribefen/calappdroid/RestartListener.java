/*
 * Runs a background loop that reads a volatile mode on each pass and acts on it. In IDLE it sleeps
 * 500 ms and periodically posts a counter. In BROADCAST it searches the local network for a host
 * through Broadcast and reports the outcome. Any other mode falls straight back to IDLE. Callers
 * switch modes from any thread with NewTask and end the loop with stopThread. Results reach the UI
 * only as Messages on the supplied Handler.
 */
package at.pribefen.calappdroid;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.net.InetAddress;

public final class RestartListener extends Thread {
    private final static String DEBUG_TAG = "CAD-RestartListener";
    Handler handler;

    /**
     * Volatile because NewTask writes it from another thread while run reads it on each pass.
     */
    private volatile Mode currentmode;
    MainActivity activity;
    /**
     * Checked once per pass, so the thread ends only after the current sleep or broadcast has
     * finished.
     */
    public volatile boolean running;

    /**
     * Overwrites any mode not yet picked up. run sets IDLE when it starts, so a task given before
     * start() is lost.
     */
    public void NewTask(Mode newtask) {
        currentmode = newtask;
    }


    public RestartListener(Handler handler, MainActivity activity) {
        this.handler = handler;
        this.activity = activity;
        running = true;
    }


    public enum Mode {IDLE, BROADCAST, RESTART_IF_HOST_AVAILABLE, RECORD};

    /**
     * Also returns false before run has started, because currentmode is null until then.
     */
    public boolean isIdle() {return currentmode == Mode.IDLE;}

    public void stopThread() {
        Log.e(DEBUG_TAG, "@stopThread");
        running = false;
    }

    /**
     * Posts the text with code 45, which the broadcast branch uses to report connection progress.
     */
    private void UpdateProgressDialog(Handler handler, String text){
        Message activityStatusMsg = Message.obtain();
        activityStatusMsg.what = 45;
        activityStatusMsg.obj = text;
        handler.sendMessage(activityStatusMsg);
    }

    public void run() {
        int value = 0;
        currentmode = Mode.IDLE;
        try {
            while (running) {
                if (Thread.interrupted()) {
                    Log.e(DEBUG_TAG, "interrupted");
                    throw new InterruptedException();
                }
                switch (currentmode) {
                    case IDLE:
                        Thread.sleep(500);
                        // The counter wraps at 10000 and is posted on every tenth pass, about
                        // every 5 s. For example, 9999 + 1 becomes 0, and 0 % 10 == 0, so 0 is
                        // posted.
                        value = value + 1;
                        value = value%10000;
                        if (value % 10 == 0) {
                            Message valueMsg = Message.obtain();
                            valueMsg.what = 42;
                            valueMsg.obj = value;
                            handler.sendMessage(valueMsg);
                        }
                        break;
                    case BROADCAST:
                        Broadcast bc = new Broadcast();
                        InetAddress broadcastAddress = bc.GetUseableBroadcast();
                        if (broadcastAddress == null) {
                            Message msg = Message.obtain();
                            msg.what = 44;
                            msg.obj = "No Wi-Fi found, please enable your Wi-Fi.";
                            handler.sendMessage(msg);
                        } else {
                            InetAddress theHost = bc.Execute(handler);

                            if (theHost == null) {
                                Message msg = Message.obtain();
                                msg.what = 44;
                                msg.obj = "Unable to connect,\n" +
                                          "please check your Wi-Fi connection\n" +
                                          "\n(Used IP range:" + broadcastAddress.toString() + ")";
                                handler.sendMessage(msg);
                            } else {
                                String theHostString = theHost.getHostAddress();

                                // The found host is stored globally before code 46 is posted, so
                                // the receiver can already read ZMQEndPoint.
                                GlobalInstance.getInstance().ZMQEndPoint = theHostString;

                                Log.i("Restart", "ConnectStartRemoteAndMeasurement from execute broadcast");
                                UpdateProgressDialog(handler, "Connecting via " + theHostString);
                                Message msg = Message.obtain();
                                msg.what = 46;
                                msg.obj = theHostString;
                                handler.sendMessage(msg);
                            }
                        }
                        // Set after both success and failure, so each NewTask(BROADCAST) produces
                        // exactly one search.
                        currentmode = Mode.IDLE;

                        break;
                    case RESTART_IF_HOST_AVAILABLE:
                        currentmode = Mode.IDLE;
                        break;
                    default:
                        // Also covers RECORD, which has no action and is reset at once.
                        currentmode = Mode.IDLE;
                }
            }
        } catch (Exception e) {
            // An interrupt or any runtime failure ends the thread permanently; it is only logged.
            Log.e(DEBUG_TAG, "Exception:" + e.getMessage());
        }
    }
}
