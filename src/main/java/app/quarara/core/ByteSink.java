package app.quarara.core;

/** ByteSink - transport that takes the bytes an Encoder emits */
public interface ByteSink {
    void write(byte[] data);
}
