/*
 * Exercises the native diagnostics JS entry points under Robolectric: owner configuration,
 * appended log lines, bundle creation and finishing, crash incidents and shake detection. Before
 * each test, the test configures itself as owner under its own method name. Results are read back
 * from the bundle file's JSON, whose runtime text holds the appended lines. bundle settles until
 * its callback delivers a path, so it also acts as a barrier for file work queued earlier, such as
 * an owner wipe. The sensor manager is fetched once and reused across tests.
 */
package uts.sdk.modules.hfNativeDiagnostics

import android.hardware.Sensor
import android.hardware.SensorManager
import example.Host
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestName
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSystemClock

// NativeDiagnostics lives as long as the process, here the test JVM: it keeps the first context's
// files and sensor manager, and xCrash starts once. So the configure test runs first (by name).
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class NativeDiagnosticsTest {
  companion object {
    /**
     * Filled in by the first test's start and reused by every later test.
     */
    private var deviceSensors: SensorManager? = null
  }

  @get:Rule
  val name = TestName()
  /**
   * JUnit makes a new instance for each test, so this count starts at 0 in every test.
   */
  private var shakes = 0
  /**
   * 32 lowercase hex characters. The bad-id test shows that an uppercase copy is refused.
   */
  private val id = "0123456789abcdef0123456789abcdef"

  @Before
  fun start() {
    Host.start()
    if (deviceSensors == null) deviceSensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java)
    // Each test becomes the owner under its own name, so the owner changes between tests and the
    // previous owner's files are wiped.
    configure(name.methodName)
  }

  private fun configure(owner: String) {
    configureDiagnosticsByJs(owner, object : UTSCallback() {
      override fun invoke(vararg args: Any?): Any? = shakes++
    })
  }

  // Bundling runs after all file work queued before it, and completes on the main thread.
  private fun bundle(metadata: String = """{"report_id":"$id"}"""): String {
    var path: String? = null
    createDiagnosticBundleByJs(metadata, object : UTSCallback() {
      override fun invoke(vararg args: Any?): Any? {
        path = args[0] as String
        return null
      }
    })
    Host.settle(5000) { path != null }
    // An empty path means the bundle was refused.
    return path!!
  }

  /**
   * runtime is the log text, one appended entry per line.
   */
  private fun runtime(): String = JSONObject(File(bundle()).readText()).getString("runtime")

  private fun crash() {
    // The exception goes uncaught on its own thread, so the test thread carries on; join waits
    // until that thread has ended.
    val thread = Thread { throw IllegalStateException("boom") }
    thread.start()
    thread.join()
  }

  private fun shake(times: Int, gapMs: Long) {
    val accelerometer = deviceSensors!!.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    repeat(times) {
      ShadowSystemClock.advanceBy(Duration.ofMillis(gapMs))
      // Each reading puts 30 on the x axis, and the clock moves gapMs ahead before each one.
      shadowOf(deviceSensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(30f, 0f, 0f)).build())
    }
    Host.settle(0)
  }

  @Test
  fun configureStartsXCrashOnceAndANewOwnerWipesThePrevious() {
    // Configuring again under the same owner must not start xCrash a second time, so the status
    // event appears once.
    configure(name.methodName)
    appendDiagnosticByJs("""{"event":"mine"}""")
    val text = runtime()
    // Under the JVM xCrash's native part can't load: its status is -2.
    assertEquals(1, Regex(""""event":"native_collector","xcrash_status":-2""").findAll(text).count())
    assertTrue(text.contains("mine"))
    val path = bundle()
    // Bundles go under _doc/hf-diagnostics, named by report_id plus .json.
    assertEquals(File(UTSAndroid.convert2AbsFullPath("_doc/hf-diagnostics"), "$id.json").path, path)
    assertEquals(name.methodName, JSONObject(File(path).readText()).getString("owner"))
    configure("someone else")
    // This bundle has no valid id. It only waits for the wipe caused by the new owner, which
    // removes the old bundle and its log lines.
    bundle("{}")
    assertFalse(File(path).exists())
    assertFalse(runtime().contains("mine"))
  }

  @Test
  fun createDiagnosticBundleWritesOneReportNamedByItsId() {
    appendDiagnosticByJs("""{"event":"one"}""")
    appendDiagnosticByJs("""{"event":"two"}""")
    // Caller metadata is kept, and platform, os_version and model are added to it.
    val report = JSONObject(File(bundle("""{"report_id":"$id","app":"1.0"}""")).readText())
    assertEquals("1.0", report.getJSONObject("metadata").getString("app"))
    assertEquals("android", report.getJSONObject("metadata").getString("platform"))
    assertTrue(report.getJSONObject("metadata").has("os_version") && report.getJSONObject("metadata").has("model"))
    val runtime = report.getString("runtime")
    // Lines keep the order in which they were appended.
    assertTrue(runtime.indexOf("one") < runtime.indexOf("two"))
    assertEquals(name.methodName, report.getString("owner"))
    // A new report replaces the old one.
    val second = "f".repeat(32)
    bundle("""{"report_id":"$second"}""")
    // Only the newest report file remains in the directory.
    assertEquals(listOf("$second.json"), File(UTSAndroid.convert2AbsFullPath("_doc/hf-diagnostics")).list()!!.toList())
  }

  @Test
  fun createDiagnosticBundleGivesAnEmptyPathForABadIdOrMetadata() {
    // A path-like id, uppercase hex and non-JSON metadata each give an empty path.
    assertEquals("", bundle("""{"report_id":"../../etc/passwd0123456789abcdef"}"""))
    assertEquals("", bundle("""{"report_id":"${id.uppercase()}"}"""))
    assertEquals("", bundle("not json"))
  }

  @Test
  fun finishDiagnosticBundleDeletesTheBundleAndUploadedIncidents() {
    // xCrash's Java handler writes the crash file, so there is an incident.
    crash()
    assertTrue(hasDiagnosticIncidentsByJs())
    val kept = bundle()
    // Finishing with false deletes the bundle but keeps the incident.
    finishDiagnosticBundleByJs(kept, false)
    bundle("{}")
    assertFalse(File(kept).exists())
    assertTrue(hasDiagnosticIncidentsByJs())
    // A path outside the bundle directory is left alone.
    val outside = File(RuntimeEnvironment.getApplication().filesDir, "$id.json").apply { writeText("{}") }
    finishDiagnosticBundleByJs(outside.path, true)
    val uploaded = bundle()
    // The uploaded bundle carries the one crash as an incident. Finishing it with true removes
    // that incident.
    assertEquals(1, JSONObject(File(uploaded).readText()).getJSONArray("incidents").length())
    finishDiagnosticBundleByJs(uploaded, true)
    bundle("{}")
    assertTrue(outside.exists())
    assertFalse(File(uploaded).exists())
    assertFalse(hasDiagnosticIncidentsByJs())
  }

  @Test
  fun hasDiagnosticIncidentsIsFalseOnceANewOwnerWipedTheCrashes() {
    assertFalse(hasDiagnosticIncidentsByJs())
  }

  @Test
  fun logLinesAreCutAndTheFilesRotateUpToFour() {
    appendDiagnosticByJs("oldest")
    // 33 lines of 8193 bytes pass 256 KiB; 140 fill more than four files.
    repeat(140) { appendDiagnosticByJs("x".repeat(9000)) }
    appendDiagnosticByJs("newest")
    val lines = runtime().trim().split("\n")
    // The file holding "oldest" was rotated out.
    assertFalse(lines.contains("oldest"))
    assertEquals("newest", lines.last())
    // Every long line is cut to 8192 characters.
    assertTrue(lines.dropLast(1).all { it.length == 8192 })
    assertTrue(lines.size in 100..132)
  }

  @Test
  fun shakeCallsOnShakeOnlyInTheForeground() {
    // The device has been up a while.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(20))
    // In the background no listener is registered, so strong readings count for nothing.
    shake(3, 300)
    assertEquals(0, shakes)
    setDiagnosticsForegroundByJs(true)
    Host.settle(0)
    // Entering the foreground registers the module object itself as the sensor listener.
    assertTrue(shadowOf(deviceSensors).hasListener(NativeDiagnostics))
    // Peaks 900 ms apart start over; three within 800 ms of each other make a shake.
    shake(3, 900)
    assertEquals(0, shakes)
    shake(3, 500)
    assertEquals(1, shakes)
    // The next 15 s give no shake.
    shake(3, 500)
    assertEquals(1, shakes)
    ShadowSystemClock.advanceBy(Duration.ofSeconds(15))
    shake(3, 500)
    assertEquals(2, shakes)
    setDiagnosticsForegroundByJs(false)
    Host.settle(0)
    // Returning to the background removes the listener.
    assertFalse(shadowOf(deviceSensors).hasListener(NativeDiagnostics))
  }
}
