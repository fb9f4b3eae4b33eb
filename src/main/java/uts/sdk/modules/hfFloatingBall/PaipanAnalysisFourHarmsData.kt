/*
 * A nullable total, meaning text and items list, which together form the fourHarms section of an
 * analysis.
 */
package uts.sdk.modules.hfFloatingBall

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class PaipanAnalysisFourHarmsData(
  open var total: Number? = null,
  open var meaning: String? = null,
  open var items: UTSArray<PaipanAnalysisHarmItemData>? = null
) : UTSObject()
