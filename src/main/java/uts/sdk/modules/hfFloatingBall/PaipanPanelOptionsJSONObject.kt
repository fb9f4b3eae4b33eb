package uts.sdk.modules.hfFloatingBall

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

/**
 * 排盘面板配置（回调参数）
 */
open class PaipanPanelOptionsJSONObject : UTSJSONObject() {
  /**
   * 标签类型（与样式配置的 type 对应）
   * 例如：'tab-pan'、'paipan-input'、'paipan-result'
   */
  open var type: String? = null
  /**
   * 标题文本（如 '四柱/八字'）
   * 用于顶部导航栏显示
   */
  open var title: String? = null
  /**
   * 农历数据 JSON 字符串
   * 用于日历模式的农历日期选择
   */
  open var lunarCalendarJson: String? = null
  /**
   * 格式化农历月份的回调
   * @param monthVal - 月份值（0-11）
   * @returns 中文月份名称（如 '正月'、'二月'）
   */
  open var formatLunarDate: UTSCallback? = null
  /**
   * 关闭回调
   * 点击关闭按钮时调用
   */
  open var onClose: UTSCallback? = null
  /**
   * 全屏回调
   * 点击全屏按钮时调用
   */
  open var onFullscreen: UTSCallback? = null
  /**
   * 文本输入提交回调
   * 点击开始排盘按钮时调用
   * @param content - 输入的文本内容
   */
  open var onSubmit: UTSCallback? = null
  /**
   * 农历日期提交回调
   * 选择农历日期并点击确认时调用
   * @param year - 农历年份
   * @param lunarMonth - 农历月份（1-12）
   * @param day - 农历日（1-30）
   * @param leap - 是否闰月（0=否, 1=是）
   * @param hour - 时辰（0-23）
   */
  open var onLunarSubmit: UTSCallback? = null
  /**
   * 排盘教程回调
   * 点击教程链接时调用
   * @param tabIndex - 点击教程时所在的标签页索引（0=日历, 1=文本, 2=结果）
   */
  open var onTutorial: UTSCallback? = null
  /**
   * 返回输入页回调
   * 从结果页点击返回按钮时调用
   */
  open var onBack: UTSCallback? = null
  /**
   * 重试回调
   * 重试排盘操作时调用
   */
  open var onRetry: UTSCallback? = null
}
