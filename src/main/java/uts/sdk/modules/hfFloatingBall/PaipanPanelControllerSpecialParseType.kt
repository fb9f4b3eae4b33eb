/*
 * A Gson TypeToken that captures the PaipanLunarCalendarData type for typed deserialization.
 */
package uts.sdk.modules.hfFloatingBall

import io.dcloud.uts.gson.reflect.TypeToken

class PaipanPanelControllerSpecialParseType : TypeToken<PaipanLunarCalendarData>();
