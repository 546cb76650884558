package co.solvonix.quarara;

/**
 * Represents the possible states of a Quarara session.
 */
public enum Constants$SessionState {
    /**
     * getCode treats AUTHORIZING as an in-progress session and refuses another.
     */
    PENDING, AUTHORIZING, ACTIVE, ENDED;
}
