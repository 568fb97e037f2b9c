/*
 * Checks the SDK's dialog and page base classes under Robolectric. A ConfirmDialog built from an
 * AbsDialog.Builder must show its title, message, buttons and width, and report the tapped button
 * to its listener. AbsActivity.builder must start OperateActivity with a fragment and arguments
 * that the host then creates and hands the back key to. Every click goes through a record()
 * listener, which appends the button's which value to the shared choices list and dismisses the
 * dialog, so assertions on choices follow click order. setUp initialises AppContext with the
 * Robolectric application before building a fresh host activity for each test.
 */
package cn.m4399.operate.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.util.AppContext;
import cn.m4399.operate.util.ResUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DialogBasesTest {

    /**
     * A page that shows its "text" argument and counts the back presses handed to it.
     */
    public static class PageFragment extends AbsFragment {
        /**
         * Incremented only by handleBackPress, so the last test can count how many back presses
         * the host passed on.
         */
        int backPresses;

        @Override
        protected int getLayoutRes() {
            // Reuses the confirm dialog's message layout, which gives the page the
            // m4399_component_tv_message view that initView fills.
            return ResUtils.layout("m4399_ope_support_dialog_confirm_message");
        }

        /**
         * Fills the message view with the "text" argument that the builder's argument() call put
         * into the fragment's arguments.
         */
        @Override
        protected void initView() {
            ((TextView) findView(ResUtils.id("m4399_component_tv_message"))).setText(getArguments().getString("text"));
        }

        @Override
        public boolean handleBackPress() {
            backPresses++;
            // Returning true marks the press as consumed, and the last test relies on this to keep
            // the host from finishing on onBackPressed.
            return true;
        }
    }

    private Activity activity;
    /**
     * Holds the which values in click order across every dialog in one test; JUnit makes a new
     * instance per test, so it starts empty each time.
     */
    private final List<Integer> choices = new ArrayList<>();

    @Before
    public void setUp() {
        AppContext.init(new AppContext.AnimationConfig(RuntimeEnvironment.getApplication()));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Every listener made here both logs the button and closes the dialog, so one click yields one
     * entry and a dismissed dialog.
     */
    private DialogInterface.OnClickListener record() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                choices.add(which);
                dialog.dismiss();
            }
        };
    }

    /**
     * Returns the text only while the view is visible and null otherwise, so a hidden title or
     * button never equals an expected string; an id missing from the layout throws
     * NullPointerException on the cast view.
     */
    private String text(AbsDialog dialog, String id) {
        TextView view = (TextView) dialog.findViewById(ResUtils.id(id));
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void builderShowsTitleMessageAndButtons() {
        // Mixes resource-id setters (width, message, positive, setNegativeButtonRes) with the
        // literal setTitle2, so both routes are checked against the same views.
        AbsDialog dialog = new ConfirmDialog(activity, new AbsDialog.Builder()
                .width(ResUtils.dimenId("m4399_ope_dialog_width_304"))
                .setTitle2("更新提示")
                .message(ResUtils.stringId("m4399_ope_loading"))
                .positive(ResUtils.stringId("m4399_action_confirm"), record())
                .setNegativeButtonRes(ResUtils.stringId("m4399_action_cancel"), record()));
        dialog.show();

        assertEquals("更新提示", text(dialog, "m4399_id_tv_dialog_title"));
        assertEquals(ResUtils.getString("m4399_ope_loading"), text(dialog, "m4399_component_tv_message"));
        assertEquals(ResUtils.getString("m4399_action_confirm"), text(dialog, "m4399_id_tv_positive"));
        assertEquals(ResUtils.getString("m4399_action_cancel"), text(dialog, "m4399_id_tv_negative"));
        // width() receives a dimension resource id, but the window must carry that dimension's
        // pixel value.
        assertEquals(ResUtils.dimen("m4399_ope_dialog_width_304"), dialog.getWindow().getAttributes().width);

        dialog.findViewById(ResUtils.id("m4399_id_tv_positive")).performClick();
        assertEquals(1, choices.size());
        // One choice was logged, and the dialog closed through the listener's dismiss.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void confirmDialogReturnsTheChoice() {
        // The third constructor argument gives the message as plain text instead of through the
        // builder.
        ConfirmDialog ask = new ConfirmDialog(activity, new AbsDialog.Builder()
                .setPositiveButton("删除", record())
                .setNegativeButton("保留", record()), "删除这段视频吗？");
        ask.show();
        assertEquals("删除这段视频吗？", text(ask, "m4399_component_tv_message"));
        ask.findViewById(ResUtils.id("m4399_id_tv_negative")).performClick();

        // Built with a positive button only, so no negative view is inflated.
        ask = new ConfirmDialog(activity, new AbsDialog.Builder().setPositiveButton("删除", record()));
        ask.show();
        // a lone button, no negative one
        assertEquals(null, ask.findViewById(ResUtils.id("m4399_id_tv_negative")));
        ask.findViewById(ResUtils.id("m4399_id_tv_positive")).performClick();

        // Choices come from the two dialogs in order: the first dialog's negative tap, then the
        // second dialog's positive tap.
        assertEquals(DialogInterface.BUTTON_NEGATIVE, (int) choices.get(0));
        assertEquals(DialogInterface.BUTTON_POSITIVE, (int) choices.get(1));
    }

    @Test
    public void operateActivityShowsThePageAndHandsItTheBackKey() {
        // Under Robolectric start() only records the intent, so the test reads it back and builds
        // the host from it by hand.
        AbsActivity.builder(activity, OperateActivity.class)
                .fragment(PageFragment.class)
                .argument("text", "我的视频")
                .theme(ResUtils.style("m4399.Operate.Theme.Activity.Translucent"))
                .start();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(OperateActivity.class.getName(), started.getComponent().getClassName());

        OperateActivity host = Robolectric.buildActivity(OperateActivity.class, started).setup().get();
        // currentFragment must be an instance of the class given to fragment(), carrying the
        // argument given to argument().
        PageFragment page = (PageFragment) host.currentFragment();
        assertEquals("我的视频", ((TextView) page.getView().findViewById(
                ResUtils.id("m4399_component_tv_message"))).getText().toString());

        host.onBackPressed();
        assertEquals(1, page.backPresses);
        // The page consumed the press, so the host stays open.
        assertFalse(host.isFinishing());

        // Closing the page is what finishes the host activity.
        page.close();
        assertTrue(host.isFinishing());
    }
}
