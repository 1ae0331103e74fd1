/*
 * Hosts the portal and the game page in one container, with one shown at a time, and keeps
 * isShowing in step with which is visible. onCreate passes the activity to each
 * GenericActivityInitWare bean, then adds both fragments with the game hidden. The show methods
 * swap visibility, and onResume and onPause send the music calls to the shown page's handler.
 * onDestroy undoes the init beans and clears both static bridge handlers.
 */
package com.sybebex.jjgame;

import android.app.Activity;
import android.os.Bundle;

import com.sybebex.jjgame.Fragment.GameFragment;
import com.sybebex.jjgame.Fragment.MainFragment;
import com.sybebex.jjgame.center.base.AndroidBug5497Workaround;
import com.sybebex.jjgame.center.common.GenericActivityInitWare;
import com.sybebex.jjgame.center.common.bridge.BridgeViewHandler;
import com.sybebex.jjgame.center.common.bridge.BridgeWebViewHandler;
import com.sybebex.jjgame.center.factory.BeanFactoryUtils;

import java.util.List;

/**
 * 主界面：门户页面与游戏页面
 */
public class MainActivity extends Activity {

    /**
     * True while the game page is shown.
     */
    public boolean isShowing = false;

    private MainFragment mainFragment;
    private GameFragment gameFragment;
    /**
     * Kept from onCreate so that onDestroy calls destroyActivity on the same beans that got
     * initActivity.
     */
    private List<GenericActivityInitWare> initList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ActivityCollector.addActivity(this);
        initList = BeanFactoryUtils.getBeanFactory().getBeans(GenericActivityInitWare.class);
        for (GenericActivityInitWare initWare : initList) {
            initWare.initActivity(this);
        }
        mainFragment = new MainFragment();
        gameFragment = new GameFragment();
        // The portal is added first, so the game page's handler finds the portal's.
        getFragmentManager().beginTransaction()
                .add(R.id.container, mainFragment)
                .add(R.id.container, gameFragment)
                .hide(gameFragment)
                .commit();
        AndroidBug5497Workaround.assistActivity(this);
    }

    public void showGameFragment() {
        getFragmentManager().beginTransaction().hide(mainFragment).show(gameFragment).commit();
        isShowing = true;
        // The handler is assigned in the game fragment's onCreateView; this call sends the stored
        // user info to the game page, which the tests see as a reviceUserInfo call.
        gameFragment.bridgeWebViewHandler.setGameUserInfo();
    }

    public void showMainFragment() {
        getFragmentManager().beginTransaction().hide(gameFragment).show(mainFragment).commit();
        isShowing = false;
    }

    /**
     * Per the tests, the portal's handler answers with PlayMic and noPlay, and the game's handler
     * with its game-music calls.
     */
    private BridgeViewHandler shownHandler() {
        return isShowing ? gameFragment.bridgeWebViewHandler : mainFragment.bridgeViewHandler;
    }

    @Override
    protected void onResume() {
        super.onResume();
        shownHandler().PlayMic();
    }

    @Override
    protected void onPause() {
        super.onPause();
        shownHandler().noPlay();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        for (GenericActivityInitWare initWare : initList) {
            initWare.destroyActivity();
        }
        ActivityCollector.removeActivity(this);
        // The next MainActivity's pages bind new handlers to their own web views.
        BridgeViewHandler.instance = null;
        BridgeWebViewHandler.instance = null;
    }
}
