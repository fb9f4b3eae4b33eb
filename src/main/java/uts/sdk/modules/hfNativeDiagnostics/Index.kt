/*
 * Forwards each diagnostics call to NativeDiagnostics through two layers: function-typed values
 * that take Kotlin lambdas, and ByJs functions that wrap UTSCallback objects in those lambdas.
 * configureDiagnostics should run first, because it supplies the context, owner identity, shake
 * callback and bundle directory that the other calls rely on.
 */
package uts.sdk.modules.hfNativeDiagnostics

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback

val setDiagnosticsForeground: (active: Boolean) -> Unit = fun(active: Boolean) {
  NativeDiagnostics.setForeground(active)
}

val appendDiagnostic: (line: String) -> Unit = fun(line: String) {
  NativeDiagnostics.append(line)
}

val hasDiagnosticIncidents: () -> Boolean = fun(): Boolean {
  return NativeDiagnostics.hasIncidents()
}

val createDiagnosticBundle: (metadata: String, complete: (path: String) -> Unit) -> Unit = fun(metadata: String, complete: (path: String) -> Unit) {
  NativeDiagnostics.bundle(metadata, complete)
}

val finishDiagnosticBundle: (path: String, uploaded: Boolean) -> Unit = fun(path: String, uploaded: Boolean) {
  NativeDiagnostics.finish(path, uploaded)
}

fun configureDiagnostics(
  owner: String,
  onShake: () -> Unit,
) {
  // With a null context nothing is configured, so append writes nothing, hasIncidents returns
  // false and a bundle request completes with an empty path.
  val context = UTSAndroid.getAppContext()
  if (context != null) {
    NativeDiagnostics.configure(
      context,
      owner,
      onShake,
      UTSAndroid.convert2AbsFullPath("_doc/hf-diagnostics"),
    )
  }
}

fun configureDiagnosticsByJs(
  owner: String,
  onShake: UTSCallback,
) {
  configureDiagnostics(
    owner,
    {
      onShake.invoke()
    },
  )
}

fun setDiagnosticsForegroundByJs(active: Boolean) {
  setDiagnosticsForeground(active)
}

fun appendDiagnosticByJs(line: String) {
  appendDiagnostic(line)
}

fun hasDiagnosticIncidentsByJs(): Boolean {
  return hasDiagnosticIncidents()
}

fun createDiagnosticBundleByJs(
  metadata: String,
  complete: UTSCallback,
) {
  createDiagnosticBundle(
    metadata,
    {
      // The path is an empty string when bundling failed, and it reaches the JS callback
      // unchanged.
      path: String -> complete.invoke(path)
    },
  )
}

fun finishDiagnosticBundleByJs(
  path: String,
  uploaded: Boolean,
) {
  finishDiagnosticBundle(
    path,
    uploaded,
  )
}
