package app.quarara.core;

/** FrameSink - consumer of the frames captured by FrameScheduler */
public interface FrameSink extends FrameSource {}
