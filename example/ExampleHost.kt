// The host example: plays the uni-app runtime and the Android device under Robolectric, and calls
// the plugin's top-level functions from a script, the way uni-app's JS side does.
//   mvn -B test -Dtest=ExampleHost -Dscript=example/demo.txt
// A script line is a function's name and a JSON array of its arguments, or a host line:
// "grant PERMISSION…" / "deny PERMISSION…" (the user's answer to the permission dialog) and
// "screenshot FILE" (a PNG of the activity's window). Lines starting with # are comments.
package example

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.provider.CalendarContract
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import device.calendar.DeviceCalendarProvider
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import java.io.File
import java.lang.reflect.Method
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowSensor

// The app's activity; it hands the system's permission answers to the runtime, as uni-app does.
class HostActivity : Activity() {
  /**
   * Forwards the system's answer to UTSAndroid, which finishes the plugin's pending permission
   * request; Host.answer reaches this method by delivering the dialog's result to the activity.
   */
  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    UTSAndroid.onRequestPermissionsResult(requestCode, permissions, grantResults)
  }
}

/**
 * Holds the state of one run: start must come first, because activity and controller are lateinit,
 * and it resets refusals; awaited and last are shared by callback, settle and run.
 */
object Host {
  private val gson = Gson()
  /**
   * Each module name becomes its IndexKt class, whose static methods are the plugin's top-level
   * functions; Class.forName runs when Host is first used and throws if a module is absent.
   */
  private val modules = listOf("hfDeviceCalendar", "hfNativeDiagnostics", "hfMediaThreadFix", "hfFloatingBall")
    .map { Class.forName("uts.sdk.modules.$it.IndexKt") }
  // Callbacks that complete a call, not yet invoked: the host waits for them after each line.
  private val awaited = HashSet<UTSCallback>()
  /**
   * Reading controller or activity before start throws UninitializedPropertyAccessException.
   */
  lateinit var controller: ActivityController<HostActivity>
  lateinit var activity: HostActivity
  // The first argument of the last callback; a script line names it as $last (a bundle's path).
  private var last = ""
  // How often the user has refused each permission.
  private val refusals = HashMap<String, Int>()

  // The device and the runtime: an activity, the calendar provider, an accelerometer.
  fun start(): HostActivity {
    // Frames come as the clock moves on, as on a device, so endless animations stay bounded.
    ShadowChoreographer.setPaused(true)
    // Cleared on every start, so each test begins with no permission ever refused and no
    // rationale.
    refusals.clear()
    // setup takes the activity through create, start and resume, so it has a window and a laid-out
    // content view.
    controller = Robolectric.buildActivity(HostActivity::class.java).setup()
    activity = controller.get()
    val application = RuntimeEnvironment.getApplication()
    // The plugin gets its context and activity from UTSAndroid; a test that sets context to null
    // sees the plugin answer "unsupported".
    UTSAndroid.context = application
    UTSAndroid.activity = activity
    val provider = ProviderInfo()
    provider.authority = CalendarContract.AUTHORITY
    provider.name = DeviceCalendarProvider::class.java.name
    provider.packageName = application.packageName
    // Creating the provider under the calendar authority and registering it with the package
    // manager lets content resolver calls on CalendarContract URIs reach DeviceCalendarProvider.
    Robolectric.buildContentProvider(DeviceCalendarProvider::class.java).create(provider)
    shadowOf(application.packageManager).addOrUpdateProvider(provider)
    val sensors = application.getSystemService(SensorManager::class.java)
    // One accelerometer, so a lookup of the default accelerometer finds a sensor instead of null.
    shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
    return activity
  }

  /**
   * A callback with awaitCall true is put in awaited and holds up settle until it is invoked; with
   * false it only prints, e.g. an onClick handler.
   */
  fun callback(name: String, awaitCall: Boolean): UTSCallback {
    val callback = object : UTSCallback() {
      override fun invoke(vararg args: Any?): Any? {
        // Removal on invoke means a completing callback that is invoked twice counts once; later
        // calls are only printed.
        awaited.remove(this)
        // Only the first argument is kept, through toString; a call with no arguments leaves last
        // as "".
        last = args.firstOrNull()?.toString() ?: ""
        // Strings print as they are and everything else as JSON, so 3 prints 3 and a map prints as
        // an object.
        println("  $name(" + args.joinToString(", ") { if (it is String) it else gson.toJson(it) } + ")")
        return null
      }
    }
    if (awaitCall) awaited.add(callback)
    return callback
  }

  // The user's answer to the permission dialog; without an open dialog it only sets the state.
  fun answer(grant: Boolean, permissions: List<String>) {
    val application = shadowOf(RuntimeEnvironment.getApplication())
    // Sets what checkSelfPermission reports from now on, whether or not a dialog is open.
    if (grant) application.grantPermissions(*permissions.toTypedArray()) else application.denyPermissions(*permissions.toTypedArray())
    // As on a device, the system shows a rationale after a first refusal; after a second one the
    // user has said "don't ask again".
    if (!grant) for (permission in permissions) {
      // First refusal: count 1, rationale shown; second: count 2, rationale false, which the
      // plugin reports as "blocked".
      refusals[permission] = (refusals[permission] ?: 0) + 1
      shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(permission, refusals[permission] == 1)
    }
    // No request was ever made, so there is no dialog to answer and the state change is all.
    val request = shadowOf(activity).lastRequestedPermission ?: return
    // Results are read back for every requested permission, so one granted earlier and one denied
    // now give GRANTED, DENIED.
    val results = request.requestedPermissions.map { activity.checkSelfPermission(it) }.toIntArray()
    // The dialog's answer is the result of the activity's permission request, so the activity
    // knows that the request is over and can start the next one.
    val result = Intent()
      .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
      .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results)
    // Built the same way as the intent the activity started, so receiveResult matches it.
    val started = activity.packageManager.buildRequestPermissionsIntent(request.requestedPermissions)
    shadowOf(activity).receiveResult(started, Activity.RESULT_OK, result)
  }

  // The clock moves on frame by frame (a layout waits for the next frame), never to an empty
  // queue: the ball breathes for as long as it is shown.
  fun frames(count: Int) = repeat(count) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17)) }

  // Lets the main thread deliver what the last line started (by default, the callbacks that
  // complete it), within a bound.
  fun settle(boundMs: Long = 3000, done: () -> Boolean = { awaited.isEmpty() }) {
    // The deadline is wall-clock time, because worker threads run in real time while the looper's
    // clock only moves on in frames.
    val deadline = System.currentTimeMillis() + boundMs
    do {
      // Six frames of 17 ms move the simulated clock about 102 ms each round.
      frames(6)
      // The check comes after the frames, so settle(0) still runs exactly one round.
      if (done()) break
      // A real pause gives worker threads time to post their replies to the main looper.
      Thread.sleep(10)
    } while (System.currentTimeMillis() < deadline)
  }

  fun screenshot(file: File) {
    // A second of frames, so running animations reach their end.
    frames(60)
    val window = activity.window.decorView
    // The bitmap takes the decor view's laid-out size; a view of zero width or height makes
    // createBitmap throw, which run prints as an error.
    val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
    window.draw(Canvas(bitmap))
    // absoluteFile gives a bare file name a parent, so its directories can be created.
    file.absoluteFile.parentFile?.mkdirs()
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    println("  wrote ${file.path} (${bitmap.width}x${bitmap.height})")
  }

  /**
   * Turns one JSON value into the Java argument at index: callback parameters get a host callback,
   * option objects are filled field by field, anything else goes through Gson.
   */
  private fun argument(function: String, method: Method, index: Int, value: Any?): Any? {
    val type = method.parameterTypes[index]
    val name = method.parameters[index].name
    if (type == UTSCallback::class.java) {
      // An "on…" parameter is an event handler; any other callback completes the call.
      return callback("$function.$name", !name.startsWith("on"))
    }
    // The options object comes from its no-argument constructor; each declared field with a
    // same-named JSON key is set, other keys are ignored, and missing keys keep the field's
    // default.
    if (UTSJSONObject::class.java.isAssignableFrom(type)) {
      // A value that is not a JSON object throws ClassCastException here, printed by run as an
      // error.
      val json = value as JsonObject
      val options = type.getDeclaredConstructor().newInstance()
      for (field in type.declaredFields) {
        field.isAccessible = true
        if (field.type == UTSCallback::class.java) {
          // Callback fields never hold up settle, and get a callback even when the script gave no
          // key for them.
          field.set(options, callback("$function.${field.name}", false))
        } else if (json.has(field.name)) {
          field.set(options, gson.fromJson(json.get(field.name), field.genericType))
        }
      }
      return options
    }
    // Gson converts by the full generic type, so [30,2] for a list parameter becomes a list of
    // numbers.
    return gson.fromJson(value as com.google.gson.JsonElement, method.genericParameterTypes[index])
  }

  // Runs one script line and prints it, what the function returned and every callback it caused.
  fun run(line: String) {
    // $last is replaced as text before parsing, so a string argument written as "$last" gets the
    // path from the last callback.
    val text = line.trim().replace("\$last", last)
    if (text.isEmpty() || text.startsWith("#")) return
    println("> $text")
    val name = text.substringBefore(' ')
    // Everything after the first space is the arguments; a name alone gives "" and so no values.
    val rest = text.substringAfter(' ', "").trim()
    try {
      when (name) {
        "grant", "deny" -> answer(name == "grant", rest.split(Regex("\\s+")))
        "screenshot" -> screenshot(File(rest))
        else -> {
          // The first method with that name, in the order of modules, wins; an overload or a
          // same-named function in a later module is never reached.
          val method = modules.flatMap { it.methods.toList() }.firstOrNull { it.name == name }
            ?: throw IllegalArgumentException("unknown function $name")
          val values = if (rest.isEmpty()) JsonArray() else JsonParser.parseString(rest).asJsonArray
          // Callback parameters take no value from the script: the host fills them.
          val given = values.iterator()
          val arguments = (0 until method.parameterCount).map {
            // Callback parameters take no script value; too few values make next throw
            // NoSuchElementException, and extra values are ignored, e.g. f(String, UTSCallback)
            // with ["x"] gets "x" and a callback.
            argument(name, method, it, if (method.parameterTypes[it] == UTSCallback::class.java) null else given.next())
          }
          // Top-level functions are static, so the receiver is null.
          val result = method.invoke(null, *arguments.toTypedArray())
          if (method.returnType != Void.TYPE) println("  = ${gson.toJson(result)}")
        }
      }
      // Host lines settle too, so callbacks caused by an answer or a screenshot are printed under
      // that line.
      settle()
    } catch (error: Exception) {
      // Reflection wraps the plugin's own exception; printing the target shows what the function
      // threw.
      val cause = if (error is java.lang.reflect.InvocationTargetException) error.targetException else error
      println("  error: $cause")
    }
  }
}

/**
 * Native graphics make draw produce real pixels for screenshots, and the qualifiers fix the screen
 * at 360 by 760 dp.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp")
class ExampleHost {
  @Test
  fun runScript() {
    // Without the property the test fails with IllegalStateException before anything starts.
    val script = System.getProperty("script") ?: error("give the script with -Dscript=FILE")
    Host.start()
    // Lines run in order; a failing line prints its error and the script goes on.
    File(script).readLines().forEach { Host.run(it) }
  }
}
