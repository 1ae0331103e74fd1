/*
 * Contract for services that start with the application and stop when it terminates.
 */
package com.sybebex.jjgame.center.common;

import com.sybebex.jjgame.application.MainApplication;

/**
 * application所有服务初始化
 */
public interface ApplicationInitWare {
    void initApplication(MainApplication application);
    void destoryApp();
}
