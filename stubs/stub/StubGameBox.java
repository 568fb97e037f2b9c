/*
 * Stand-in for the game box app, the app store that answers whether the player bought a paid game
 * (the paid-game gate in flow/ asks it). It is the installed package (its PackageInfo, which the
 * host installs; under Robolectric the test does, through the package manager's shadow) and its
 * answer to the CHECK_GAME_PAID request: "not bought" (2) unless a test's own call marked the game
 * bought; then "bought" (3) with the box's signed-in player and the address of the play-time report
 * (StartEndpoints keeps what reaches it).
 */
package stub;

import android.content.Intent;
import android.content.pm.PackageInfo;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class StubGameBox {
    public static final String PACKAGE = "com.m4399.gamecenter";
    public static final String CHECK_GAME_PAID = "com.m4399.gamecenter.action.CHECK_GAME_PAID";
    /** The player signed in to the box. */
    public static final String PLAYER = "box-player";
    /** Where the box has a bought game report its play time. */
    public static final String REPORT_URL = "https://a.gamecenter.example/service/playtime.html";

    private static final Set<String> BOUGHT = ConcurrentHashMap.newKeySet();

    private StubGameBox() {
    }

    /** The test's own call: the box's player has bought the game of this package. */
    public static void markBought(String gamePackage) {
        BOUGHT.add(gamePackage);
    }

    /** The test's own call: no game counts as bought any more. */
    public static void forgetPurchases() {
        BOUGHT.clear();
    }

    /** The box as installed on the device. */
    public static PackageInfo packageInfo() {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.versionName = "6.8.0";
        info.versionCode = 680;
        return info;
    }

    /** The box's answer to a CHECK_GAME_PAID request, for the game its "game_package" names. */
    public static Intent answer(Intent request) {
        if (!CHECK_GAME_PAID.equals(request.getAction())) {
            throw new IllegalArgumentException("the game box does not answer " + request.getAction());
        }
        Intent answer = new Intent();
        if (BOUGHT.contains(request.getStringExtra("game_package"))) {
            answer.putExtra("result", 3)
                    .putExtra("uid", AccountEndpoints.uid(PLAYER))
                    .putExtra("report_url", REPORT_URL);
        } else {
            answer.putExtra("result", 2);
        }
        return answer;
    }
}
