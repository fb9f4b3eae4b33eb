/*
 * A mutable record for one harm entry in an analysis result, with a count and a list of palace
 * records; every field may be null.
 */
package uts.sdk.modules.hfFloatingBall

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class PaipanAnalysisHarmItemData (
    var key:String? = null
    ,var name:String? = null
    ,var descriptionText:String? = null
    ,var count:Number? = null
    ,var palaces:UTSArray<PaipanAnalysisHarmPalaceData>? = null
):UTSObject();
