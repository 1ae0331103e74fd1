/*
 * A lazily created process-wide singleton that holds no state of its own.
 */
package com.sybebex.jjgame.center;

public class DefaultCenter {

    public static DefaultCenter instance;

    public static DefaultCenter getInstance() {
        if (instance == null) {
            instance = new DefaultCenter();
        }
        return instance;
    }
}
