package app.quarara.core;

/** CodedError - Add an error code to an Error object */
public final class CodedError extends Error {
    /**
     * Extends Error, so catch (Exception) blocks do not catch it.
     */
    public CodedError(int code, String message) {
        super(message);
        this.code = code;
    }

    public final int code;

    public String toString() {
        return "CodedError{code=" + this.code + ", message=" + getMessage() + "}";
    }
}
