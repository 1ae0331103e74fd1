package com.sybebex.jjgame.center.media;

public class DefaultRecorder {

    public static DefaultRecorder instance;

    /**
     * Lazily creates the shared instance on first call; later calls return the same object.
     */
    public static DefaultRecorder getInstance() {
        if (instance == null) {
            instance = new DefaultRecorder();
        }
        return instance;
    }
}
