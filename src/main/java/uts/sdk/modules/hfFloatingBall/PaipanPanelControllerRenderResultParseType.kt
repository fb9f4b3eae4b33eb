/*
 * A Gson TypeToken that captures the PaipanResultData type for typed deserialization.
 */
package uts.sdk.modules.hfFloatingBall

import io.dcloud.uts.gson.reflect.TypeToken

class PaipanPanelControllerRenderResultParseType : TypeToken<PaipanResultData>();
