package uts.sdk.modules.hfFloatingBall

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

// ============================================================ 排盘结果数据结构 ============================================================

/**
 * 宫位数据
 */
open class PaipanPlaceData (
  /** 宫位编号（1-9，5为中宫） */
  open var number: Number? = null,
  /** 宫位名称（如'贪狼星' '猪'） */
  open var name: String? = null,
  /** 五行颜色 */
  open var color: String? = null,
  /** 是否驿马 */
  open var yiMa: Boolean? = null,
  /** 是否空亡 */
  open var isKongWang: Boolean? = null,
  /** 神盘信息 */
  open var shenPan: String? = null,
  /** 节点坐标 */
  open var points: Any? = null,
  /** 地支对应的阴干（天盘阴干）*/
  open var yinGan: String? = null,
  /** 天盘干（如'壬' '戊'）*/
  open var tianPan: String? = null,
  /** 天盘干落宫 */
  open var tianPanJiGong: String? = null,
  /** 天盘干奇仪 */
  open var tianPanQiYi: String? = null,
  /** 天盘干落宫状态 */
  open var tianPanLuoGongStatus: UTSArray<String>? = null,
  /** 是否当前天盘干落宫 */
  open var isCurrentTianPanJiGong: Boolean? = null,
  open var isCurrentTianPan: Boolean? = null,
  /** 天盘干状态 */
  open var isTianPanJiGongJiXing: Boolean? = null,
  open var isTianPanJiGongRuMu: Boolean? = null,
  open var isTianPanJiXing: Boolean? = null,
  open var isTianPanRuMu: Boolean? = null,
  /** 地支对应的人盘干 */
  open var renPan: String? = null,
  /** 是否门迫 */
  open var isMenPo: Boolean? = null,
  /** 地支对应的地盘干（第二个地盘干） */
  open var diPanJiErGong: String? = null,
  /** 地盘干（第一个地盘干） */
  open var diPan: String? = null,
  /** 地盘干落宫状态 */
  open var diPanLuoGongStatus: UTSArray<String>? = null,
  /** 地盘干状态 */
  open var isDiPanJiErGongJiXing: Boolean? = null,
  open var isDiPanJiErGongRuMu: Boolean? = null,
  open var isDiPanJiXing: Boolean? = null,
  open var isDiPanRuMu: Boolean? = null
) : UTSObject()
