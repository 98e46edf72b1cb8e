package at.pribefen.calappdroid;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

/**
 * Finds the server: one datagram to the Wi-Fi broadcast address on UDP port 55551; the source
 * address of the answer is the server's address.
 */
public class Broadcast {
    private final static String DEBUG_TAG = "CAD-Broadcast";
    static final int DISCOVERY_PORT = 55551;
    static final int TRIES = 3;
    static final int TRY_TIMEOUT_MS = 1000;
    private static final byte[] DISCOVERY_MESSAGE = "CALAPP_DISCOVER".getBytes();

    private InetAddress broadcastAddress;

    /**
     * The broadcast address of the Wi-Fi network (ip & mask | ~mask), or null when Wi-Fi is off or
     * has no address.
     */
    public InetAddress GetUseableBroadcast() {
        try {
            Context context = GlobalInstance.getInstance().applicationContext;
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifi == null || !wifi.isWifiEnabled()) {
                return null;
            }
            DhcpInfo dhcp = wifi.getDhcpInfo();
            if (dhcp == null || dhcp.ipAddress == 0) {
                return null;
            }
            // DhcpInfo holds the addresses with the first octet in the lowest byte.
            int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
            byte[] quads = new byte[4];
            for (int k = 0; k < 4; k++) {
                quads[k] = (byte) ((broadcast >> (k * 8)) & 0xFF);
            }
            broadcastAddress = InetAddress.getByAddress(quads);
            return broadcastAddress;
        } catch (Exception e) {
            Log.e(DEBUG_TAG, "GetUseableBroadcast: " + e.getMessage());
            return null;
        }
    }

    /**
     * Sends the discovery datagram up to TRIES times, reporting each try as message 45, and
     * returns the address that answered, or null.
     */
    public InetAddress Execute(Handler handler) {
        if (broadcastAddress == null && GetUseableBroadcast() == null) {
            return null;
        }
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            socket.setBroadcast(true);
            socket.setSoTimeout(TRY_TIMEOUT_MS);
            for (int i = 1; i <= TRIES; i++) {
                Message msg = Message.obtain();
                msg.what = 45;
                msg.obj = "Searching for the server (" + i + "/" + TRIES + ") via " + broadcastAddress.getHostAddress();
                handler.sendMessage(msg);

                socket.send(new DatagramPacket(DISCOVERY_MESSAGE, DISCOVERY_MESSAGE.length, broadcastAddress, DISCOVERY_PORT));
                DatagramPacket answer = new DatagramPacket(new byte[256], 256);
                try {
                    socket.receive(answer);
                    Log.i(DEBUG_TAG, "Server answered from " + answer.getAddress());
                    return answer.getAddress();
                } catch (SocketTimeoutException e) {
                    Log.d(DEBUG_TAG, "No answer on try " + i);
                }
            }
        } catch (Exception e) {
            Log.e(DEBUG_TAG, "Execute: " + e.getMessage());
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
        return null;
    }
}
