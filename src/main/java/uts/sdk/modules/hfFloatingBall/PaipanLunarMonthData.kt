/*
 * One lunar month entry with a label string, a numeric value and a day count; none may be null.
 */
package uts.sdk.modules.hfFloatingBall

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class PaipanLunarMonthData (
    @JsonNotNull
    var label:String,
    @JsonNotNull
    var value:Number,
    @JsonNotNull
    var dayCount:Number
):UTSObject();
