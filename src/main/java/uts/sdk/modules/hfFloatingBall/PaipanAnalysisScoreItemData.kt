/*
 * A mutable record for one scored item of an analysis, pairing several descriptive string
 * attributes with a numeric score and its maximum; every field defaults to null.
 */
package uts.sdk.modules.hfFloatingBall

import io.dcloud.uts.UTSObject

open class PaipanAnalysisScoreItemData (
    var name:String? = null
    ,var represents:String? = null
    ,var xing:String? = null
    ,var dayGanWuXing:String? = null
    ,var palaceWuXing:String? = null
    ,var relation:String? = null
    ,var men:String? = null
    ,var shen:String? = null
    ,var level:String? = null
    ,var score:Number? = null
    ,var maxScore:Number? = null
):UTSObject();
