/*
 * A page fragment for AbsActivity. onCreateView runs a fixed sequence: a validity check that
 * closes the host when it fails, init, inflation of the page's layout, then initView, and the
 * views made there are reached through rootView and findView. Closing always goes through the
 * host: close, dismiss and the default back key all end in finishActivity. The host's finish then
 * calls back onHostFinish for the closing transition. Result codes of the activities the host
 * started become the host's own.
 */
package cn.m4399.operate.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.operate.util.ActivityUtils;
import cn.m4399.operate.util.AppContext;

/**
 * A page of the SDK, shown by an {@link AbsActivity} (the host).
 * <p>
 * When its view is made: {@link #isStateValid()} (false closes the host), {@link #init()}, the
 * layout of {@link #getLayoutRes()} (0 for none), then {@link #initView()}. The host hands it the
 * back key ({@link #handleBackPress()}), the results of the activities it starts
 * ({@link #onResult(int)}) and its own finish ({@link #onHostFinish()}).
 */
public abstract class AbsFragment extends Fragment {
    /**
     * Argument: the page's title.
     */
    public static final String KEY_FRAGMENT_TITLE = "AbsFragment.KEY_FRAGMENT_TITLE";

    /**
     * The view of {@link #getLayoutRes()}, null for none.
     */
    protected View rootView;

    /**
     * @return the page's layout, 0 for a page without views
     */
    protected abstract int getLayoutRes();

    /**
     * Sets up the page's views; they are found with {@link #findView(int)}.
     */
    protected abstract void initView();

    /**
     * @return false when the page can't be shown, e.g. its arguments are missing; the host is then
     * closed
     */
    protected boolean isStateValid() {
        return ActivityUtils.isAlive(getActivity());
    }

    /**
     * Runs before the layout is made: the page's title becomes the host's title.
     */
    protected void init() {
        Bundle arguments = getArguments();
        // No arguments or no title leaves the host's title as it was.
        String title = arguments == null ? null : arguments.getString(KEY_FRAGMENT_TITLE);
        if (!TextUtils.isEmpty(title)) {
            getActivity().setTitle(title);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A page that can't be shown finishes the host and returns no view, skipping init and
        // initView entirely.
        if (!isStateValid()) {
            finishActivity();
            return null;
        }
        init();
        int layout = getLayoutRes();
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = layout == 0 ? null : inflater.inflate(layout, container, false);
        initView();
        return rootView;
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T findView(int viewId) {
        // The caller's expected type decides T, so a mismatched type fails with ClassCastException
        // where the result is assigned; with no layout every lookup gives null.
        return rootView == null ? null : (T) rootView.findViewById(viewId);
    }

    /**
     * Shows the view of that id, or hides it together with its room in the layout.
     */
    protected void setViewVisibility(int viewId, boolean visible) {
        findView(viewId).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public Activity getHostActivity() {
        return getActivity();
    }

    /**
     * Finishes the host, and with it the page.
     */
    protected void finishActivity() {
        Activity activity = getActivity();
        // The isFinishing check keeps finish, and with it the host's call to onHostFinish, from
        // running again on a host that is already closing.
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }

    public void close() {
        finishActivity();
    }

    public void dismiss() {
        close();
    }

    /**
     * The screen orientation of the host, an {@code ActivityInfo.SCREEN_ORIENTATION_*} value.
     */
    protected void setScreenOrientation(int orientation) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.setRequestedOrientation(orientation);
        }
    }

    protected void setOrientation(int orientation) {
        setScreenOrientation(orientation);
    }

    /**
     * The host's back key.
     *
     * @return true when the page took it
     */
    public boolean handleBackPress() {
        // Always true here, so AbsActivity neither asks BaseFragment nor runs the default back.
        // Trace: back key, handleBackPress, onBackPressed, close, finishActivity, host finish,
        // onHostFinish.
        onBackPressed();
        return true;
    }

    /**
     * What the back key does when the page takes it: close the page.
     */
    protected void onBackPressed() {
        close();
    }

    /**
     * The host got the result of an activity it started; the result becomes the host's own.
     */
    public void onResult(int resultCode) {
        Activity activity = getActivity();
        if (activity != null) {
            // Only the code passes on; the data intent the host received is not forwarded.
            activity.setResult(resultCode);
        }
    }

    /**
     * The host has finished: it leaves with the SDK's closing transition, when it has one.
     */
    public void onHostFinish() {
        AppContext.AnimationConfig config = AppContext.options();
        Activity activity = getActivity();
        if (activity != null && config != null && config.showAnimation) {
            // This runs right after the host's super.finish(), where Android takes the finishing
            // transition.
            activity.overridePendingTransition(config.popEnterAnim, config.popExitAnim);
        }
    }
}
