/*
 * A fluent helper: setPageId stores the page id, and open hands it to a GameBoxLauncher, which
 * shows the game's detail tab. isSupported lets callers check first whether the game box app
 * handles an action.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.util.ActivityUtils;

/**
 * Opens a game's page of the game center web site in the game box app, by the page's id (the
 * game's id); without the app it offers the app's download.
 */
public class GameCenterRouter {
    /**
     * 0 if open runs before setPageId.
     */
    private int pageId;

    /**
     * @return true when the game box app handles the intent action
     */
    public static boolean isSupported(String action) {
        return ActivityUtils.canHandle(action, ActivityUtils.GAME_BOX_PACKAGE);
    }

    public GameCenterRouter setPageId(int pageId) {
        this.pageId = pageId;
        return this;
    }

    public void open(Activity activity) {
        new GameBoxLauncher().toGameDetailTab(pageId).show3(activity);
    }
}
