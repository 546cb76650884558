/*
 * Timer task that, when it fires, ends the session with dispatchEndSession(false) only if no agent
 * connection id has been set or it is empty.
 */
package app.quarara.core;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.TimerTask;

public final class AgentDisconnectTask extends TimerTask {
  public final SessionController session;

  public AgentDisconnectTask(@NonNull SessionController session) {
    this.session = session;
  }

  @Override
  public void run() {
    if (TextUtils.isEmpty(session.agentConnectionId)) {
      session.dispatchEndSession(false);
    }
  }
}
