/*
 * Inflates the game page's layout, points its web view at the game server and binds the bridge
 * handler to that view and to the hosting activity. The handler field is public because
 * MainActivity reads it to pass user info to the game page and to start or stop the game music.
 */
package com.sybebex.jjgame.Fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sybebex.jjgame.R;
import com.sybebex.jjgame.center.common.bridge.BridgeWebViewHandler;
import com.sybebex.jjgame.view.MainWebView;

/**
 * 游戏页面
 */
public class GameFragment extends Fragment {
    private MainWebView webView;
    public BridgeWebViewHandler bridgeWebViewHandler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_main, container, false);
        webView = v.findViewById(R.id.webView);
        webView.loadUrl("https://game.example:8012/game");
        bridgeWebViewHandler = BridgeWebViewHandler
                .getInstance(webView)
                .registerHandlers();
        bridgeWebViewHandler.setActivity(getActivity());
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        webView.destroy();
    }
}
