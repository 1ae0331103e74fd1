/*
 * Singleton that owns the bean factory and passes application lifecycle events to every
 * ApplicationInitWare bean it holds. initBeanFactory must run before LoadAfterApplication, because
 * that method uses beanFactory with no null check; destroy does nothing when no factory was made.
 */
package com.sybebex.jjgame.center;

import com.sybebex.jjgame.application.MainApplication;
import com.sybebex.jjgame.center.common.ApplicationInitWare;
import com.sybebex.jjgame.center.factory.BeanFactory;
import com.sybebex.jjgame.center.factory.BeanFactoryUtils;

import java.util.List;

public class DefaultRegisterCenter {
    public static DefaultRegisterCenter instance;
    private BeanFactory beanFactory;

    public static DefaultRegisterCenter getInstance() {
        if (instance == null) {
            instance = new DefaultRegisterCenter();
        }
        return instance;
    }

    public void initBeanFactory() {
        beanFactory = BeanFactoryUtils.getBeanFactory();
        beanFactory.init();
    }

    /**
     * Each bean is logged by class name and initialised in the order getBeans returns them.
     */
    public void LoadAfterApplication(MainApplication application) {
        List<ApplicationInitWare> initList = beanFactory.getBeans(ApplicationInitWare.class);
        for (ApplicationInitWare applicationInitWare : initList) {
            System.out.println("初始化application：" + applicationInitWare.getClass().getName());
            applicationInitWare.initApplication(application);
        }
    }

    public void destroy() {
        if (beanFactory != null) {
            // Beans are looked up again here rather than cached, so teardown reaches whatever the
            // factory returns at this point.
            List<ApplicationInitWare> initList = beanFactory.getBeans(ApplicationInitWare.class);
            for (ApplicationInitWare applicationInitWare : initList) {
                System.out.println("销毁app：" + applicationInitWare.getClass().getName());
                applicationInitWare.destoryApp();
            }
        }
    }
}
