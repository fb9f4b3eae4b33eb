/*
 * One lunar year entry with a label, a numeric value and a non-null list of month records.
 */
package uts.sdk.modules.hfFloatingBall

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class PaipanLunarYearData (
    @JsonNotNull
    var label:String,
    @JsonNotNull
    var value:Number,
    @JsonNotNull
    var months:UTSArray<PaipanLunarMonthData>
):UTSObject();
