/*
 * Top-level analysis result handed to script: solar and lunar dates plus nested palace, scores and
 * fourHarms records, all of them nullable.
 */
package uts.sdk.modules.hfFloatingBall

import io.dcloud.uts.UTSObject

open class PaipanAnalysisData(
  open var solarDate: String? = null,
  open var lunarDate: String? = null,
  open var currentPalace: PaipanAnalysisCurrentPalaceData? = null,
  open var scores: PaipanAnalysisScoresData? = null,
  open var fourHarms: PaipanAnalysisFourHarmsData? = null
) : UTSObject()
