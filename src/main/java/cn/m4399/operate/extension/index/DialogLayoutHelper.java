/*
 * Computes and applies the size, position and close behaviour of side-panel dialogs and their host
 * activity. In landscape config the panel is a bottom sheet; in portrait it is anchored to the
 * left. getLayoutSize measures the host activity's visible frame into static fields and derives
 * margins and sizes from them, and the layout methods read those sizes to size containers and
 * windows. Closing works by broadcast: closeDialogs sends two game-key-suffixed actions, and
 * receivers made by registerCloseReceiver cancel their dialog or finish their activity. The notch
 * size is measured asynchronously and cached, so layout callbacks can run twice;
 * checkRotationChanged and setNeedRefresh force the next getLayoutSize call to re-measure.
 */
package cn.m4399.operate.extension.index;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import cn.m4399.operate.AppConfigHolder;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.util.AppContext;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;

import java.util.List;

/**
 * Common logic for dialog layout
 */
public class DialogLayoutHelper {
    /**
     * Cached visible width and height in pixels, shared by every caller and recomputed only under
     * the conditions checked in getLayoutSize.
     */
    private static int visibleWidth;
    private static int visibleHeight;
    /**
     * Down time shared by both tap-to-close listeners in layoutCloseButtons to time how long a
     * press lasts.
     */
    private static long lastTouchTime;
    /**
     * Set only by checkRotationChanged and not cleared by getLayoutSize, so while it is true every
     * size request re-measures.
     */
    private static boolean rotationChanged;
    /**
     * One-shot flag: setNeedRefresh sets it, and getLayoutSize clears it after the next
     * re-measure.
     */
    private static boolean needRefresh;
    /**
     * Action names end with the game key, so only receivers built with the same key react to these
     * close broadcasts.
     */
    private static final String closeUserCenterAction = "new.handler.close.user.center" +
            AppConfigHolder.getInstance().getConfig().getGameKey();
    private static final String closeViceAction = "new.handler.close.vice" +
            AppConfigHolder.getInstance().getConfig().getGameKey();
    /**
     * Starts at -1 so the first checkRotationChanged call always reports a change.
     */
    private static int lastRotation = -1;

    /**
     * Returns one layout measure in pixels for tag. It returns 0 if the host activity, either
     * window or the main decor view is missing, or if tag is unknown; a null tag throws from the
     * string switch. Portrait example with a 1080x1920 visible area and 3 px per dp: left 371,
     * right 270-48=222, mainRight 1080-371-48=661, width 858, viceWidth 487, height 1560,
     * heightPadding 360-60=300. In landscape config both margins are 0, so width and viceWidth
     * equal the full visible width.
     */
    public static int getLayoutSize(Window window, String tag) {
        Activity activity = DeviceManager.getInstance().getActivity();
        if (null == activity || null == window) return 0;
        Window mainWindow = activity.getWindow();
        if (null == mainWindow) return 0;
        View mainDecorView = mainWindow.getDecorView();
        if (null == mainDecorView) return 0;
        Rect mainR = new Rect();
        mainDecorView.getWindowVisibleDisplayFrame(mainR);
        int mainL = mainR.left;
        int mainRight = mainR.right;

        View decorView = window.getDecorView();
        Rect r = new Rect();
        decorView.getWindowVisibleDisplayFrame(r);
        int right = r.right;
        // Re-measures only when nothing is cached yet, after a rotation change or on request;
        // otherwise the cached sizes are reused as they are.
        if (0 == visibleWidth || rotationChanged || needRefresh) {
            int visibleWidthPortrait;
            int osVersion = Build.VERSION.SDK_INT;
            // Before Android P the width is a right edge minus the main window's left edge, with
            // the right edge taken from the dialog window on O and from the main window otherwise.
            // From P on, the main window's right edge is used directly.
            if (osVersion < Build.VERSION_CODES.P) {
                visibleWidthPortrait = osVersion == Build.VERSION_CODES.O ? right : mainRight;
                visibleWidthPortrait = Math.abs(visibleWidthPortrait) - mainL;
            } else {
                visibleWidthPortrait = mainRight;
            }
            // A new width replaces the cached one only if it differs by more than 50dp, so small
            // differences between measurements are ignored; the cache starts at 0, so the first
            // real measurement is taken.
            if (Math.abs(visibleWidthPortrait - visibleWidth) > ResUtils.dpToPx(50f)) {
                visibleWidth = visibleWidthPortrait;
            }

            // Height comes from the screen height, not from either window's visible frame, under
            // the same 50dp rule.
            int visibleHeightPortrait = ResUtils.getScreenHeight();
            if (Math.abs(visibleHeightPortrait - visibleHeight) > ResUtils.dpToPx(50f)) {
                visibleHeight = visibleHeightPortrait;
            }
            needRefresh = false;
        }

        boolean isLandscape = AppConfigHolder.getInstance().getConfig().isLandscape();
        // For cloud play in landscape config the cached pair is swapped so that width is the
        // smaller side. The swap writes into the cache, so later calls already see the swapped
        // values.
        if (AppConfigHolder.getInstance().getConfig().isForCloud() && isLandscape) {
            int temp = visibleWidth;
            if (visibleWidth > visibleHeight) {
                visibleWidth = visibleHeight;
                visibleHeight = temp;
            }
        }

        // Portrait margins: left is 11/32 of the width and right is a quarter of it minus 16dp,
        // with integer division truncating.
        int marginLeft = isLandscape ? 0 : visibleWidth * 11 / 32;
        int marginRight = isLandscape ? 0 : visibleWidth / 4 - ResUtils.dpToPx(16f);
        switch (tag) {
            case "left":
                return marginLeft;
            case "right":
                return marginRight;
            case "mainRight":
                return isLandscape ? 0 : visibleWidth - marginLeft - ResUtils.dpToPx(16f);
            case "height":
                return visibleHeight * 13 / 16;
            case "heightPadding":
                return visibleHeight * 3 / 16 - ResUtils.dpToPx(20f);
            case "width":
                return visibleWidth - marginRight;
            case "viceWidth":
                return visibleWidth - marginLeft - marginRight;
            default:
                return 0;
        }
    }

    /**
     * Gives the same result as getLayoutSize for the same arguments.
     */
    public static int getDimension(Window window, String tag) {
        return getLayoutSize(window, tag);
    }

    /**
     * Registers on the application context, so the receiver stays registered until passed to
     * unregisterCloseReceiver; the returned instance is the handle needed for that. With a null
     * dialog a matching broadcast finishes the activity, otherwise it cancels the dialog, and any
     * error while closing is printed and swallowed.
     */
    public static BroadcastReceiver registerCloseReceiver(Activity activity, Dialog dialog,
                                                          String disclaimerType) {
        BroadcastReceiver closeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    if (null == dialog) {
                        activity.finish();
                    } else {
                        dialog.cancel();
                    }
                } catch (Throwable e) { // NOSONAR
                    e.printStackTrace();
                }
            }
        };
        activity.getApplication().registerReceiver(closeReceiver, createCloseFilter(disclaimerType));
        return closeReceiver;
    }

    /**
     * userCenter and vice each map to their own close action. Any other type yields a filter with
     * no actions, so that receiver never gets a close broadcast; a null type throws from the
     * switch.
     */
    public static IntentFilter createCloseFilter(String disclaimerType) {
        IntentFilter iFilter = new IntentFilter();
        switch (disclaimerType) {
            case "userCenter":
                iFilter.addAction(closeUserCenterAction);
                break;
            case "vice":
                iFilter.addAction(closeViceAction);
                break;
            default:
                break;
        }
        return iFilter;
    }

    /**
     * Sends the user-center close before the vice close, so receivers registered for either type
     * close their window.
     */
    public static void closeDialogs(Activity activity) {
        sendUserCenterClose(activity);
        sendViceClose(activity);
    }

    public static void hideWindow(Activity activity) {
        closeDialogs(activity);
    }

    /**
     * Ignores null arguments; failures such as unregistering a receiver that is not registered are
     * printed, not thrown.
     */
    public static void unregisterCloseReceiver(Activity activity,
                                               BroadcastReceiver closeReceiver) {
        if (null == activity || null == closeReceiver) return;
        try {
            activity.getApplication().unregisterReceiver(closeReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only on API 17 and above. The Handler is created on the calling thread, so this must
     * run on a thread with a Looper, and callbacks arrive on that thread.
     */
    public static void registerDisplayListener2(Activity activity,
                                                DisplayChangeListener displayListener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            DisplayManager dm = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
            dm.registerDisplayListener(displayListener, new Handler());
        }
    }

    /**
     * Does nothing below API 17 or when either argument is null.
     */
    public static void unregisterDisplayListener2(Activity activity,
                                                 DisplayChangeListener displayListener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && null != activity
                && null != displayListener) {
            DisplayManager mgr = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
            mgr.unregisterDisplayListener(displayListener);
        }

    }

    /**
     * Empty implementations of all three display callbacks, so subclasses override only the ones
     * they need.
     */
    public static class DisplayChangeListener implements DisplayManager.DisplayListener {
        @Override
        public void onDisplayAdded(int i) {
        }

        @Override
        public void onDisplayRemoved(int i) {
        }

        @Override
        public void onDisplayChanged(int i) {
        }
    }

    /**
     * Sizes both close-button containers and makes short taps on either parent area close all
     * dialogs. It returns without changes if either container is missing. In landscape config the
     * containers are full width and "height" plus 20dp tall; in portrait they are "left" plus 16dp
     * wide and full height.
     */
    @SuppressLint("ClickableViewAccessibility")
    public static void layoutCloseButtons(final Dialog dialog) {
        View parent = dialog.findViewById(ResUtils.getId("m4399_ope_id_container"));
        final View closeButton = dialog.findViewById(ResUtils.getId("m4399_ope_id_iv_close"));
        View placeholderParent = dialog.findViewById(
                ResUtils.getId("m4399_ope_id_placeholder_container"));
        final View placeholderClose = dialog.findViewById(
                ResUtils.getId("m4399_ope_id_iv_placeholder_close"));

        boolean landscape = AppConfigHolder.getInstance().getConfig().isLandscape();
        Window window = dialog.getWindow();

        if (parent == null || placeholderParent == null) {
            return;
        }

        // 适配横屏
        RelativeLayout.LayoutParams parentLP =
                (RelativeLayout.LayoutParams) parent.getLayoutParams();
        if (null == parentLP) return;
        parentLP.width = landscape ? RelativeLayout.LayoutParams.MATCH_PARENT
                : getLayoutSize(window, "left") + ResUtils.dpToPx(16);
        parentLP.height = landscape ?
                getLayoutSize(window, "height") + ResUtils.dpToPx(20)
                : RelativeLayout.LayoutParams.MATCH_PARENT;
        parent.setLayoutParams(parentLP);

        RelativeLayout.LayoutParams placeholderParentLP =
                (RelativeLayout.LayoutParams) placeholderParent.getLayoutParams();
        if (null == placeholderParentLP) return;
        placeholderParentLP.width = landscape ? RelativeLayout.LayoutParams.MATCH_PARENT :
                getLayoutSize(window, "left") + ResUtils.dpToPx(16);
        placeholderParentLP.height = landscape ?
                getLayoutSize(window, "height") + ResUtils.dpToPx(20)
                : RelativeLayout.LayoutParams.MATCH_PARENT;
        placeholderParent.setLayoutParams(placeholderParentLP);

        // 点击屏幕关闭
        dialog.findViewById(ResUtils.getId("m4399_ope_id_parent"))
                .setOnTouchListener(new View.OnTouchListener() {
                    @SuppressLint("ClickableViewAccessibility")
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Returning false lets the event continue to the view's other handlers;
                        // the down time stored here is what the up branch measures against.
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            lastTouchTime = System.currentTimeMillis();
                        } else if (event.getAction() == MotionEvent.ACTION_UP) {
                            // 按下到抬起不足200ms视为点击
                            if (System.currentTimeMillis() - lastTouchTime < 200) {
                                closeDialogs(dialog.getOwnerActivity());
                            }
                        }
                        return false;
                    }
                });

        // 另一个样式点击屏幕关闭
        dialog.findViewById(ResUtils.getId("m4399_ope_id_placeholder_parent"))
                .setOnTouchListener(new View.OnTouchListener() {
                    @SuppressLint("ClickableViewAccessibility")
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Same timing rule as the listener above, using the same shared
                        // lastTouchTime.
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            lastTouchTime = System.currentTimeMillis();
                        } else if (event.getAction() == MotionEvent.ACTION_UP) {
                            // 按下到抬起不足200ms视为点击
                            if (System.currentTimeMillis() - lastTouchTime < 200) {
                                closeDialogs(dialog.getOwnerActivity());
                            }
                        }
                        return false;
                    }
                });

        // 适配关闭按钮大小
        ViewGroup.LayoutParams lp = placeholderClose.getLayoutParams();
        // One params object is set on both buttons: 64x20dp in landscape config, 16x48dp in
        // portrait.
        lp.width = ResUtils.dpToPx(landscape ? 64 : 16);
        lp.height = ResUtils.dpToPx(landscape ? 20 : 48);
        closeButton.setLayoutParams(lp);
        placeholderClose.setLayoutParams(lp);

    }

    /**
     * Priority above 99 hides the placeholder container and shows the real close button. At 99 or
     * below the placeholder shows and the close button becomes INVISIBLE, so it keeps its space.
     * Example: 100 gives GONE and VISIBLE; 99 gives VISIBLE and INVISIBLE.
     */
    public static void updateCloseVisibility(Dialog dialog, int priority) {
        // 设置父布局显隐
        View placeholderParent = dialog.findViewById(
                ResUtils.getId("m4399_ope_id_placeholder_container"));
        if (placeholderParent != null) {
            placeholderParent.setVisibility(priority > 99 ? View.GONE : View.VISIBLE);
        }
        // 设置关闭按钮显隐
        View closeButton = dialog.findViewById(ResUtils.getId("m4399_ope_id_iv_close"));
        if (closeButton != null) {
            closeButton.setVisibility(priority > 99 ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * The navigation bar changes apply only in portrait config: API 21+ draws a transparent bar,
     * and API 19-20 sets the translucent flag. The Q+ contrast switch-off runs in either
     * orientation.
     */
    public static void applyTransparentBars(Window window) {
        if (window == null) {
            return;
        }
        boolean isLandscape = AppConfigHolder.getInstance().getConfig().isLandscape();
        if (Build.VERSION.SDK_INT >= 21 && !isLandscape) {
            // The translucent flag must be cleared, and bar background drawing enabled, for the
            // navigation bar colour set below to take effect.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setNavigationBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= 19 && !isLandscape) {
            // Android 4.4，导航栏透明
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }

        // Android Q 及以上关闭系统栏的对比度强制
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setStatusBarContrastEnforced(false);
            window.setNavigationBarContrastEnforced(false);
        }
    }

    /**
     * Acts only when the window holds the notch view, on API 28+, in portrait config. The notch
     * view is visible only at ROTATION_90. Its width is set from fetchNotchHeight, which can
     * report 0 first and the measured size afterwards.
     */
    public static void adjustNotch(Window window) {
        if (null == window) return;
        View notchView = window.findViewById(ResUtils.getId("m4399_ope_id_notch"));
        if (null == notchView) return;

        boolean isLandscape = AppConfigHolder.getInstance().getConfig().isLandscape();
        // 竖屏才进行适配
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !isLandscape) {
            try {
                WindowManager.LayoutParams lp = window.getAttributes();
                // Lets content extend into the cutout area; failures are ignored so the rest of
                // the method still runs.
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                window.setAttributes(lp);
            } catch (Exception ignored) {
            }

            View decorView = window.getDecorView();
            int uiOptions = decorView.getSystemUiVisibility();
            // At ROTATION_90 the flags are replaced by exactly the bits 0x500 (equal to 1280);
            // otherwise those same bits are cleared and all other flags are kept.
            uiOptions = getScreenRotation() == Surface.ROTATION_90 ? 1280 : uiOptions & ~0x500;
            decorView.setSystemUiVisibility(uiOptions);
            notchView.setVisibility(getScreenRotation() == Surface.ROTATION_90 ? View.VISIBLE : View.GONE);

            fetchNotchHeight(window, new Callback<Integer>() {
                @Override
                public void onResult(Result<Integer> result) {
                    ViewGroup.LayoutParams layoutParams = notchView.getLayoutParams();
                    layoutParams.width = result.getData();
                    layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    notchView.setLayoutParams(layoutParams);
                }
            });
        }
    }

    /**
     * Cached cutout size in pixels. 0 means not yet measured, and any nonzero value stops
     * fetchNotchHeight from measuring again.
     */
    private static int notchHeight = 0;

    /**
     * 布局对话框窗口；屏幕旋转到90度时按刘海宽度偏移
     */
    @SuppressLint("RtlHardcoded")
    public static void layoutDialog(Dialog dialog, boolean isDialog, boolean isFirstTime) {
        // Window attributes are set inside the callback because fetchNotchHeight reports once at
        // once and can report again after measuring; the same lp object is updated and reapplied
        // each time.
        final Window dialogWindow = dialog.getWindow();
        if (dialogWindow == null) return;
        final WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        final boolean isLandscape = AppConfigHolder.getInstance().getConfig().isLandscape();
        if (isLandscape) {
            lp.gravity = Gravity.BOTTOM;//在屏幕底部
        } else {
            lp.gravity = Gravity.LEFT;//在左侧
        }
        final View closeButton = dialog.findViewById(
                ResUtils.getId("m4399_ope_id_iv_close"));
        final View placeholderClose = dialog.findViewById(
                ResUtils.getId("m4399_ope_id_iv_placeholder_close"));

        Callback<Integer> callback = new Callback<Integer>() {
            @Override
            public void onResult(Result<Integer> result) {
                // The notch offset counts only at ROTATION_90 in portrait config; otherwise the
                // window sits at the plain left margin. Example: notch 80 and left margin 371 give
                // lp.x 451.
                int temp = 0;
                // 适配刘海屏
                if (getScreenRotation() == Surface.ROTATION_90 && !isLandscape) {
                    temp = result.getData();
                }
                // Dialog-mode windows let touches outside them pass to the windows behind while
                // still being told about those touches. Other windows hide the divider lines and
                // shift both close icons by 0.5dp.
                if (isDialog) {
                    // 不拦截窗口外的触摸
                    dialogWindow.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                    // 接收窗口外的触摸事件
                    dialogWindow.setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
                    //位置对齐
                    lp.x = temp + getLayoutSize(dialogWindow, "left");
                } else {
                    View layoutLine = dialog.findViewById(ResUtils.getId("m4399_ope_id_line"));
                    if (null != layoutLine) layoutLine.setVisibility(View.GONE);
                    View viewLine = dialog.findViewById(ResUtils.getId("m4399_ope_id_placeholder_line"));
                    if (null != viewLine) viewLine.setVisibility(View.GONE);
                    placeholderClose.scrollTo(ResUtils.dpToPx(0.5f), 0);
                    closeButton.scrollTo(ResUtils.dpToPx(0.5f), 0);
                }
                // Portrait width is viceWidth, plus 0.5dp on API 26+. Landscape height is "height"
                // plus 20dp, matching the container height from layoutCloseButtons.
                lp.width = isLandscape ?
                        ViewGroup.LayoutParams.MATCH_PARENT :
                        getLayoutSize(dialogWindow, "viceWidth") + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? ResUtils.dpToPx(0.5f) : 0);
                lp.height = isLandscape ? (getLayoutSize(dialogWindow, "height")
                        + ResUtils.dpToPx(20))
                        : ViewGroup.LayoutParams.MATCH_PARENT;
                // Errors from setAttributes are swallowed so they do not escape the callback.
                try {
                    dialogWindow.setAttributes(lp);
                } catch (Exception e) {//ignore
                }
            }
        };
        // The callback runs once immediately with the cached notch size; the close buttons below
        // are sized without waiting for the measurement.
        fetchNotchHeight(dialogWindow, callback);

        // 适配关闭按钮大小
        ViewGroup.LayoutParams lp2 = placeholderClose.getLayoutParams();
        lp2.width = ResUtils.dpToPx(isLandscape ? 64 : 16);
        lp2.height = ResUtils.dpToPx(isLandscape ? 20 : 48);
        closeButton.setLayoutParams(lp2);
        placeholderClose.setLayoutParams(lp2);
        // On first layout the real close button is shown and the placeholder hidden by alpha;
        // later calls do the reverse, and both stay laid out and clickable.
        closeButton.setAlpha(isFirstTime ? 1 : 0);
        placeholderClose.setAlpha(isFirstTime ? 0 : 1);

        // The close button, the container and the placeholder close each close every dialog
        // through the owner activity's broadcasts.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeDialogs(dialog.getOwnerActivity());
            }
        });

        View parent = dialog.findViewById(ResUtils.getId("m4399_ope_id_container"));
        parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeDialogs(dialog.getOwnerActivity());
            }
        });
        placeholderClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialogs(dialog.getOwnerActivity());
            }
        });
    }

    /**
     * Always calls back once synchronously with the cached size. On API 28+ with nothing cached,
     * it also posts a measurement to the decor view, which caches the cutout size and calls back a
     * second time if a cutout rect exists. If no cutout is found the cache stays 0, so the next
     * call measures again.
     */
    public static void fetchNotchHeight(Window dialogWindow, final Callback<Integer> callback) {
        if (isNotchSupported() && dialogWindow != null && notchHeight == 0) {
            final View decorView = dialogWindow.getDecorView();
            // Posting defers the read until the view is laid out, since getRootWindowInsets
            // returns null for a view that is not attached.
            decorView.post(new Runnable() {
                @Override
                public void run() {
                    final WindowInsets windowInsets = decorView.getRootWindowInsets();
                    if (windowInsets != null) {
                        DisplayCutout displayCutout = windowInsets.getDisplayCutout();
                        if (displayCutout != null) {
                            List<Rect> rects = displayCutout.getBoundingRects();
                            if (rects != null && rects.size() > 0) {
                                // Only the first rect is used: its height (bottom - top) in
                                // landscape config and its width otherwise. Example: left 400 and
                                // right 680 give 280.
                                int rectR = 0, rectL = 0;
                                if (AppConfigHolder.getInstance().getConfig().isLandscape()) {//横屏时横过来
                                    rectR = rects.get(0).bottom;
                                    rectL = rects.get(0).top;
                                } else {
                                    rectR = rects.get(0).right;
                                    rectL = rects.get(0).left;
                                }
                                notchHeight = rectR - rectL;
                                callback.onResult(new Result<Integer>(Result.SUCCESS, notchHeight));
                            }
                        }
                    }

                }
            });
        }
        // 先以当前值回调，取得刘海尺寸后会再次回调
        callback.onResult(new Result<Integer>(Result.SUCCESS, notchHeight));
    }

    @SuppressLint("AnnotateVersionCheck")
    private static boolean isNotchSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    /**
     * Reads the default display's rotation through the application context, regardless of which
     * window the caller is laying out.
     */
    private static int getScreenRotation() {
        WindowManager windowManager =
                (WindowManager) AppContext.getContext().getSystemService(Context.WINDOW_SERVICE);
        return windowManager.getDefaultDisplay().getRotation();
    }

    /**
     * Forces the next getLayoutSize call to re-measure; getLayoutSize clears the flag itself.
     */
    public static void setNeedRefresh(boolean refresh) {
        needRefresh = refresh;
    }

    /**
     * Targets the placeholder touch area, not the placeholder container that updateCloseVisibility
     * toggles.
     */
    public static void setPlaceholderParentVisibility(Dialog dialog, int visibility) {
        View placeHolderParent = dialog.findViewById(
                ResUtils.getId("m4399_ope_id_placeholder_parent"));
        if (placeHolderParent != null) {
            placeHolderParent.setVisibility(visibility);
        }
    }

    /**
     * Compares the configured orientation, not the display rotation, with the last one seen and
     * stores the outcome in rotationChanged for getLayoutSize. It returns false without touching
     * the flag if the holder or config is null.
     */
    public static boolean checkRotationChanged() {
        AppConfigHolder appConfigHolder = AppConfigHolder.getInstance();
        if (null == appConfigHolder) return false;
        OperateConfig config = appConfigHolder.getConfig();
        if (null == config) return false;
        int orientation = config.getOrientation();
        if (lastRotation == orientation) {
            rotationChanged = false;
        } else {
            lastRotation = orientation;
            rotationChanged = true;
        }
        return rotationChanged;
    }

    /**
     * Picked up by receivers registered with type userCenter.
     */
    private static void sendUserCenterClose(Activity activity) {
        Intent intent = new Intent(closeUserCenterAction);
        activity.sendBroadcast(intent);
    }

    /**
     * Picked up by receivers registered with type vice.
     */
    public static void sendViceClose(Activity activity) {
        Intent intent = new Intent(closeViceAction);
        activity.sendBroadcast(intent);
    }

    /**
     * Closes only vice windows and leaves user-center ones open.
     */
    public static void closeViceDialog(Activity activity) {
        sendViceClose(activity);
    }

    /**
     * Activity counterpart of the dialog layout. Landscape config anchors the window to the
     * bottom, makes taps on the parent area close, and sets the container height to "height" plus
     * 20dp. Portrait pads both containers with the left and right margins. Both close buttons
     * close all dialogs and get the same sizes as in the dialog path.
     */
    public static void layoutActivityButtons(Activity mainAc) {
        if (null == mainAc) return;
        View parent = mainAc.findViewById(ResUtils.getId("m4399_ope_id_container"));
        View placeholderParent = mainAc.findViewById(
                ResUtils.getId("m4399_ope_id_placeholder_container"));
        final View placeholderClose = mainAc.findViewById(
                ResUtils.getId("m4399_ope_id_iv_placeholder_close"));
        final View closeButton = mainAc.findViewById(ResUtils.getId("m4399_ope_id_iv_close"));

        // The margins are read before the branch; in landscape config both are 0.
        int marginLeft = getLayoutSize(mainAc.getWindow(), "left");
        int marginRight = getLayoutSize(mainAc.getWindow(), "right");
        boolean landscape = AppConfigHolder.getInstance().getConfig().isLandscape();
        // 适配切换横竖屏
        if (landscape) {
            Window window = mainAc.getWindow();
            final Activity activity = mainAc;

            View clickView = mainAc.findViewById(
                    ResUtils.getId("m4399_ope_id_parent"));
            clickView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeDialogs(activity);
                }
            });

            WindowManager.LayoutParams lp = window.getAttributes();
            window.setGravity(Gravity.BOTTOM);
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            // 适配高度
            ViewGroup.LayoutParams parentLp = parent.getLayoutParams();
            parentLp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            parentLp.height = getLayoutSize(window, "height") + ResUtils.dpToPx(20);
            parent.setLayoutParams(parentLp);
        } else {
            // 竖屏适配宽度
            parent.setPadding(marginLeft, 0, marginRight, 0);
            // With the 1080-wide example above the padding is 371 left and 222 right, leaving 487
            // px, the same as viceWidth.
            placeholderParent.setPadding(marginLeft, 0, marginRight, 0);
        }

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialogs(mainAc);
            }
        });

        View internalPlaceholderClose = mainAc.findViewById(
                ResUtils.getId("m4399_ope_id_iv_placeholder_close"));
        internalPlaceholderClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialogs(mainAc);
            }
        });

        // 适配关闭按钮
        ViewGroup.LayoutParams lp = placeholderClose.getLayoutParams();
        lp.width = ResUtils.dpToPx(landscape ? 64 : 16);
        lp.height = ResUtils.dpToPx(landscape ? 20 : 48);
        closeButton.setLayoutParams(lp);
        placeholderClose.setLayoutParams(lp);
    }
}
