/*
 * Worker thread that reads the SSH and proxy settings from EncryptedStore, opens a JSch session
 * and keeps it until the link drops or a local stop broadcast arrives. Each stage goes through
 * report, which sets both the static networkStatus string and ConnectionState, so its listeners
 * hear CONNECTING, then CONNECTED, and then one final report from the finally block. The stop
 * receiver runs on another thread and reaches the run loop only through the volatile session and
 * stopped fields. The receiver, the wake lock and the session are all released in finally, however
 * the run ends.
 */
package com.torrovex.online;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.ProxyHTTP;
import com.jcraft.jsch.Session;

import recursive.atlantusnetwork.broadcast.LocalBroadcaster;
import recursive.atlantusnetwork.config.SettingsHolder;
import recursive.atlantusnetwork.secure.EncryptedStore;
import recursive.atlantusnetwork.status.ConnectionLevel;
import recursive.atlantusnetwork.status.ConnectionState;

// Opens the SSH session with the settings that the page stored, and reports each state
public class TorrovexWork extends Thread {
    /**
     * Holds the name of the last reported level; it is static, so it outlives any one worker and
     * can be read without a reference to the thread.
     */
    public static volatile String networkStatus = ConnectionLevel.LEVEL_NOTCONNECTED.name();
    public static final String stopAction = "com.torrovex.online.TorrovexWork.STOP";

    public final Context context;
    public volatile Session session;
    /**
     * Set only by the stop receiver; the poll loop in run reads it every 250 ms.
     */
    public volatile boolean stopped;
    public final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            TorrovexWork.this.stopped = true;
            // Read into a local so the null check and the call see the same session; it is null
            // until run stores the new session just before connecting.
            Session current = TorrovexWork.this.session;
            if (current != null) {
                current.disconnect();
            }
        }
    };

    public TorrovexWork(Context context) {
        this.context = context;
    }

    private static void report(String tag, String message, ConnectionLevel level) {
        networkStatus = level.name();
        ConnectionState.updateState(tag, message, level);
    }

    @Override
    public final void run() {
        // Registered before anything can throw, so the unregister in finally always has a matching
        // registration.
        LocalBroadcaster.getInstance(this.context).registerReceiver(this.stopReceiver, new IntentFilter(stopAction));
        EncryptedStore store = new SettingsHolder(this.context).securePrefs;
        PowerManager.WakeLock wakeLock = null;
        ConnectionLevel endLevel = ConnectionLevel.LEVEL_NOTCONNECTED;
        String endMessage = "Desconectado";
        try {
            String host = store.getString("sshServer", "");
            String port = store.getString("sshPort", "22");
            // Reported before the session is built, so the page shows CONNECTING even when the
            // settings fail to parse a moment later.
            report("CONECTANDO", "Conectando a " + host + ":" + port, ConnectionLevel.LEVEL_CONNECTING);
            // parseInt throws NumberFormatException on a port that isn't a number, which lands in
            // the generic catch and ends as LEVEL_NOTCONNECTED with the exception text.
            Session newSession = new JSch().getSession(store.getString("sshUser", ""), host, Integer.parseInt(port));
            newSession.setPassword(store.getString("sshPass", ""));
            newSession.setConfig("StrictHostKeyChecking", "no");
            String proxyHost = store.getString("proxyRemoto", "");
            // An empty proxyRemoto means a direct connection; otherwise the proxy port defaults to
            // 80 when proxyRemotoPorta was never stored.
            if (!proxyHost.isEmpty()) {
                newSession.setProxy(new ProxyHTTP(proxyHost, Integer.parseInt(store.getString("proxyRemotoPorta", "80"))));
            }
            // Stored before connect, so a stop broadcast that arrives during the connect, which
            // may take up to 15000 ms, can still disconnect it.
            this.session = newSession;
            newSession.connect(15000);
            // The wake lock is taken only when the stored value is exactly "1" and only after a
            // successful connect; any other value skips it.
            if ("1".equals(store.getString("wakelock", "0"))) {
                wakeLock = ((PowerManager) this.context.getSystemService(Context.POWER_SERVICE))
                        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "torrovex:work");
                wakeLock.acquire();
            }
            report("CONECTADO", "Conectado", ConnectionLevel.LEVEL_CONNECTED);
            // Polls every 250 ms rather than blocking, so both a dropped link and a stop request
            // end the wait within about a quarter second.
            while (newSession.isConnected() && !this.stopped) {
                Thread.sleep(250);
            }
        } catch (JSchException ex) {
            // String.valueOf turns a null message into the text "null", so the prefix check can't
            // throw; only messages beginning "Auth fail" give LEVEL_AUTH_FAILED, and any other
            // JSch failure keeps LEVEL_NOTCONNECTED with the message appended.
            if (String.valueOf(ex.getMessage()).startsWith("Auth fail")) {
                endLevel = ConnectionLevel.LEVEL_AUTH_FAILED;
                endMessage = "Falha de autenticação";
            } else {
                endMessage = "Desconectado: " + ex.getMessage();
            }
        } catch (Exception ex) {
            endMessage = "Desconectado: " + ex;
        } finally {
            LocalBroadcaster.getInstance(this.context).unregisterReceiver(this.stopReceiver);
            if (wakeLock != null) {
                wakeLock.release();
            }
            // Reached even when connect failed, because the field was set before connect was
            // called.
            if (this.session != null) {
                this.session.disconnect();
            }
            // Always the last report, so listeners end every run at either LEVEL_NOTCONNECTED or
            // LEVEL_AUTH_FAILED.
            report("DESCONECTADO", endMessage, endLevel);
        }
    }
}
