/* Stand-in for the Toutiao ad network's SDK (com.bytedance.sdk.openadsdk.*): the show scenes. */
package com.bytedance.sdk.openadsdk;

public class TTAdConstant {
    public enum RitScenes {
        GAME_GIFT_BONUS
    }
}
