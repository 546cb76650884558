/*
 * Starts a session when a network becomes available, but only if the notification socket is absent
 * or disconnected and the configuration enables auto-initiate. The outcome goes to
 * MainThread.deliver with a null first argument. Losing the network is only logged.
 */
package app.quarara.core;

import android.net.ConnectivityManager;
import android.net.Network;

import androidx.annotation.NonNull;

import co.solvonix.quarara.SolvonixQuarara;

public final class NetworkSessionTrigger extends ConnectivityManager.NetworkCallback {

  public final SessionController session;

  public NetworkSessionTrigger(@NonNull SessionController session) {
    this.session = session;
  }

  @Override
  public void onAvailable(@NonNull Network network) {
    Logger.log("Session", "Network is Available");
    SignalRClient notificationSocket = session.notificationSocket;
    if ((notificationSocket == null || !notificationSocket.connected)
        && SolvonixQuarara.getInstance().config.isAutoInitiate()) {
      session.startSession((error, sessionController) -> MainThread.deliver(null, error, sessionController));
    }
  }

  @Override
  public void onLost(@NonNull Network network) {
    Logger.log("Session", "Network lost");
  }
}
