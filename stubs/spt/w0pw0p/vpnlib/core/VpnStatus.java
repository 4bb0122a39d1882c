/*
 * Stand-in for the OpenVPN engine's status hub: state listeners, the last state, the log and the byte counts.
 */
package spt.w0pw0p.vpnlib.core;

import android.content.Context;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStatus {
    private static final CopyOnWriteArrayList<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    private static final ArrayList<String> log = new ArrayList<>();
    private static String lastState = "NOPROCESS";
    private static ConnectionStatus lastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;
    private static long bytesIn, bytesOut;

    public interface StateListener {
        void updateState(String state, String logMessage, int localizedResId, ConnectionStatus level);

        void setConnectedVPN(String uuid);
    }

    /** Adds the listener and tells it the current state at once. */
    public static void addStateListener(StateListener listener) {
        // A listener added twice is kept twice here and hears every state twice; the OpenVPN
        // engine's VpnStatus adds a listener only if it is not already present.
        stateListeners.add(listener);
        listener.updateState(lastState, getLastCleanLogMessage(null), 0, lastLevel);
    }

    public static void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    public static void updateStateString(String state, String message, ConnectionStatus level) {
        lastState = state;
        lastLevel = level;
        logInfo(state + ": " + message);
        for (StateListener listener : stateListeners)
            listener.updateState(state, message, 0, level);
    }

    public static synchronized void logInfo(String message) {
        log.add(message);
    }

    public static synchronized String[] getLogs() {
        return log.toArray(new String[0]);
    }

    public static synchronized String getLastCleanLogMessage(Context context) {
        return log.isEmpty() ? lastState : log.get(log.size() - 1);
    }

    public static synchronized void addBytes(long in, long out) {
        bytesIn += in;
        bytesOut += out;
    }

    public static synchronized long[] getBytes() {
        return new long[]{bytesIn, bytesOut};
    }
}
