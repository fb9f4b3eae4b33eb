/*
 * Declares an install hook and a JS-facing wrapper for it, both of which always return false.
 */
package uts.sdk.modules.hfMediaThreadFix

val installMediaThreadFix: () -> Boolean = fun(): Boolean {
  return false
}

fun installMediaThreadFixByJs(): Boolean {
  return installMediaThreadFix()
}
