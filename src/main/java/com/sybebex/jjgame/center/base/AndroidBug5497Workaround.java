/*
 * Keeps an activity's content view sized to the visible window while the soft keyboard opens and
 * closes. The constructor reads the system status bar height, takes the first child of the android
 * content frame and registers a global layout listener on it. On every layout pass the listener
 * records the child's first size once, then compares the visible display height with the last one
 * seen and, when it changed, rewrites the child's layout height and requests a new layout. The
 * static LANDSCAPE and PORTRAIT methods pick which recorded dimension is restored once the
 * keyboard is hidden; the value is read on each resize.
 */
package com.sybebex.jjgame.center.base;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Android 软件盘适配
 */
public class AndroidBug5497Workaround {
    private static Logger logger = LoggerFactory.getLogger(AndroidBug5497Workaround.class);
    private View mChildOfContent;
    /**
     * Visible height from the last resize, starting at 0, so the first pass with a non-zero
     * visible height always resizes.
     */
    private int usableHeightPrevious;
    private FrameLayout.LayoutParams frameLayoutParams;
    private Activity activity;
    /**
     * This and contentWidth are captured on the first layout pass and later serve as the height to
     * restore when no keyboard is shown.
     */
    private int contentHeight;
    private int contentWidth;
    private boolean isFirst = true;
    private int currentOrientation = 0;
    private boolean listening = true;
    /**
     * Pixel height of the system status bar, added back on KitKat and later when the keyboard is
     * up.
     */
    private int statusBarHeight;
    private ViewTreeObserver.OnGlobalLayoutListener viewTreeObserverListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Captured only once, so later passes, where the child has already been resized,
            // cannot overwrite the original size.
            if (isFirst) {
                contentHeight = mChildOfContent.getHeight();
                contentWidth = mChildOfContent.getWidth();
                isFirst = false;
            }
            possiblyResizeChildOfContent();
        }
    };

    /**
     * The new object is kept alive only through the listener it registers; it is not stored in
     * instance.
     */
    public static void assistActivity(Activity activity) {
        new AndroidBug5497Workaround(activity);
    }

    public static AndroidBug5497Workaround instance;
    private static int activityOrientation;

    /**
     * Only the first activity passed is used; later calls return the instance bound to that
     * activity, whatever argument they give.
     */
    public static AndroidBug5497Workaround getInstance(Activity activity) {
        if (instance == null) {
            instance = new AndroidBug5497Workaround(activity);
        }
        return instance;
    }

    private AndroidBug5497Workaround(Activity activity) {
        Resources resources = activity.getResources();
        // Looks up the platform's status_bar_height dimension by name, and the next line converts
        // it to pixels.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        statusBarHeight = resources.getDimensionPixelSize(resourceId);
        this.activity = activity;
        FrameLayout content = this.activity.findViewById(android.R.id.content);
        // The root view of the activity's own layout; this is the view that gets resized.
        mChildOfContent = content.getChildAt(0);

        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(viewTreeObserverListener);

        // These are the view's live params, so assigning height to them later takes effect once
        // requestLayout runs.
        frameLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();
    }

    /**
     * 横屏状态
     */
    public static void LANDSCAPE() {
        activityOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    }

    /**
     * 竖屏状态
     */
    public static void PORTRAIT() {
        activityOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    private void possiblyResizeChildOfContent() {

        int usableHeightNow = computeUsableHeight();
        logger.info("this screen is change is true");
        if (usableHeightNow != usableHeightPrevious) {
            logger.info("this is 1");
            int usableHeightSansKeyboard = mChildOfContent.getRootView()
                    .getHeight();
            int heightDifference = usableHeightSansKeyboard - usableHeightNow;
            // The keyboard counts as shown when more than a quarter of the root height is hidden.
            // For example, with a root of 1920 and a visible height of 1000, the difference is
            // 920, which is more than 480, so the height becomes 1920 − 920 + statusBarHeight: the
            // visible height plus the status bar.
            if (heightDifference > (usableHeightSansKeyboard / 4)) {
                // keyboard
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    //do the operation for statusbar
                    frameLayoutParams.height = usableHeightSansKeyboard
                            - heightDifference + statusBarHeight;
                } else {
                    frameLayoutParams.height = usableHeightSansKeyboard
                            - heightDifference;
                }
            } else {
                // With the keyboard hidden the recorded size is restored; in portrait the
                // first-pass width is used as the height.
                if (activityOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                    frameLayoutParams.height = contentWidth;
                } else {
                    frameLayoutParams.height = this.contentHeight;
                }
            }
            logger.info("frameLayoutParams.height is " + frameLayoutParams.height);
            mChildOfContent.requestLayout();
            // Stored only after a change, so later passes with the same visible height leave the
            // layout alone.
            usableHeightPrevious = usableHeightNow;
        }
    }

    private int computeUsableHeight() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        logger.info(r.top + "," + r.bottom + "," + r.left + "," + r.right);
        // Height of the window area left visible around system bars and the keyboard, taken from
        // the visible display frame.
        return (r.bottom - r.top);
    }

}
