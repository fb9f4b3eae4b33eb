/*
 * Carries the floating ball's options as the JS side passes them; every field is nullable so an
 * omitted key stays null, and showFloatingBallByJs copies them into FloatingBallOptions, wrapping
 * onClick as a plain function.
 */
package uts.sdk.modules.hfFloatingBall

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

/**
 * 悬浮球配置（JS 调用参数）
 */
open class FloatingBallOptionsJSONObject : UTSJSONObject() {
  /**
   * 无障碍描述，默认 '排盘工具'
   */
  open var title: String? = null
  /**
   * 球上文字，默认 '盘'
   */
  open var text: String? = null
  /**
   * 球直径（dp），默认 56
   */
  open var size: Number? = null
  /**
   * 距右边距（dp），默认 16
   */
  open var right: Number? = null
  /**
   * 距底边距（dp），默认 120
   */
  open var bottom: Number? = null
  open var backgroundColor: String? = null
  open var textColor: String? = null
  /**
   * 是否可拖动，默认 true
   */
  open var draggable: Boolean? = null
  /**
   * 点击回调
   */
  open var onClick: UTSCallback? = null
}
