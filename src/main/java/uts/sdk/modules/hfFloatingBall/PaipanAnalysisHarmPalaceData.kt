package uts.sdk.modules.hfFloatingBall

import io.dcloud.uts.UTSObject

/**
 * One palace that a harm falls in; number is the palace number and may be null.
 */
open class PaipanAnalysisHarmPalaceData (
    var number:Number? = null
):UTSObject();
