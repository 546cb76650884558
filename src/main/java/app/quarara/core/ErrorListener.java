package app.quarara.core;

/** ErrorListener - callback receiving an error and an accompanying value */
public interface ErrorListener {
    void onError(Error error, Object source);
}
