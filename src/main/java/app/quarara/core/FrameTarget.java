package app.quarara.core;

/** FrameTarget - what FrameScheduler captures its frames from */
public interface FrameTarget {}
