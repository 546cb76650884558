/*
 * Interface for objects told when a session updates or ends.
 */
package app.quarara.core;

import androidx.annotation.NonNull;

public interface SessionListener {
  void sessionDidUpdate(@NonNull SessionController session);
  void sessionDidEnd(@NonNull SessionController session);
}
