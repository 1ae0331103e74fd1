/*
 * Contract for per-activity services that get the main activity and later release it.
 */
package com.sybebex.jjgame.center.common;

import com.sybebex.jjgame.MainActivity;

/**
 * 通用的Activity实现接口
 */
public interface GenericActivityInitWare {
    void initActivity(MainActivity activity);
    void destroyActivity();
}
