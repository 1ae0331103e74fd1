package com.sybebex.jjgame.center.factory;

public class BeanFactoryUtils {

    private static BeanFactory beanFactory;

    /**
     * The app's one factory, created on first call.
     */
    public static synchronized BeanFactory getBeanFactory() {
        if (beanFactory == null) {
            beanFactory = new BeanFactory();
        }
        return beanFactory;
    }
}
