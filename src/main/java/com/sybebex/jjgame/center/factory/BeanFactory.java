/*
 * Registry of the app's beans, kept in a LinkedHashMap so that getBeans lists matches in
 * registration order. getBean finds one bean by name and casts it, so an unknown name gives null
 * and a wrong type throws ClassCastException. getBeans returns every bean that is an instance of
 * the type, subclasses and implementers included.
 */
package com.sybebex.jjgame.center.factory;

import com.sybebex.jjgame.center.common.Iflytek.AsrHandler;
import com.sybebex.jjgame.center.common.localstorage.UserLocalStorage;
import com.sybebex.jjgame.center.thirdparty.ThirdPartShareBoard;
import com.sybebex.jjgame.center.thirdparty.wechat.WeChatApi;
import com.sybebex.jjgame.center.thirdparty.wechat.WeChatMoments;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 应用的bean注册表：按名字取单个bean，按类型取全部bean（注册顺序）
 */
public class BeanFactory {

    private final Map<String, Object> beans = new LinkedHashMap<>();

    /**
     * Registers every bean once; a second call keeps the beans already there.
     */
    public void init() {
        // The ASR handler and both WeChat beans are the singletons from getInstance, shared with
        // code that calls getInstance directly; the storage and the share board are created here.
        register("asrHandler", AsrHandler.getInstance());
        register("userLocalStorage", new UserLocalStorage());
        register("weChatApi", WeChatApi.getInstance());
        register("weChatMoments", WeChatMoments.getInstance());
        register("thirdPartShareBoard", new ThirdPartShareBoard());
    }

    private void register(String name, Object bean) {
        if (!beans.containsKey(name)) {
            beans.put(name, bean);
        }
    }

    public <T> T getBean(String name, Class<T> type) {
        return type.cast(beans.get(name));
    }

    public <T> List<T> getBeans(Class<T> type) {
        List<T> result = new ArrayList<>();
        for (Object bean : beans.values()) {
            if (type.isInstance(bean)) {
                result.add(type.cast(bean));
            }
        }
        return result;
    }
}
