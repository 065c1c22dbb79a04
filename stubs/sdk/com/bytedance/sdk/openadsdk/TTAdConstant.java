// Stand-in for the Pangle ad SDK (com.bytedance.sdk.openadsdk), which is not served and whose ad service is not
// rebuilt: constants.
package com.bytedance.sdk.openadsdk;

public interface TTAdConstant {
    enum RitScenes {
        GAME_GIFT_BONUS
    }
}
