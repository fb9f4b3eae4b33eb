package uts.sdk.modules.hfFloatingBall

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 排盘面板状态确认参数
 */
open class PaipanPanelStateOptions (
  /**
   * 状态值
   * - 'loading': 加载中，显示计算动画
   * - 'success': 排盘成功，显示结果内容
   * - 'error': 排盘失败，显示错误信息
   */
  @JsonNotNull
  open var status: String,
  /**
   * 农历日期 JSON 字符串（客户端排盘成功后）
   * 复用 getLunarCalendar 返回的数据
   */
  open var resultDate: String? = null,
  /**
   * 排盘 JSON 数据（服务器排盘成功后）
   * 排盘完整数据
   */
  open var resultJson: String? = null,
  /**
   * 错误信息（status === 'error' 时必填）
   * 显示在错误提示框中
   */
  open var errorMessage: String? = null
) : UTSObject()
