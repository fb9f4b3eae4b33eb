/*
 * Optional settings for showing the floating ball, such as text, size, margins, colours and a
 * click handler; only draggable has a non-null default.
 */
package uts.sdk.modules.hfFloatingBall

import io.dcloud.uts.UTSObject

open class FloatingBallOptions(
  open var title: String? = null,
  open var text: String? = null,
  open var size: Number? = null,
  open var right: Number? = null,
  open var bottom: Number? = null,
  open var backgroundColor: String? = null,
  open var textColor: String? = null,
  open var draggable: Boolean? = true,
  open var onClick: (() -> Unit)? = null
) : UTSObject()
