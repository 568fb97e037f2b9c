/*
 * Holds the SDK's start-up settings, built through Builder. The builder applies defaults
 * (landscape, left float ball, style one, sm and check enabled), ignores any orientation outside
 * four accepted values, and the constructor copies every builder field. Several getters are
 * aliases for the same value (game key, notch). The orientation queries don't simply return the
 * stored value: getOrientation prefers the current activity's requested orientation and forces
 * portrait for cloud games, so isPortrait, isLandscape, isWideMode and getNavSetting can change at
 * runtime.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;

public class OperateConfig {

    private final Context context;
    private final String gameKey;
    private final boolean debugEnabled;
    private final int orientation;
    /**
     * Builder has no setter for this, so it keeps the builder's -1 unless code in this package
     * assigns it. It is only read by toString.
     */
    private final int loginOrientation;
    private final boolean forCloud;
    private final PopLogoStyle popLogoStyle;
    private final PopWinPosition popWinPosition;
    private final boolean smEnable;
    private final boolean checkEnable;
    private final boolean compatNotch;
    private final boolean initCancelable;
    private final boolean bubbleEnabled;
    private final boolean vip;
    /**
     * This is the one non-final, package-visible field, so code in the package can change it after
     * build.
     */
    boolean supportExcess;

    /**
     * The fields are copied, so changing the builder after build does not affect this config.
     */
    public OperateConfig(Builder builder) {
        this.context = builder.context;
        this.debugEnabled = builder.debugEnabled;
        this.orientation = builder.orientation;
        this.loginOrientation = builder.loginOrientation;
        this.supportExcess = builder.supportExcess;
        this.gameKey = builder.gameKey;
        this.forCloud = builder.forCloud;
        this.popLogoStyle = builder.popLogoStyle;
        this.popWinPosition = builder.popWinPosition;
        this.smEnable = builder.smEnable;
        this.checkEnable = builder.checkEnable;
        this.compatNotch = builder.compatNotch;
        this.initCancelable = builder.initCancelable;
        this.bubbleEnabled = builder.bubbleEnabled;
        this.vip = builder.vip;
    }

    public boolean isCompatNotch() {
        return compatNotch;
    }

    public String getGameKey() {
        return gameKey;
    }

    /**
     * getKey and gameKey both return the same value as getGameKey.
     */
    public String getKey() {
        return getGameKey();
    }

    public String gameKey() {
        return getGameKey();
    }

    /**
     * The game's id on the SDK's servers is its game key.
     */
    public String getAppId() {
        return getGameKey();
    }

    public boolean isCutoutAdapted() {
        return isCompatNotch();
    }

    /**
     * A game that does not lay out into the display cutout has a window clear of it already, so
     * the cutout's inset is not added again.
     */
    public boolean ignoresInset() {
        return !supportExcess;
    }

    /**
     * Whether the start may be cancelled when the server config can't be loaded.
     */
    public boolean isInitCancelable() {
        return initCancelable;
    }

    public boolean isBubbleEnabled() {
        return bubbleEnabled;
    }

    public boolean isVip() {
        return vip;
    }

    /**
     * Example: configured LANDSCAPE (0) while the current activity requested SENSOR_PORTRAIT (7)
     * gives 7, so isPortrait is true. An activity that requested UNSPECIFIED (-1) gives -1, which
     * counts as neither portrait nor landscape. The configured value is used only when there is no
     * current activity.
     */
    public int getOrientation() {
        Activity act = cn.m4399.operate.provider.DeviceManager.getInstance().getActivity();
        // Force to portrait for cloud game.
        if (isForCloud()) {
            return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
        int atmCurrent = orientation;
        if (act != null) {
            atmCurrent = act.getRequestedOrientation();
        }
        return atmCurrent;
    }

    /**
     * Pop logo style.
     *
     * @return index of the style.
     */
    public int getPopLogoStyleIndex() {
        // The index matches the enum's declaration order, 0 to 3.
        switch (popLogoStyle) {
            case POPLOGOSTYLE_ONE:
                return 0;
            case POPLOGOSTYLE_TWO:
                return 1;
            case POPLOGOSTYLE_THREE:
                return 2;
            case POPLOGOSTYLE_FOUR:
                return 3;
            default:
                return 0;
        }
    }

    public PopWinPosition getPopWinPosition() {
        return popWinPosition;
    }

    /**
     * @return the float ball's side as the index of {@link PopWinPosition}
     */
    public int getFabPosition() {
        // Because this uses the ordinal, reordering the enum changes the result: LEFT 0, BOTTOM 1,
        // RIGHT 2, TOP 3.
        return popWinPosition.ordinal();
    }

    public PopLogoStyle getFabStyle() {
        return popLogoStyle;
    }

    public boolean isSmEnable() {
        return smEnable;
    }

    public boolean isCheckEnable() {
        return checkEnable;
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    public boolean isForCloud() {
        return forCloud;
    }

    /**
     * Reverse, user and full-sensor portrait values count as not portrait.
     */
    public boolean isPortrait() {
        int orientation = getOrientation();
        return orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
    }

    /**
     * Only fixed and sensor landscape count, as for {@link #isPortrait()}.
     */
    public boolean isLandscape() {
        int orientation = getOrientation();
        return orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
    }

    /**
     * In portrait the SDK's pages take the whole width and rise from the bottom.
     */
    public boolean isWideMode() {
        return isPortrait();
    }

    /**
     * @return the orientation for the SDK's own pages: 1 portrait, 0 landscape, -1 neither
     */
    public int getNavSetting() {
        // Example: SENSOR_LANDSCAPE (6) gives 0, and UNSPECIFIED (-1) gives -1.
        return isPortrait() ? 1 : isLandscape() ? 0 : -1;
    }

    public boolean isSupportExcess() {
        return supportExcess;
    }

    @Override
    public String toString() {
        return "OperateConfig{" +
                "mDebugEnabled=" + debugEnabled +
                ", mOrientation=" + orientation +
                ", mGameKey='" + gameKey + '\'' +
                ", mForCloud=" + forCloud +
                ", mPopLogoStyle=" + popLogoStyle +
                ", mPopWinPosition=" + popWinPosition +
                ", mSMEnable=" + smEnable +
                ", mCheckEnable=" + checkEnable +
                ", mLoginOrientation=" + loginOrientation +
                ", mCompatNotch=" + compatNotch +
                ", mSupportExcess=" + supportExcess +
                '}';
    }

    /**
     * The declaration order defines getPopLogoStyleIndex's result.
     */
    public enum PopLogoStyle {
        POPLOGOSTYLE_ONE,
        POPLOGOSTYLE_TWO,
        POPLOGOSTYLE_THREE,
        POPLOGOSTYLE_FOUR
    }

    /**
     * The declaration order is the value getFabPosition returns.
     */
    public enum PopWinPosition {
        POS_LEFT,
        POS_BOTTOM,
        POS_RIGHT,
        POS_TOP
    }

    public static class Builder {
        String gameKey;
        Context context;
        boolean debugEnabled;
        int orientation;
        /**
         * -1 is UNSPECIFIED among the ActivityInfo orientation values.
         */
        int loginOrientation = -1;
        boolean supportExcess;
        boolean forCloud;
        PopWinPosition popWinPosition;
        PopLogoStyle popLogoStyle;
        boolean smEnable;
        boolean checkEnable;
        boolean compatNotch;
        boolean initCancelable;
        boolean bubbleEnabled;
        boolean vip;

        /**
         * Only the application context is kept, so the config holds no reference to an activity
         * that is passed in.
         */
        public Builder(Context ctx) {
            context = ctx.getApplicationContext();
            applyDefaults();
        }

        /**
         * Fields not set here keep Java defaults: a null game key, and false for notch, cloud,
         * cancelable, bubble and vip.
         */
        private void applyDefaults() {
            debugEnabled = false;
            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            supportExcess = false;
            popLogoStyle = PopLogoStyle.POPLOGOSTYLE_ONE;
            popWinPosition = PopWinPosition.POS_LEFT;
            smEnable = true;
            checkEnable = true;
        }

        /**
         * Only fixed and sensor landscape or portrait are accepted.
         */
        private boolean isValidOrientation(int orientation) {
            return orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    || orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        }

        public OperateConfig build() {
            return new OperateConfig(this);
        }

        public Builder setCompatNotch(boolean compatNotch) {
            this.compatNotch = compatNotch;
            return this;
        }

        public Builder setGameKey(String gameKey) {
            this.gameKey = gameKey;
            return this;
        }

        /**
         * An invalid value is silently dropped and the previous one kept; for example, USER (2)
         * leaves the default LANDSCAPE.
         */
        public Builder setOrientation(int orientation) {
            if (isValidOrientation(orientation)) {
                this.orientation = orientation;
            }
            return this;
        }

        public Builder setSupportExcess(boolean supportExcess) {
            this.supportExcess = supportExcess;
            return this;
        }

        public Builder setDebugEnabled(boolean debugEnabled) {
            this.debugEnabled = debugEnabled;
            return this;
        }

        /**
         * A cloud game always counts as portrait.
         */
        public Builder setForCloud(boolean forCloud) {
            this.forCloud = forCloud;
            return this;
        }

        public Builder setPopLogoStyle(PopLogoStyle popLogoStyle) {
            this.popLogoStyle = popLogoStyle;
            return this;
        }

        public Builder setPopWinPosition(PopWinPosition popWinPosition) {
            this.popWinPosition = popWinPosition;
            return this;
        }

        public Builder setInitCancelable(boolean initCancelable) {
            this.initCancelable = initCancelable;
            return this;
        }

        public Builder setBubbleEnabled(boolean bubbleEnabled) {
            this.bubbleEnabled = bubbleEnabled;
            return this;
        }

        public Builder setVip(boolean vip) {
            this.vip = vip;
            return this;
        }
    }
}
