/*
 * Builder and listener types shared by FabController and PopWindow. PopBuilder carries an
 * activity, position and icon style into the PopWindow constructor. MessageBuilder collects bubble
 * text and flags into a PopMessage, and ActionListener and DismissListener carry bubble clicks and
 * ball taps back to the caller.
 */
package cn.m4399.operate.ball;

import android.app.Activity;

class PopHelper {

    static class PopBuilder {
        final Activity activity;
        int position = 0;
        int style = 0;

        PopBuilder(Activity activity) {
            this.activity = activity;
        }

        PopBuilder style(int style) {
            this.style = style;
            return this;
        }

        PopBuilder position(int position) {
            this.position = position;
            return this;
        }
    }

    static PopBuilder create(Activity activity) {
        return new PopBuilder(activity);
    }

    /**
     * Passed to the bubble together with a message; it runs when the bubble's link is used.
     */
    interface ActionListener {

        void onAction();
    }

    /**
     * PopWindow calls onDismiss when the ball is tapped, and only while a listener is set.
     */
    interface DismissListener {

        void onDismiss();
    }

    static class PopMessage {
        final String title;
        final String content;
        final boolean showLink;
        final boolean closable;
        float width;
        String[] lines;
        float offsetY;
        float offsetX;

        PopMessage(MessageBuilder builder) {
            title = builder.title;
            content = builder.content;
            showLink = builder.showLink;
            closable = builder.closable;
        }
    }

    static class MessageBuilder {
        /**
         * Fields left unset keep these defaults: empty title and content, no link, not closable.
         */
        String title = "";
        String content = "";
        boolean showLink = false;
        boolean closable = false;

        MessageBuilder content(String content) {
            this.content = content;
            return this;
        }

        MessageBuilder showLink(boolean showLink) {
            this.showLink = showLink;
            return this;
        }

        MessageBuilder title(String title) {
            this.title = title;
            return this;
        }

        MessageBuilder closable(boolean closable) {
            this.closable = closable;
            return this;
        }

        PopMessage build() {
            return new PopMessage(this);
        }
    }
}
