/*
 * Holds the signed-in user model and announces changes to observers, as a java.util.Observable.
 * restore() rebuilds the user from the object store. When nothing stored has a session state, it
 * falls back to the flat "device" preferences. login() restores the user and then hands the model
 * to the account manager. updateUser() and clearUser() replace the model and notify observers with
 * it. refreshUser() and fetchUserByRefreshToken() go to the server, and only a successful
 * refreshUser writes its answer back into this provider.
 */
package cn.m4399.operate.provider;

import android.app.Activity;
import android.text.TextUtils;

import cn.m4399.operate.ObjectStore;
import cn.m4399.operate.Preferences;
import cn.m4399.operate.PrefStore;
import cn.m4399.operate.account.AccountManager;
import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.support.network.RequestBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

class UserProvider extends Observable {
    UserModel user;
    /**
     * Set only by updateUser, in milliseconds since the epoch, after observers have run; it stays
     * 0 until the first update.
     */
    long lastUpdateTime;

    /**
     * Copies each field from its preference key. A missing key gives "" for strings, false for
     * flags, 0 for idCardState and -1 for phoneBound. Integer.parseInt throws on a non-numeric
     * value, so the fields after it keep what the loaded object had; restore catches that.
     */
    private void loadFromPrefs() {
        final PrefStore config = Preferences.of("device");
        user.state = config.getString("state", "");
        user.code = config.getString("code", "");
        user.name = config.getString("USER_NAME", "");
        user.nick = config.getString("NICK", "");
        user.uid = config.getString("UID", "");
        user.phone = config.getString("bindedphone", "");
        user.server = config.getString("SERVER_SERIAL", "");
        // avatar and greeting have no preference key and always start empty here.
        user.avatar = "";
        user.accessToken = config.getString("access_token", "");
        user.accountType = config.getString("account_type", "");

        user.greeting = "";

        user.idChecked = Boolean.parseBoolean(config.getString("id_checked", "false"));
        user.idCheckedReal = Boolean.parseBoolean(
                config.getString("id_checked_real", "false"));
        user.idCardState = Integer.parseInt(config.getString("idcard_state", "0"));
        user.phoneBound = Integer.parseInt(config.getString("phone_bound", "-1"));
        user.idCardEditable = Boolean.parseBoolean(
                config.getString("idcard_editable", "false"));
    }

    void login(Activity activity, Callback<UserModel> notifyCallback) {
        // restore runs first so that user is set before it is passed on.
        restore();
        AccountManager.bindUser(activity, user, 1, notifyCallback);
    }

    /**
     * Takes back the user of the last session: the stored one, else the one in the old "device"
     * preferences.
     */
    void restore() {
        // The result is dereferenced at once, so load is relied on to return an instance. An empty
        // state marks a model that was never saved, which triggers the preference fallback.
        user = ObjectStore.load(UserModel.class);
        if (TextUtils.isEmpty(user.state)) {
            try {
                loadFromPrefs();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    void updateUser(UserModel user) {
        this.user = user;
        ObjectStore.save(user);
        // Without setChanged, notifyObservers does nothing; each observer gets the new model as
        // its argument.
        setChanged();
        notifyObservers(this.user);
        lastUpdateTime = System.currentTimeMillis();
    }

    void fetchUserByRefreshToken(String refreshToken, String deviceInfo,
                                 Callback<OauthModel> callback) {
        Map<String, String> body = new HashMap<>();
        body.put("refresh_token", refreshToken);
        body.put("device", DeviceManager.getInstance().getDeviceInfoJson(deviceInfo));
        body.put("source", Preferences.read("key_login_type", "4399"));
        RequestBuilder.newPost()
                .setUrl("https://m.4399api.com/openapiv2/oauth-getinfobyrefresh.html")
                .addBodyParams(body)
                .enqueueTyped(OauthModel.class, callback);
    }

    void clearUser() {
        if (user != null) {
            // The old model is cleared before it is dropped; observers are then handed a new empty
            // model.
            user.clear();
        }
        user = new UserModel();
        setChanged();
        notifyObservers(this.user);
    }

    public void refreshUser(final Callback<UserModel> callback) {
        // An invalid user fails at once with Result.FAILED and sends no request.
        if (!user.isValid()) {
            callback.onResult(new Result<UserModel>(Result.FAILED));
            return;
        }

        final DeviceManager deviceManager = DeviceManager.getInstance();

        RequestBuilder.newPost()
                .setUrl("https://m.4399api.com/openapiv2/oauth.html")
                .addBodyParam("refresh", "1")
                .addBodyParam("device", deviceManager.getDeviceInfo())
                .addBodyParam("state", deviceManager.getUser().state)
                .addBodyParam("source", Preferences.read("key_login_type", "4399"))
                .enqueueTyped(UserModel.class, new Callback<UserModel>() {
                    @Override
                    public void onResult(Result<UserModel> result) {
                        // On success the model is replaced and saved, but unlike updateUser,
                        // observers are not notified and lastUpdateTime is unchanged. The callback
                        // gets the result either way.
                        if (result.isSuccess()) {
                            user = result.getData();
                            ObjectStore.save(user);
                        }

                        callback.onResult(result);
                    }
                });
    }
}
