/*
 * Groups an analysis total and its maximum with four named score items of type
 * PaipanAnalysisScoreItemData; every field may be null.
 */
package uts.sdk.modules.hfFloatingBall

import io.dcloud.uts.UTSObject

open class PaipanAnalysisScoresData (
    var total:Number? = null
    ,var maxScore:Number? = null
    ,var tianShi:PaipanAnalysisScoreItemData? = null
    ,var diLi:PaipanAnalysisScoreItemData? = null
    ,var renHe:PaipanAnalysisScoreItemData? = null
    ,var shenZhu:PaipanAnalysisScoreItemData? = null
):UTSObject();
