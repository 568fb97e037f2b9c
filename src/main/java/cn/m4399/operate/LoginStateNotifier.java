/*
 * Forwards a change of the signed-in user to the listener held by AppConfigHolder, immediately and
 * on the caller's thread.
 */
package cn.m4399.operate;

/**
 * Tells the game that the signed-in user changed, through the listener it gave the front: a valid
 * user after a sign-in or a switch, a blank one after a sign-out.
 */
public class LoginStateNotifier {
    public static void onUserChanged(boolean valid, User user) {
        // There is no null check, so the listener must be set before this runs.
        AppConfigHolder.getInstance().getUserListener().onUserChanged(valid, user);
    }
}
