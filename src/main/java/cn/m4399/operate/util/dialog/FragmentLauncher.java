/*
 * Gathers a page class and its arguments in one Bundle through chained setters. start then hands
 * both to AbsActivity's builder, together with a host activity class and a theme. Setters only
 * write the field or the bundle, so they can be called in any order or repeated, and the last
 * value wins. Nothing is checked until start. Each alias delegates to one setter per argument, so
 * every key is written in one place.
 */
package cn.m4399.operate.util.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import cn.m4399.operate.common.dialog.HtmlFragment;
import cn.m4399.operate.dialog.AbsActivity;
import cn.m4399.operate.dialog.AbsFragment;
import cn.m4399.operate.util.AppContext;

/**
 * Opens a page (most often a {@link HtmlFragment}) in a host activity: the page's class, its title,
 * url and navigation mode become the page's arguments. Each setter returns the launcher; the other
 * names are the same setters.
 */
public class FragmentLauncher {
    /**
     * Lives as long as the launcher: values set before one start are still there for the next
     * start unless they are overwritten.
     */
    protected final Bundle arguments = new Bundle();
    /**
     * Null until a fragment setter is called; start passes it on without a check.
     */
    protected Class<? extends Fragment> fragmentClass;

    public static FragmentLauncher create() {
        return new FragmentLauncher();
    }

    public static FragmentLauncher builder() {
        return create();
    }

    public static FragmentLauncher getInstance() {
        return create();
    }

    public FragmentLauncher fragment(Class<? extends Fragment> fragmentClass) {
        this.fragmentClass = fragmentClass;
        return this;
    }

    public FragmentLauncher setFragment(Class<? extends Fragment> fragmentClass) {
        return fragment(fragmentClass);
    }

    public FragmentLauncher withFragment(Class<? extends Fragment> fragmentClass) {
        return fragment(fragmentClass);
    }

    public FragmentLauncher request(Class<? extends Fragment> fragmentClass) {
        return fragment(fragmentClass);
    }

    public FragmentLauncher title(String title) {
        arguments.putString(AbsFragment.KEY_FRAGMENT_TITLE, title);
        return this;
    }

    public FragmentLauncher title(int titleRes) {
        // Resolves the text at once; an unknown id throws Resources.NotFoundException, and no
        // title is stored.
        return title(AppContext.getContext().getString(titleRes));
    }

    public FragmentLauncher setTitle(String title) {
        return title(title);
    }

    public FragmentLauncher withTitle(String title) {
        return title(title);
    }

    public FragmentLauncher url(String url) {
        arguments.putString(HtmlFragment.KEY_ENTRY_URL, url);
        return this;
    }

    public FragmentLauncher setUrl(String url) {
        return url(url);
    }

    public FragmentLauncher withUrl(String url) {
        return url(url);
    }

    /**
     * The navigation mode of a web page: 0 shows its navigation bar with the title, any other value
     * hides it.
     */
    public FragmentLauncher setNavigation(int navigation) {
        // An int under HtmlFragment's key; if it is never set, the bundle has no entry for it.
        arguments.putInt(HtmlFragment.KEY_NAVIGATION, navigation);
        return this;
    }

    public FragmentLauncher setMode(int navigation) {
        return setNavigation(navigation);
    }

    public FragmentLauncher withMode(int navigation) {
        return setNavigation(navigation);
    }

    public FragmentLauncher type(int navigation) {
        return setNavigation(navigation);
    }

    public FragmentLauncher withContent(int navigation) {
        return setNavigation(navigation);
    }

    public void start(Activity activity, Class<? extends AbsActivity> host) {
        // Theme 0 keeps the host's own theme.
        start(activity, 0, host);
    }

    /**
     * @param theme the host's theme, 0 for its own
     */
    public void start(Activity activity, int theme, Class<? extends AbsActivity> host) {
        AbsActivity.builder(activity, host)
                .fragment(fragmentClass)
                .withArguments(arguments)
                .theme(theme)
                .start();
    }
}
