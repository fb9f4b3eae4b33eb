// Stand-in for the uni-app runtime's JS number support: Math, numberEquals and the Number
// operators. As in JS, a number is its value whatever its class (Int, Double, Gson's
// LazilyParsedNumber), and division is never truncated.
package io.dcloud.uts

private fun jsNumber(value: Double): Number {
  if (value % 1.0 != 0.0 || kotlin.math.abs(value) > 9.007199254740992E15) return value
  val whole = value.toLong()
  return if (whole in Int.MIN_VALUE..Int.MAX_VALUE) whole.toInt() else whole
}

operator fun Number.plus(other: Number): Number = jsNumber(toDouble() + other.toDouble())

operator fun Number.minus(other: Number): Number = jsNumber(toDouble() - other.toDouble())

operator fun Number.times(other: Number): Number = jsNumber(toDouble() * other.toDouble())

operator fun Number.div(other: Number): Number = jsNumber(toDouble() / other.toDouble())

operator fun Number.rem(other: Number): Number = jsNumber(toDouble() % other.toDouble())

operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())

operator fun Number.inc(): Number = this + 1

// A whole value prints without ".0", as JS prints it.
fun Number.toString(radix: Int): String {
  val value = jsNumber(toDouble())
  // A fractional value ignores the radix here and prints in base ten, unlike JS, where
  // (2.5).toString(2) gives "10.1".
  return if (value is Double) value.toString() else java.lang.Long.toString(value.toLong(), radix)
}

fun numberEquals(left: Any?, right: Any?): Boolean {
  if (left is Number && right is Number) return left.toDouble() == right.toDouble()
  return left == right
}

object Math {
  fun max(left: Number, right: Number): Number = if (left >= right) left else right

  fun min(left: Number, right: Number): Number = if (left <= right) left else right

  fun abs(value: Number): Number = jsNumber(kotlin.math.abs(value.toDouble()))
}
