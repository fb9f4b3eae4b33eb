/*
 * Script-facing record for the currentPalace part of a PaipanAnalysisData result; every field is
 * optional and starts as null.
 */
package uts.sdk.modules.hfFloatingBall

import io.dcloud.uts.UTSObject

open class PaipanAnalysisCurrentPalaceData(
  open var locateBy: String? = null,
  open var dayGan: String? = null,
  open var dayGanWuXing: String? = null,
  open var number: Number? = null,
  open var name: String? = null,
  open var fullName: String? = null,
  open var wuXing: String? = null,
  open var direction: String? = null
) : UTSObject()
