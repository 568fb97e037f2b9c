/*
 * Gives each page a fixed start-up sequence, a few helpers over its inflated layout, and back
 * navigation through the host activity's fragment container. onCreateView runs init, inflates the
 * layout, then calls initViews, and keeps the view in rootView, which findView and the setters
 * read. showFragment replaces the container's content with another page. goBack either pops that
 * back stack or finishes the host through close, so the back key ends the host once no stacked
 * page remains.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.operate.dialog.StatusBar;
import cn.m4399.operate.util.ActivityUtils;
import cn.m4399.operate.util.ResUtils;

/**
 * A page of the SDK with its own layout, shown by an {@link cn.m4399.operate.dialog.AbsActivity};
 * it may show further pages over itself ({@link #showFragment}), which the back key takes off again.
 * <p>
 * When its view is made: {@link #init()} (false closes the host), the layout of
 * {@link #getLayoutRes()} (0 for none), then {@link #initViews()}.
 */
public abstract class BaseFragment extends Fragment {
    /**
     * The page in its usual frame.
     */
    public static final int MODE_NORMAL = 0;
    /**
     * The page over the whole screen, without the system bars.
     */
    public static final int MODE_FULLSCREEN = 1;

    /**
     * The view of {@link #getLayoutRes()}, null for none.
     */
    protected View rootView;
    private int fragmentMode = MODE_NORMAL;

    /**
     * @return the page's layout, 0 for a page without views
     */
    protected abstract int getLayoutRes();

    /**
     * Sets up the page's views; they are found with {@link #findView(int)}.
     */
    protected abstract void initViews();

    /**
     * @return false when the page can't be shown; the host is then closed
     */
    protected boolean init() {
        // By default the page can be shown only while its activity passes ActivityUtils' alive
        // test; a subclass may add its own conditions on top of this.
        return ActivityUtils.isAlive(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Checked before anything is inflated, so a page that can't show never builds views;
        // returning null gives the fragment no view while the host is being finished.
        if (!init()) {
            close();
            return null;
        }
        int layout = getLayoutRes();
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; attaching it here as well would add it twice.
        rootView = layout == 0 ? null : inflater.inflate(layout, container, false);
        // Runs after rootView is set, so findView works inside initViews; on a page with layout 0
        // every findView returns null.
        initViews();
        return rootView;
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T findView(int viewId) {
        // The cast is unchecked: asking for the wrong view type fails with ClassCastException at
        // the caller's assignment, not here.
        return rootView == null ? null : (T) rootView.findViewById(viewId);
    }

    protected void setClick(int viewId, View.OnClickListener listener) {
        // Precondition: the id must be found in rootView.
        findView(viewId).setOnClickListener(listener);
    }

    protected void setText(int viewId, CharSequence text) {
        ((TextView) findView(viewId)).setText(text);
    }

    protected void setViewText(int viewId, CharSequence text) {
        setText(viewId, text);
    }

    /**
     * Shows the view of that id, or hides it together with its room in the layout.
     */
    protected void setViewVisible(int viewId, boolean visible) {
        findView(viewId).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The screen orientation of the host, an {@code ActivityInfo.SCREEN_ORIENTATION_*} value.
     */
    protected void setOrientation(int orientation) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.setRequestedOrientation(orientation);
        }
    }

    /**
     * {@link #MODE_NORMAL} or {@link #MODE_FULLSCREEN}; takes effect at once on an attached page.
     */
    protected void setFragmentMode(int mode) {
        fragmentMode = mode;
        Activity activity = getActivity();
        // Only full screen acts on the window here; setting MODE_NORMAL changes the stored mode
        // and leaves the host's window as it is.
        if (activity != null && fragmentMode == MODE_FULLSCREEN) {
            StatusBar.setFullscreen(activity);
        }
    }

    /**
     * Shows the page over this one in the host; with addToBackStack the back key takes it off again.
     */
    protected void showFragment(Fragment fragment, boolean addToBackStack) {
        // The new page goes into the same container that holds this page, and replace removes this
        // page's view from it.
        FragmentTransaction transaction = getFragmentManager().beginTransaction()
                .replace(ResUtils.id("m4399_ope_fragment_container"), fragment);
        if (addToBackStack) {
            // The entry is named after the page's class; popBackStack in goBack takes the most
            // recent entry whatever its name.
            transaction.addToBackStack(fragment.getClass().getName());
        }
        // commit runs the replacement on a later main-thread pass, and it throws
        // IllegalStateException if the host has already saved its state.
        transaction.commit();
    }

    /**
     * Takes this page off when it was shown over another one, else closes the host.
     */
    protected void goBack() {
        FragmentManager manager = getFragmentManager();
        // Example: a page shown with showFragment(p, true) leaves one entry, so back pops it and
        // the earlier page returns; the first page has zero entries, so back closes the host.
        if (manager.getBackStackEntryCount() > 0) {
            manager.popBackStack();
        } else {
            close();
        }
    }

    public Activity getHostActivity() {
        return getActivity();
    }

    /**
     * Finishes the host, and with it the page.
     */
    protected void close() {
        Activity activity = getActivity();
        // The isFinishing check means a second close, for example a failed init followed by the
        // back key, does not call finish again.
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }

    protected void finish() {
        close();
    }

    /**
     * The host's back key: goes back.
     *
     * @return true when the page took it
     */
    public boolean onBackPressed() {
        goBack();
        // The key is always reported as taken, so a caller that tests the result never runs a
        // default back action for this page.
        return true;
    }
}
