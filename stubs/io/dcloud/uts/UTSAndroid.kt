// Stand-in for the uni-app runtime's UTSAndroid (DCloud's runtime, served by no registry): only the
// members that the plugin calls. The host hands it the app context and the current activity, and
// forwards the activity's permission results to onRequestPermissionsResult.
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import java.io.File

object UTSAndroid {
  var context: Context? = null
  var activity: Activity? = null
  private var nextRequestCode = 1000
  private val requests = HashMap<Int, PermissionRequest>()

  private class PermissionRequest(
    val activity: Activity,
    val success: (Boolean, UTSArray<String>) -> Unit,
    val fail: (Boolean, UTSArray<String>) -> Unit,
  )

  fun getAppContext(): Context? = context

  fun getUniActivity(): Activity? = activity

  // "_doc/" is the app's private document folder, which lives in the app's files directory.
  fun convert2AbsFullPath(path: String): String {
    val context = context ?: return path
    if (!path.startsWith("_doc/")) return path
    return File(context.filesDir, path.removePrefix("_doc/")).absolutePath
  }

  fun requestSystemPermission(
    activity: Activity,
    permissions: UTSArray<String>,
    success: (Boolean, UTSArray<String>) -> Unit,
    fail: (Boolean, UTSArray<String>) -> Unit,
  ) {
    // Permissions already held are answered at once, as the system does without a dialog.
    if (permissions.all { activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) {
      success(true, UTSArray(permissions))
      return
    }
    val code = nextRequestCode++
    requests[code] = PermissionRequest(activity, success, fail)
    activity.requestPermissions(permissions.toTypedArray(), code)
  }

  // The user's answer: granted ones go to success (allRight when none was refused), refused ones go
  // to fail, with doNotAskAgain when the system would show no rationale for one of them.
  fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    val request = requests.remove(requestCode) ?: return
    val granted = UTSArray<String>()
    val denied = UTSArray<String>()
    permissions.forEachIndexed { index, permission ->
      if (grantResults.getOrNull(index) == PackageManager.PERMISSION_GRANTED) granted.add(permission) else denied.add(permission)
    }
    if (granted.isNotEmpty()) request.success(denied.isEmpty(), granted)
    if (denied.isNotEmpty()) {
      request.fail(denied.any { !request.activity.shouldShowRequestPermissionRationale(it) }, denied)
    }
  }
}
