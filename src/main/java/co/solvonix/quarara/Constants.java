package co.solvonix.quarara;

/**
 * Constants of the Quarara SDK.
 */
public final class Constants {

    /**
     * Represents the possible states of a Quarara session.
     */
    public enum SessionState {
        /**
         * getCode treats AUTHORIZING as an in-progress session and refuses another.
         */
        PENDING, AUTHORIZING, ACTIVE, ENDED;
    }
}
