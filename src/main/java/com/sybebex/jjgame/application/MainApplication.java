/*
 * Sets up the app when its process starts: it initialises the iFlytek speech SDK with the app_id
 * string resource, then builds the bean factory and hands this application to every
 * ApplicationInitWare bean. On termination it asks the register center to tear those beans down.
 */
package com.sybebex.jjgame.application;

import android.app.Application;

import com.iflytek.cloud.SpeechUtility;
import com.sybebex.jjgame.R;
import com.sybebex.jjgame.center.DefaultRegisterCenter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainApplication extends Application {
    private static Logger logger = LoggerFactory.getLogger(MainApplication.class);
    private DefaultRegisterCenter registerCenter;

    @Override
    public void onCreate() {
        super.onCreate();
        SpeechUtility.createUtility(this, "appid=" + getString(R.string.app_id));
        registerCenter = DefaultRegisterCenter.getInstance();
        // The factory must exist before the next line asks it for beans.
        registerCenter.initBeanFactory();
        registerCenter.LoadAfterApplication(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        if (registerCenter != null) {
            registerCenter.destroy();
        }
    }
}
