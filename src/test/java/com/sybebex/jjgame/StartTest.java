package com.sybebex.jjgame;

import com.sybebex.jjgame.center.common.localstorage.UserLocalStorage;
import com.sybebex.jjgame.center.factory.BeanFactoryUtils;
import com.sybebex.jjgame.center.thirdparty.wechat.WeChatApi;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start: MainApplication and the launcher MainActivity, as Android starts them.
 */
public class StartTest extends AppTest {

    @Override
    public void launch() {
        fresh();
    }

    @Test
    public void startShowsThePortalAndTellsItTheDevice() {
        ActivityController<MainActivity> started = start();
        assertEquals("https://game.example:8012", last(portal));
        assertEquals("https://game.example:8012/game", last(game));
        assertNotNull(BeanFactoryUtils.getBeanFactory().getBean("weChatApi", WeChatApi.class).api);
        assertEquals("none", BeanFactoryUtils.getBeanFactory().getBean("userLocalStorage", UserLocalStorage.class).getString("k", "none"));

        started.resume().visible();
        shadowOf(portal).getWebViewClient().onPageFinished(portal, "https://game.example:8012");
        assertTrue(last(portal), last(portal).matches("javascript:phoneRecive\\(\\{\"deviceUUID\":\"[-0-9a-f]{36}\"\\}\\)"));
        System.out.println("Started " + activity.getClass().getName() + " in " + app.getClass().getName());
    }
}
