/*
 * Hosts one page fragment per activity. A Launcher packs the page's class name, its arguments and
 * an optional theme into an intent. onCreate applies the theme, lays out the container and, on a
 * fresh start only, instantiates the page into it. From then on the activity hands the page the
 * back key, the result codes of activities it started and its own finish, which lets the page
 * choose the closing transition. Launcher and onCreate share only the three extra keys below, so
 * both sides must use these constants.
 */
package cn.m4399.operate.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import cn.m4399.operate.component.BaseFragment;
import cn.m4399.operate.util.AppContext;
import cn.m4399.operate.util.Logger;
import cn.m4399.operate.util.ResUtils;

/**
 * The activity that hosts one page of the SDK, started with {@link #builder(Context, Class)}.
 * <p>
 * Extras: the page's class name ({@link #KEY_ENTRY_FRAGMENT}), its arguments
 * ({@link #KEY_FRAGMENT_ARGUMENTS}) and a theme ({@link #KEY_ACTIVITY_THEME}, else the SDK's page
 * theme, else the manifest's), set before the activity is created. The page gets the back key,
 * the results of the activities started here and the activity's finish.
 */
public class AbsActivity extends FragmentActivity {
    public static final String KEY_ACTIVITY_THEME = "AbsActivity.KEY_ACTIVITY_THEME";
    public static final String KEY_ENTRY_FRAGMENT = "AbsActivity.KEY_ENTRY_FRAGMENT";
    public static final String KEY_FRAGMENT_ARGUMENTS = "AbsActivity.KEY_FRAGMENT_ARGUMENTS";

    /**
     * Only the context and host class are fixed here; the page, its arguments and the theme are
     * added on the returned Launcher before start().
     */
    public static Launcher builder(Context context, Class<? extends AbsActivity> host) {
        return new Launcher(context, host);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 0 means the intent carries no theme, since Launcher.theme never stores 0; AppContext's
        // themeRes is the fallback, and with neither the manifest's theme stays.
        int theme = getIntent().getIntExtra(KEY_ACTIVITY_THEME, 0);
        AppContext.AnimationConfig config = AppContext.options();
        if (theme == 0 && config != null) {
            theme = config.themeRes;
        }
        // setTheme must come before super.onCreate and setContentView, or views inflated earlier
        // would keep the old theme.
        if (theme != 0) {
            setTheme(theme);
        }
        super.onCreate(savedInstanceState);
        setContentView(ResUtils.layout("m4399_ope_support_activity_fragment"));

        // A restored activity gets its page back from the fragment manager.
        if (savedInstanceState == null) {
            showEntryFragment();
        }
    }

    private void showEntryFragment() {
        // With no page name the activity stays open, showing only the empty container.
        String name = getIntent().getStringExtra(KEY_ENTRY_FRAGMENT);
        if (TextUtils.isEmpty(name)) {
            return;
        }
        Fragment fragment;
        try {
            // When launched through Launcher.start the arguments bundle is always present, so the
            // page gets an empty bundle rather than null when no argument was set.
            fragment = Fragment.instantiate(this, name, getIntent().getBundleExtra(KEY_FRAGMENT_ARGUMENTS));
        } catch (Fragment.InstantiationException e) {
            // A name that can't be instantiated (no such class, not a Fragment, no public
            // no-argument constructor) ends the activity instead of leaving it blank.
            Logger.error("Can't open page %s: %s", name, e);
            finish();
            return;
        }
        // replace rather than add, so the container holds a single page and currentFragment finds
        // it by the container id.
        getSupportFragmentManager().beginTransaction()
                .replace(ResUtils.id("m4399_ope_fragment_container"), fragment)
                .commit();
    }

    /**
     * @return the page shown, null before it is added
     */
    protected Fragment currentFragment() {
        // The lookup is by container id, so it stays null until the commit in showEntryFragment
        // has run, which happens after onCreate returns.
        return getSupportFragmentManager().findFragmentById(ResUtils.id("m4399_ope_fragment_container"));
    }

    @Override
    public void onBackPressed() {
        // AbsFragment is asked first, then BaseFragment; a page that returns true keeps the key,
        // otherwise the default back finishes the activity.
        Fragment fragment = currentFragment();
        if (fragment instanceof AbsFragment && ((AbsFragment) fragment).handleBackPress()) {
            return;
        }
        if (fragment instanceof BaseFragment && ((BaseFragment) fragment).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super first, so FragmentActivity still delivers results for requests a fragment started
        // itself; the page then gets only the result code.
        super.onActivityResult(requestCode, resultCode, data);
        Fragment fragment = currentFragment();
        if (fragment instanceof AbsFragment) {
            ((AbsFragment) fragment).onResult(resultCode);
        }
    }

    @Override
    public void finish() {
        // The page runs after super.finish() because a pending transition takes effect only when
        // set right after finish.
        super.finish();
        Fragment fragment = currentFragment();
        if (fragment instanceof AbsFragment) {
            ((AbsFragment) fragment).onHostFinish();
        }
    }

    /**
     * Starts a host activity with a page. Each setter returns the launcher; the other names are the
     * same setters.
     */
    public static class Launcher {
        private final Context context;
        private final Intent intent;
        /**
         * Arguments are collected apart from the intent and put into it only in start(), so
         * argument calls made after fragment() or theme() still count.
         */
        private final Bundle arguments = new Bundle();

        Launcher(Context context, Class<? extends AbsActivity> host) {
            this.context = context;
            this.intent = new Intent(context, host);
        }

        public Launcher fragment(Class<? extends Fragment> fragmentClass) {
            intent.putExtra(KEY_ENTRY_FRAGMENT, fragmentClass.getName());
            return this;
        }

        public Launcher withFragment(Class<? extends Fragment> fragmentClass) {
            return fragment(fragmentClass);
        }

        public Launcher setComponent(Class<? extends Fragment> fragmentClass) {
            return fragment(fragmentClass);
        }

        /**
         * An argument of the page.
         */
        public Launcher argument(String key, String value) {
            arguments.putString(key, value);
            return this;
        }

        public Launcher extra(String key, String value) {
            return argument(key, value);
        }

        public Launcher withArguments(Bundle pageArguments) {
            // Copies the given entries into the launcher's own bundle, replacing values under
            // equal keys, so it merges with earlier argument() calls.
            arguments.putAll(pageArguments);
            return this;
        }

        /**
         * @param theme the host's theme, 0 for its own
         */
        public Launcher theme(int theme) {
            // 0 is never stored, so theme(0) after a nonzero theme leaves the earlier theme in
            // place.
            if (theme != 0) {
                intent.putExtra(KEY_ACTIVITY_THEME, theme);
            }
            return this;
        }

        public Launcher setTheme(int theme) {
            return theme(theme);
        }

        /**
         * Starts the host, from an activity with the SDK's opening transition when it has one.
         */
        public void start() {
            intent.putExtra(KEY_FRAGMENT_ARGUMENTS, arguments);
            // A context that is not an activity has no task to start into, and Android requires
            // NEW_TASK for it.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            AppContext.AnimationConfig config = AppContext.options();
            // The transition is set right after startActivity, where Android applies it;
            // non-activity contexts get no transition.
            if (context instanceof Activity && config != null && config.showAnimation) {
                ((Activity) context).overridePendingTransition(config.enterAnim, config.exitAnim);
            }
        }

        public void launch() {
            start();
        }
    }
}
