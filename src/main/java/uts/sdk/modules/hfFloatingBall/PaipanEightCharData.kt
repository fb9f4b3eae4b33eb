/*
 * Holds eight nullable strings, a Gan value and a Zhi value for each of year, month, day and hour.
 */
package uts.sdk.modules.hfFloatingBall

import io.dcloud.uts.UTSObject

open class PaipanEightCharData (
    var yearGan:String? = null
    ,var monthGan:String? = null
    ,var dayGan:String? = null
    ,var hourGan:String? = null
    ,var yearZhi:String? = null
    ,var monthZhi:String? = null
    ,var dayZhi:String? = null
    ,var hourZhi:String? = null
):UTSObject();
