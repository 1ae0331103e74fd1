/*
 * Drives the two pages through their bridge handlers and checks the javascript: URLs the app loads
 * in answer: shared storage, switching pages, the settlement relay, echoed buy and share calls,
 * music on pause and resume, orientation, keyboard resizing and the photo chooser. Each test
 * begins from AppTest's launch, with new bridge handlers and a new MainActivity.
 */
package com.sybebex.jjgame;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDisplay;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PagesTest extends AppTest {

    @Test
    public void storageAnswersBothPagesAndOutlivesThem() {
        // Values are stored as strings; the portal's getSoundEffect answers with the SOUND_EFFECT
        // entry wrapped in an object, while the game's answers with the stored defaultSound value
        // as it is.
        call(portal, "setUserInfo", "{\"key\":\"SOUND_EFFECT\",\"value\":\"{\\\"showBackMumic\\\":\\\"true\\\"}\"}");
        call(portal, "getSoundEffect", "");
        assertEquals("javascript:setSound({SOUND_EFFECT:\"{\\\"showBackMumic\\\":\\\"true\\\"}\"})", last(portal));
        call(game, "setUserInfo", "{\"key\":\"defaultSound\",\"value\":\"{\\\"music\\\":1}\"}");
        call(game, "getSoundEffect", "");
        assertEquals("javascript:setSound({\"music\":1})", last(game));

        // Back ends MainActivity; the launcher starts a new one in the same process.
        controller.pause().stop().destroy();
        // start rebinds portal and game to the new activity's web views, while the stored values
        // carry over.
        controller = start().resume().visible();
        idle();
        call(portal, "getUserInfo", "{\"key\":\"SOUND_EFFECT\"}");
        // getUserInfo answers with the stored string parsed back into JSON.
        assertEquals("javascript:reviceUserInfo({\"showBackMumic\":\"true\"})", last(portal));
        call(portal, "setUserInfo", "{\"key\":\"USER_INFO\",\"value\":\"ann\"}");
        call(portal, "gotoGame", "");
        assertEquals(View.VISIBLE, game.getVisibility());
        // Only the prefix is checked, since SOUND_EFFECT from the first half is still stored.
        assertTrue(last(game), last(game).startsWith("javascript:reviceUserInfo({USER_INFO:\"ann\","));
    }

    @Test
    public void gotoGameShowsTheGameWithTheUserAndGameGoBackThePortal() {
        call(portal, "setUserInfo", "{\"key\":\"USER_INFO\",\"value\":\"tom\"}");
        call(portal, "gotoGame", "");
        assertTrue(activity.isShowing);
        // Hiding a fragment makes its web view GONE.
        assertEquals(View.GONE, portal.getVisibility());
        assertEquals(View.VISIBLE, game.getVisibility());
        // Nothing was stored under SOUND_EFFECT in this test, so it comes as an empty string.
        assertEquals("javascript:reviceUserInfo({USER_INFO:\"tom\",SOUND_EFFECT:\"\"})", last(game));

        call(game, "gameGoBack", "");
        assertFalse(activity.isShowing);
        assertEquals(View.VISIBLE, portal.getVisibility());
        assertEquals(View.GONE, game.getVisibility());
    }

    @Test
    public void settlementGoesFromTheGameToThePortalAndBack() {
        // The game's key and value reach the portal as a one-field object; the portal's answer
        // goes back to the game as a string under settlement.
        call(game, "gameSettlement", "{\"key\":\"score\",\"value\":100}");
        assertEquals("javascript:gamesSettlement({\"score\":100})", last(portal));
        call(portal, "gameSettlementCallBack", "{\"ok\":true}");
        assertEquals("javascript:gameSettlementCallBack({\"settlement\":\"{\\\"ok\\\":true}\"})", last(game));
    }

    @Test
    public void goodsAndScoreSharesComeBackToTheCallingPage() {
        // Both pages answer these three calls the same way: the data comes straight back to the
        // calling page.
        for (WebView page : new WebView[]{portal, game}) {
            call(page, "getCommonBuyGoods", "{\"id\":7}");
            assertEquals("javascript:commonBuyGoods({\"id\":7})", last(page));
            call(page, "getCommonBuyGoodsBack", "{\"paid\":true}");
            assertEquals("javascript:getCommonBuyGoodsReturn({\"paid\":true})", last(page));
            call(page, "shareMyScore", "{\"score\":9}");
            assertEquals("javascript:shareMyScoreCallBack({\"score\":9})", last(page));
        }
    }

    @Test
    public void musicFollowsTheShownPageAndTheStoredSetting() {
        call(game, "startPlayGameMusic", "");
        // With the portal shown, this loads nothing, so the last URL is still the game address
        // from onCreateView.
        assertEquals("https://game.example:8012/game", last(game));
        // While the portal is shown, pause and resume reach the portal's music calls.
        controller.pause();
        assertEquals("javascript:noPlay()", last(portal));
        controller.resume();
        assertEquals("javascript:PlayMic()", last(portal));

        call(portal, "gotoGame", "");
        call(game, "startPlayGameMusic", "");
        assertEquals("javascript:playGameMusic()", last(game));
        controller.pause();
        assertEquals("javascript:stopGameMusic()", last(game));
        controller.resume();
        assertEquals("javascript:playGameMusic()", last(game));

        // Storing showBackMumic as false makes resume stop the game music instead of playing it.
        call(game, "setUserInfo", "{\"key\":\"SOUND_EFFECT\",\"value\":\"{\\\"showBackMumic\\\":\\\"false\\\"}\"}");
        controller.pause();
        controller.resume();
        assertEquals("javascript:stopGameMusic()", last(game));
        call(game, "gameGoBack", "");
        controller.pause();
        controller.resume();
        // Back on the portal, the false setting makes resume send noPlay too.
        assertEquals("javascript:noPlay()", last(portal));
    }

    @Test
    public void orientationIsSetThenCalledBack() {
        // Landscape is requested at once, but its callback waits; after 100 ms of looper time it
        // arrives with the key.
        call(portal, "maskLandscapeRight", "{\"key\":\"right\"}");
        assertEquals(SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertFalse(last(portal).contains("maskLandscapeRightcallback"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("javascript:maskLandscapeRightcallback(\"right\")", last(portal));

        call(portal, "maskPortrait", "");
        assertEquals(SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // Portrait calls back at once, with no argument.
        assertEquals("javascript:maskPortraitcallback()", last(portal));
    }

    @Test
    public void keyboardShrinksTheContentAndItsHidingRestoresIt() {
        // The activity's root view, whose layout height the keyboard handling sets.
        View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ShadowDisplay screen = shadowOf(ShadowDisplay.getDefaultDisplay());
        int root = content.getRootView().getHeight();
        int width = content.getWidth();
        int height = content.getHeight();
        // The platform's status bar height, looked up by resource name.
        int statusBar = activity.getResources().getDimensionPixelSize(
                activity.getResources().getIdentifier("status_bar_height", "dimen", "android"));

        call(portal, "maskLandscapeRight", "{\"key\":\"right\"}");
        screen.setHeight(root / 2);
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        // In landscape the height becomes the root minus the visible height plus the status bar: a
        // root of 800 with a 24-pixel bar gives 800 - 400 + 24 = 424.
        assertEquals(root - root / 2 + statusBar, content.getLayoutParams().height);
        screen.setHeight(root);
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        // With the full height back, the launch height is restored.
        assertEquals(height, content.getLayoutParams().height);

        call(portal, "maskPortrait", "");
        screen.setHeight(root / 2);
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        screen.setHeight(root);
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        // After turning to portrait, the restored height is the width measured at launch.
        assertEquals(width, content.getLayoutParams().height);
    }

    @Test
    public void photoChooserAnswersThePickTheCameraPhotoOrNull() throws Exception {
        // Grants the camera and storage permissions that the chooser's camera rounds use.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        List<Uri[]> answers = new ArrayList<>();
        ValueCallback<Uri[]> page = answers::add;
        WebChromeClient chrome = shadowOf(portal).getWebChromeClient();

        // First round is a gallery pick: the chooser wraps an intent on the external images URI,
        // and a result with data answers the page with that URI.
        chrome.onShowFileChooser(portal, page, null);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, answers.get(0));

        // A non-empty JPEG goes into external storage before the camera rounds, whose results
        // carry no data.
        Environment.getExternalStorageDirectory().mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "JJGame"))) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // A file where the photos folder goes: the camera photo can't be saved.
        File photos = new File(Environment.getExternalStorageDirectory(), "photos");
        assertTrue(photos.createNewFile());
        chrome.onShowFileChooser(portal, page, null);
        // A result without data takes the camera path; with the folder blocked, the page gets
        // null.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertNull(answers.get(1));
        assertTrue(photos.delete());

        chrome.onShowFileChooser(portal, page, null);
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        // With the folder free again, the answer is a fileProvider URI for a numbered JPEG under
        // photos, and that file has content.
        Uri photo = answers.get(2)[0];
        assertEquals("com.sybebex.jjgame.fileProvider", photo.getAuthority());
        assertTrue(photo.getPath(), photo.getPath().matches("/external/photos/\\d+\\.jpg"));
        assertTrue(new File(Environment.getExternalStorageDirectory(), photo.getPath().substring("/external/".length())).length() > 0);

        chrome.onShowFileChooser(portal, page, null);
        // Cancelling answers null.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(answers.get(3));
    }
}
