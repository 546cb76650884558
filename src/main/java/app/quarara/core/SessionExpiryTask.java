/*
 * Timer task that checks, once the session is no longer active, how near its UTC expiry time is.
 * With under three minutes left, it disconnects the socket, marks the session pending, shuts the
 * executor down, clears the stored session and starts a new one. An exception during the check,
 * such as an expiry string that fails to parse, is logged and cancels the expiry timer, as does a
 * completed restart.
 */
package app.quarara.core;

import androidx.annotation.NonNull;

import co.solvonix.quarara.SolvonixQuarara;
import co.solvonix.quarara.QuararaConfig;
import co.solvonix.quarara.Constants;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TimerTask;

public final class SessionExpiryTask
  extends TimerTask
{

  public final SessionController session;
  public final String expiresAt;

  public SessionExpiryTask(@NonNull SessionController session, @NonNull String expiresAt)
  {
    this.session = session;
    this.expiresAt = expiresAt;
  }

  @Override
  public void run()
  {
    try
    {
      // If the session is still active, no need to check for expiration
      if (this.session.isActive())
      {
        return;
      }

      // Calculate the time difference between the current time and the expiry time
      final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
      dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

      Date parsedDate = dateFormat.parse(this.expiresAt);
      if (parsedDate == null) {
        throw new ParseException("Parsed date is null", 0);
      }
      
      // Integer division truncates toward zero. For example, 2 minutes 59 seconds left gives 2, 3
      // minutes 30 seconds gives 3, and an expiry already past gives 0 or less.
      final long timeToExpiryMinutes = (parsedDate.getTime() - System.currentTimeMillis()) / 60000;

      if (timeToExpiryMinutes < 3) {
        Logger.log("Session", "Session expiring in " + timeToExpiryMinutes + " minutes");
        
        session.disconnectSocket();
        session.state = Constants.SessionState.PENDING;
        session.shutdownExecutor();

        // If the configured reference equals this generated visitor label, it is replaced with the
        // sanitized empty reference before the new session starts.
        final String visitorReference = "Visitor " + session.getValue("code");

        if (visitorReference.equals(SolvonixQuarara.getInstance().config.getReference())) {
          final QuararaConfig config = SolvonixQuarara.getInstance().config;
          config.reference = QuararaConfig.sanitizeReference("");
        }
        session.sessionManager.clearSessionWithSessionIdentifier();
        session.startSession(null);
        session.expiryTimer.cancel();
      }

    }
    catch (final Exception e)
    {
      Logger.log("Session", "Failed to check session expiration: " + e.getMessage());
      session.expiryTimer.cancel();
    }
  }
}
