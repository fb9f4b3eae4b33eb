/*
 * Pairs the selected year, month and day with a list of lunar year records, each of which holds
 * its months; no field may be null.
 */
package uts.sdk.modules.hfFloatingBall

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class PaipanLunarCalendarData (
    @JsonNotNull
    var selectedYear:Number,
    @JsonNotNull
    var selectedMonth:Number,
    @JsonNotNull
    var selectedDay:Number,
    @JsonNotNull
    var years:UTSArray<PaipanLunarYearData>
):UTSObject();
