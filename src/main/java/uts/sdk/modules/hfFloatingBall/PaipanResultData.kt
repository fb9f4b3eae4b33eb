package uts.sdk.modules.hfFloatingBall

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/**
 * 排盘结果数据
 */
open class PaipanResultData (
  /** 公历日期 */
  open var solarDate: String? = null,
  /** 农历日期（如"正月 初八"）*/
  open var lunarDate: String? = null,
  /** 八字数据 */
  open var eightChar: PaipanEightCharData? = null,
  /** 局数 */
  open var juShu: Any? = null,
  /** 旬首 */
  open var xunShou: String? = null,
  /** 值符 */
  open var zhiFu: String? = null,
  /** 值使 */
  open var zhiShi: String? = null,
  /** 阴阳遁 */
  open var yinYangDun: String? = null,
  /** 九宫数据 */
  open var places: UTSArray<PaipanPlaceData>? = null,
  /** 解读分析 */
  open var analysis: PaipanAnalysisData? = null
) : UTSObject()
