/*
 * Passes a calendar action and its JSON payload to HFCalendarBridge and returns the reply as a
 * JSON string through the callback. Without an app context it answers unsupported at once. The
 * requestPermission action asks for calendar read and write permission and then replies with the
 * bridge's capability result, while other actions go straight to the bridge.
 */
package uts.sdk.modules.hfDeviceCalendar

import android.Manifest
import android.app.Activity
import android.content.Context

import com.hf.calendar.HFCalendarBridge

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import io.dcloud.uts.UTSCallback

val invokeCalendar = fun(action: String, payload: String, callback: (String) -> Unit) {
  val context = UTSAndroid.getAppContext()
  val activity = UTSAndroid.getUniActivity()
  if (context == null) {
    callback("{\"ok\":false,\"code\":\"unsupported\"}")
    return
  }
  if (action == "requestPermission") {
    // The permission request needs an activity, so without one the action fails as
    // permission_denied and nothing is asked.
    if (activity == null) {
      callback("{\"ok\":false,\"code\":\"permission_denied\"}")
      return
    }
    HFCalendarBridge.markRequested(context)
    // Report the capability only once, whether permission was granted or denied.
    var completed = false
    val finish = {
      if (!completed) {
        completed = true
        HFCalendarBridge.invoke(
          context,
          activity,
          "capability",
          "{}",
          callback
        )
      }
    }
    // The granted and the denied callbacks both call finish, so the reply is the capability result
    // and does not depend on allRight.
    UTSAndroid.requestSystemPermission(
      activity,
      _uA(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR),
      { allRight: Boolean, _: UTSArray<String> -> finish() },
      { doNotAskAgain: Boolean, _: UTSArray<String> -> finish() }
    )
    return
  }
  HFCalendarBridge.invoke(
    context,
    activity,
    action,
    payload,
    callback
  )
}

fun invokeCalendarByJs(action: String, payload: String, callback: UTSCallback) {
  // Reuse the callback's cached function wrapper, creating it on first use.
  invokeCalendar(action, payload, (if (callback.fnJS != null) {
    callback.fnJS
  } else {
    callback.fnJS = fun(result: String) {
      callback.invoke(result)
    }
    callback.fnJS
  }) as (result: String) -> Unit)
}
