/*
 * Wraps an inflated navigation bar view and fills it: the title text, back and close buttons that
 * become visible as their listeners are set, and tool layouts inflated into the right-hand area.
 * It keeps no state beyond the root view, so a new NavigationBar on the same view continues from
 * where another left it.
 */
package cn.m4399.operate.dialog;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.operate.util.ResUtils;

/**
 * The navigation bar of a page (layout {@code m4399_ope_support_navigation_bar}): a back button
 * ({@code m4399_nav_return}), a title ({@code m4399_nav_title}), a close button
 * ({@code m4399_nav_close}) and a tools area on the right ({@code m4399_nav_tools}) that takes the
 * layouts the page gives. The root given is the bar or a view holding it; each setter returns the
 * bar.
 */
public class NavigationBar {
    private final View root;

    public NavigationBar(View root) {
        this.root = root;
    }

    public NavigationBar setTitle(CharSequence title) {
        ((TextView) root.findViewById(ResUtils.id("m4399_nav_title"))).setText(title);
        return this;
    }

    public NavigationBar setTitle(int titleRes) {
        // The text is resolved through the root view's context.
        return setTitle(root.getContext().getText(titleRes));
    }

    /**
     * Shows the back button, which calls the listener.
     */
    public NavigationBar setOnBackClickListener(View.OnClickListener listener) {
        return showButton(ResUtils.id("m4399_nav_return"), listener);
    }

    public NavigationBar setBackListener(View.OnClickListener listener) {
        return setOnBackClickListener(listener);
    }

    /**
     * Shows the close button, which calls the listener.
     */
    public NavigationBar setCloseListener(View.OnClickListener listener) {
        return showButton(ResUtils.id("m4399_nav_close"), listener);
    }

    private NavigationBar showButton(int viewId, View.OnClickListener listener) {
        View button = root.findViewById(viewId);
        // The button is shown whenever this is called, even with a null listener.
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(listener);
        return this;
    }

    /**
     * Puts the tools layout in the tools area and binds each item's view in it to the item's
     * listener.
     */
    public NavigationBar addRightItems(int toolsLayout, Item... items) {
        View tools = inflateTools(toolsLayout);
        // Ids are searched only inside the tools layout just added, so each item must name a view
        // in it.
        for (Item item : items) {
            tools.findViewById(item.viewId).setOnClickListener(item.listener);
        }
        return this;
    }

    public NavigationBar setTools(int toolsLayout, Item... items) {
        return addRightItems(toolsLayout, items);
    }

    /**
     * Puts the tool layout in the tools area; a click on it calls the listener.
     */
    public NavigationBar addTool(int toolLayout, View.OnClickListener listener) {
        // Each call adds a further layout after those already in the area; nothing is removed.
        inflateTools(toolLayout).setOnClickListener(listener);
        return this;
    }

    public NavigationBar setRightAction(int toolLayout, View.OnClickListener listener) {
        return addTool(toolLayout, listener);
    }

    private View inflateTools(int layout) {
        ViewGroup area = (ViewGroup) root.findViewById(ResUtils.id("m4399_nav_tools"));
        area.setVisibility(View.VISIBLE);
        // attachToRoot is false so the inflated root takes the area's layout params and is itself
        // returned, then added explicitly.
        View tools = LayoutInflater.from(area.getContext()).inflate(layout, area, false);
        area.addView(tools);
        return tools;
    }

    /**
     * A view of a tools layout, by id, and what a click on it does.
     */
    public static class Item {
        final int viewId;
        final View.OnClickListener listener;

        public Item(int viewId, View.OnClickListener listener) {
            this.viewId = viewId;
            this.listener = listener;
        }
    }
}
