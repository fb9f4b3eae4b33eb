// Stand-in for the uni-app runtime's UTSCallback: a JS function handed to the plugin. The host
// implements invoke; fnJS is the slot where plugin code caches its Kotlin wrapper.
package io.dcloud.uts

abstract class UTSCallback {
  var fnJS: Any? = null

  abstract fun invoke(vararg args: Any?): Any?
}
