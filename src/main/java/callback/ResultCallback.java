package callback;

/**
 * The reply to one call: a success with a value, or an error with a code, a message and details.
 */
public interface ResultCallback {
    void onResult(Object value);

    void error(String code, String message, Object details);
}
