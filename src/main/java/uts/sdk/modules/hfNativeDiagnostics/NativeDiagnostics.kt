/*
 * Collects xCrash crash files and runtime log lines, packs them into one JSON report per request,
 * and detects shakes with the accelerometer. configure sets up the directories, clears stored data
 * when the owner identity changes and starts xCrash once. append writes to rotating JSONL logs,
 * bundle combines those logs with the newest crash files into a report file, and finish deletes
 * the reported crash files after an upload. File work runs on a single-thread executor, so the
 * tasks run one at a time in the order they were submitted; sensor state changes are posted to the
 * main looper.
 */
package uts.sdk.modules.hfNativeDiagnostics

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.File
import java.io.FileInputStream
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject
import xcrash.TombstoneManager
import xcrash.XCrash

internal object NativeDiagnostics : SensorEventListener {
  /**
   * Byte limit for runtime-0.jsonl, 262144 bytes, before the logs rotate.
   */
  private const val LIMIT = 256 * 1024
  /**
   * A single worker thread, so owner setup, appends, bundles and finishes never overlap and run in
   * submission order.
   */
  private val io = Executors.newSingleThreadExecutor()
  private val main = Handler(Looper.getMainLooper())
  private var initialized = false
  private var sensors: SensorManager? = null
  private var root: File? = null
  private var bundleRoot: File? = null
  private var owner = ""
  private var shake: (() -> Unit)? = null
  /**
   * The last foreground state applied on the main thread; shake callbacks fire only while it is
   * true.
   */
  private var active = false
  /**
   * Peak count and timestamps in elapsedRealtime milliseconds; starting at 0 makes the first peak
   * count as 1.
   */
  private var peaks = 0
  private var lastPeak = 0L
  private var lastShake = 0L

  @JvmStatic
  fun configure(
    context: Context,
    identity: String,
    callback: () -> Unit,
    bundleDirectory: String,
  ) {
    // The callback is replaced on every call, even if the require below then throws.
    shake = callback
    require(bundleDirectory.isNotEmpty())
    val bundle = File(bundleDirectory)
    bundle.mkdirs()
    bundleRoot = bundle
    // root and sensors are set only by the first configure; later calls keep them but update
    // bundleRoot and the callback.
    if (root == null) {
      root = File(context.filesDir, "hf-diagnostics").apply { mkdirs() }
      sensors = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
      // A setForeground(true) that ran before this had no sensor manager to register with.
      main.post {
        val accelerometer = sensors?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        if (active && accelerometer != null) {
          // Unregistering first keeps the listener from being registered twice.
          sensors?.unregisterListener(this)
          sensors?.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI)
        }
      }
    }
    io.execute {
      try {
        // root is assigned on the calling thread before this task is queued, so it is non-null
        // here.
        val directory = root!!
        val ownerFile = File(directory, "owner")
        // A missing owner file counts as an empty previous identity.
        val previous = if (ownerFile.exists()) ownerFile.readText() else ""
        // A different owner must not see the previous owner's diagnostics
        if (identity != previous) {
          // Clears everything except the owner file, including crashes and runtime logs; bundle
          // files are deleted without recursion.
          directory.listFiles()?.filter { it.name != "owner" }?.forEach { it.deleteRecursively() }
          bundleRoot!!.listFiles()?.forEach { it.delete() }
          ownerFile.writeText(identity)
        }
        // The current owner is stamped into reports and checked again in finish.
        owner = identity
        File(directory, "crashes").mkdirs()
        // xCrash starts once per process; initialized is set only after init returns, so a thrown
        // error lets a later configure retry.
        if (!initialized) {
          // Keeps at most three logs of each kind, with no logcat lines, network info or file
          // descriptors.
          val parameters = XCrash.InitParameters()
            .setLogDir(File(directory, "crashes").path)
            .setJavaLogCountMax(3)
            .setNativeLogCountMax(3)
            .setAnrLogCountMax(3)
            .setJavaLogcatSystemLines(0)
            .setJavaLogcatEventsLines(0)
            .setJavaLogcatMainLines(0)
            .setNativeLogcatSystemLines(0)
            .setNativeLogcatEventsLines(0)
            .setNativeLogcatMainLines(0)
            .setAnrLogcatSystemLines(0)
            .setAnrLogcatEventsLines(0)
            .setAnrLogcatMainLines(0)
            .setJavaDumpNetworkInfo(false)
            .setNativeDumpNetwork(false)
            .setAnrDumpNetwork(false)
            .setJavaDumpFds(false)
            .setNativeDumpFds(false)
            .setAnrDumpFds(false)
          val status = XCrash.init(context.applicationContext, parameters)
          initialized = true
          // Records the xCrash init status as a runtime line.
          write("""{"event":"native_collector","xcrash_status":$status}""")
        }
      } catch (e: Exception) {
      }
    }
  }

  @JvmStatic
  fun setForeground(value: Boolean) {
    main.post {
      // Runs on the main thread; a repeated value changes nothing.
      if (active == value) return@post
      active = value
      // Resets the peak count so a partial sequence from an earlier session doesn't carry over.
      peaks = 0
      sensors?.unregisterListener(this)
      if (value) {
        val accelerometer = sensors?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        if (accelerometer != null) {
          sensors?.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI)
        }
      }
    }
  }

  // A shake is three peaks above 2.5 g, each within 800 ms of the previous one
  override fun onSensorChanged(event: SensorEvent) {
    if (!active) return
    val now = SystemClock.elapsedRealtime()
    val x = event.values[0] / SensorManager.GRAVITY_EARTH
    val y = event.values[1] / SensorManager.GRAVITY_EARTH
    val z = event.values[2] / SensorManager.GRAVITY_EARTH
    // 6.25 is 2.5 squared, so raw (0, 0, 29.4) gives about 3 g, or 9, and passes. Peaks under 120
    // ms apart are ignored, and nothing counts for 15 s after a shake.
    if (x * x + y * y + z * z < 6.25f || now - lastPeak < 120 || now - lastShake < 15_000) return
    // Peaks at 1000, 1500 and 2100 ms count 1, 2 and 3 and trigger a shake; a 900 ms gap resets
    // the count to 1.
    peaks = if (now - lastPeak <= 800) peaks + 1 else 1
    lastPeak = now
    if (peaks < 3) return
    peaks = 0
    lastShake = now
    // Checks active again in case the foreground ended before the posted task runs.
    main.post { if (active) shake?.invoke() }
  }

  override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

  // Appends to runtime-0.jsonl, rotating up to runtime-3.jsonl once the size limit is reached
  private fun write(line: String) {
    val directory = root ?: return
    val file = File(directory, "runtime-0.jsonl")
    // Cuts the line to 8192 characters and encodes it as UTF-8.
    val data = (line.take(8192) + "\n").toByteArray()
    // If the new bytes would pass the limit, runtime-3 is dropped and files 2, 1 and 0 shift up
    // one place, so the append starts a fresh runtime-0. At most four files are kept.
    if (file.length() + data.size > LIMIT) {
      File(directory, "runtime-3.jsonl").delete()
      for (index in 2 downTo 0) File(directory, "runtime-$index.jsonl").renameTo(File(directory, "runtime-${index + 1}.jsonl"))
    }
    file.appendBytes(data)
  }

  @JvmStatic
  fun append(line: String) {
    io.execute {
      try {
        write(line)
      } catch (e: Exception) {
      }
    }
  }

  @JvmStatic
  fun hasIncidents(): Boolean {
    // Reads the directory on the caller's thread and counts only .xcrash files.
    val directory = root ?: return false
    return File(directory, "crashes").listFiles()?.any { it.name.endsWith(".xcrash") } == true
  }

  @JvmStatic
  fun bundle(metadata: String, complete: (String) -> Unit) {
    io.execute {
      var path = ""
      try {
        val directory = root!!
        val incidents = JSONArray()
        // metadata must be a JSON object with report_id, or the exception leaves the path empty;
        // the platform fields overwrite keys with the same name.
        val details = JSONObject(metadata).put("platform", "android").put("os_version", Build.VERSION.RELEASE).put("model", Build.MODEL)
        val reportId = details.getString("report_id")
        // Only 32 lowercase hex characters pass, and the ID becomes the file name.
        require(Regex("[a-f0-9]{32}").matches(reportId))
        // Joins files 3 down to 0, so older lines come first.
        val runtime = (3 downTo 0).joinToString("") { index ->
          File(directory, "runtime-$index.jsonl").let { file -> if (file.exists()) file.readText() else "" }
        }
        // Keeps the 12 most recently modified crash files.
        val crashes = File(directory, "crashes").listFiles()?.filter { it.name.endsWith(".xcrash") }?.sortedByDescending { it.lastModified() }?.take(12).orEmpty()
        crashes.forEach { file ->
          val bytes = FileInputStream(file).use { stream -> ByteArray(256 * 1024).let { buffer -> val read = stream.read(buffer); if (read > 0) buffer.copyOf(read) else ByteArray(0) } }
          incidents.put(JSONObject().put("name", file.name).put("content", bytes.toString(Charsets.UTF_8)))
        }
        val report = JSONObject().put("schema_version", 1).put("metadata", details).put("runtime", runtime).put("incidents", incidents).put("owner", owner)
        val bundle = bundleRoot!!
        // Deletes earlier reports so only one report file stays in the bundle directory.
        bundle.listFiles()?.filter { it.extension == "json" }?.forEach { it.delete() }
        val file = File(bundle, "${reportId}.json")
        file.writeText(report.toString())
        path = file.absolutePath
      } catch (e: Exception) {
      }
      // Always completes on the main thread, with an empty path on any failure.
      main.post { complete(path) }
    }
  }

  @JvmStatic
  fun finish(path: String, uploaded: Boolean) {
    io.execute {
      try {
        val directory = root ?: return@execute
        val bundle = File(path)
        // Only existing files directly inside bundleRoot are handled.
        if (bundle.parentFile?.canonicalPath != bundleRoot?.canonicalPath || !bundle.exists()) return@execute
        if (uploaded) {
          val report = JSONObject(bundle.readText())
          // Reports made under a different owner never delete crash files.
          if (report.getString("owner") == owner) {
            val names = report.getJSONArray("incidents")
            for (index in 0 until names.length()) {
              val name = names.getJSONObject(index).getString("name")
              // Deletes a crash file only when the name has no directory parts.
              if (File(name).name == name) TombstoneManager.deleteTombstone(File(directory, "crashes/$name"))
            }
          }
        }
        // The bundle file is removed whether or not it was uploaded.
        bundle.delete()
      } catch (e: Exception) {
      }
    }
  }
}
