/*
 * Tests the calendar bridge through invokeCalendarByJs on the simulated device that Host.start
 * builds before every test: a fresh activity, an empty calendar provider and no permission
 * granted. Each action takes a JSON payload and replies once, from a worker thread through the
 * main thread, with JSON holding either data or an error code. call waits for that reply, request
 * plays the user's answer to the permission dialog, and rows reads the provider's tables directly
 * to check what was really written. Tests that write grant both calendar permissions first.
 */
package uts.sdk.modules.hfDeviceCalendar

import android.Manifest
import android.content.ContentValues
import android.content.Intent
import android.provider.CalendarContract
import android.provider.Settings
import example.Host
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceCalendarTest {
  private val calendar = listOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
  /**
   * A marker without this shape, such as "math-1", is refused as invalid_event.
   */
  private val math = "hf-course-calendar:v1:math-1"
  /**
   * Every event and window is computed from this fixed start; events end 3600000 ms, one hour,
   * later.
   */
  private val start = 4102477200000L

  @Before
  fun start() {
    Host.start()
  }

  private fun call(action: String, payload: String): JSONObject {
    // Set by the callback; if no reply comes within 5 s, reply!! throws and the test fails.
    var reply: String? = null
    invokeCalendarByJs(action, payload, object : UTSCallback() {
      override fun invoke(vararg args: Any?): Any? {
        reply = args[0] as String
        return null
      }
    })
    // Replies come from a worker thread through the main thread.
    Host.settle(5000) { reply != null }
    return JSONObject(reply!!)
  }

  /**
   * extra is pasted inside the object and must begin with a comma, e.g.
   * ","requiredReminderCount":6".
   */
  private fun event(marker: String = math, startMs: Long = start, extra: String = ""): String =
    """{"marker":"$marker","title":"数学","description":"第一课","startMs":$startMs,"endMs":${startMs + 3600000},""" +
      """"timezone":"Asia/Shanghai","reminderMinutes":[30,2],"requiredReminderCount":2$extra}"""

  /**
   * By default the window is start - 1 to start + 1, which overlaps the event.
   */
  private fun find(fromMs: Long = start - 1, toMs: Long = start + 1) =
    call("find", """{"markers":["$math"],"fromMs":$fromMs,"toMs":$toMs}""").getJSONArray("data")

  /**
   * Each row is its columns joined by "|", a null column as "", in the provider's column order;
   * split("|")[3] picks the fourth column.
   */
  private fun rows(table: String, selection: String? = null): List<String> {
    val resolver = RuntimeEnvironment.getApplication().contentResolver
    val uri = android.net.Uri.parse("content://${CalendarContract.AUTHORITY}/$table")
    // The query goes straight to the provider, bypassing the plugin.
    resolver.query(uri, null, selection, null, null)!!.use { cursor ->
      return (0 until cursor.count).map { cursor.moveToPosition(it); (0 until cursor.columnCount).joinToString("|") { c -> cursor.getString(c) ?: "" } }
    }
  }

  @Test
  fun capabilityBeforeAnyRequest() {
    val data = call("capability", "{}").getJSONObject("data")
    assertTrue(data.getBoolean("supported"))
    assertEquals("notDetermined", data.getString("permission"))
    assertFalse(data.getBoolean("canManage"))
  }

  // Asks for the calendar, lets the user answer, and returns each reply's permission.
  private fun request(answer: () -> Unit): List<String> {
    val replies = ArrayList<String>()
    invokeCalendarByJs("requestPermission", "{}", object : UTSCallback() {
      // Every reply is recorded, so a second reply to one request would show as a second entry.
      override fun invoke(vararg args: Any?): Any? = replies.add(JSONObject(args[0] as String).getJSONObject("data").getString("permission"))
    })
    // A short settle with no reply proves the request waits for the user's answer.
    Host.settle(200)
    assertTrue(replies.isEmpty())
    answer()
    Host.settle(5000) { replies.isNotEmpty() }
    // One more settle after the first reply, so a late second reply is caught too.
    Host.settle()
    return replies
  }

  @Test
  fun requestPermissionRepliesOnceToEachRequest() {
    // A partial answer reaches both of the runtime's callbacks; the caller still hears once, and
    // a first refusal leaves the permission askable.
    Host.answer(true, calendar.take(1))
    // READ granted beforehand and WRITE refused now: the request as a whole is denied.
    assertEquals(listOf("denied"), request { Host.answer(false, calendar.drop(1)) })
    assertEquals(listOf("granted"), request { Host.answer(true, calendar) })
  }

  @Test
  fun upsertCreatesThenUpdatesTheSameEvent() {
    Host.answer(true, calendar)
    val created = call("upsert", event()).getJSONObject("data")
    assertTrue(created.getBoolean("created"))
    assertEquals(2, created.getInt("reminderCount"))
    val id = created.getString("nativeId")
    // Ownership is recorded, so the marker leaves the visible description.
    assertEquals(listOf("第一课"), rows("events").map { it.split("|")[3] })
    assertEquals(2, rows("reminders", "event_id=$id").size)
    // Found again by nativeId, then by marker alone.
    val moved = call("upsert", event(startMs = start + 7200000, extra = ""","nativeId":"$id","reminderMinutes":[30]""")).getJSONObject("data")
    assertFalse(moved.getBoolean("created"))
    assertEquals(id, moved.getString("nativeId"))
    assertEquals(1, rows("reminders", "event_id=$id").size)
    // Without nativeId the event is found by its marker, and no second event is made.
    assertEquals(id, call("upsert", event()).getJSONObject("data").getString("nativeId"))
    assertEquals(1, rows("events").size)
  }

  @Test
  fun findReturnsOwnedEventsOverlappingTheHalfOpenWindow() {
    Host.answer(true, calendar)
    call("upsert", event())
    val found = find()
    assertEquals(1, found.length())
    assertEquals(math, found.getJSONObject(0).getString("marker"))
    assertEquals(start, found.getJSONObject(0).getLong("startMs"))
    // The event ends at start + 1 h: a window from there on misses it, as does one ending at its start.
    assertEquals(0, find(fromMs = start + 3600000, toMs = start + 7200000).length())
    assertEquals(0, find(fromMs = start - 3600000, toMs = start).length())
  }

  @Test
  fun removeDeletesTheEventAndARepeatReportsAlreadyAbsent() {
    Host.answer(true, calendar)
    val id = call("upsert", event()).getJSONObject("data").getString("nativeId")
    val first = call("remove", """{"marker":"$math","nativeId":"$id"}""").getJSONObject("data")
    assertFalse(first.getBoolean("alreadyAbsent"))
    assertTrue(rows("events").isEmpty() && rows("reminders").isEmpty())
    assertTrue(call("remove", """{"marker":"$math","nativeId":"$id"}""").getJSONObject("data").getBoolean("alreadyAbsent"))
  }

  @Test
  fun openSettingsStartsTheAppDetailsWithoutPermission() {
    // No calendar permission is granted; opening the settings does not need it.
    assertTrue(call("openSettings", "{}").getJSONObject("data").getBoolean("opened"))
    val intent: Intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
    assertEquals("package:${RuntimeEnvironment.getApplication().packageName}", intent.dataString)
  }

  @Test
  fun withoutContextOrPermissionNothingRuns() {
    // Before any request a read is refused with permission_denied, even for no markers.
    assertEquals("permission_denied", call("find", """{"markers":[]}""").getString("code"))
    // A second refusal is "don't ask again".
    assertEquals(listOf("denied"), request { Host.answer(false, calendar) })
    // After the second refusal the rationale is off, so the reply is blocked and writes fail with
    // permission_blocked.
    assertEquals(listOf("blocked"), request { Host.answer(false, calendar) })
    assertEquals("permission_blocked", call("upsert", event()).getString("code"))
    UTSAndroid.context = null
    assertEquals("unsupported", call("capability", "{}").getString("code"))
  }

  @Test
  fun invalidEventsWriteNothing() {
    Host.answer(true, calendar)
    // In order: a marker of the wrong shape, a start already past, an end equal to the start,
    // reminder 30 given twice, an unknown time zone, and one reminder where two are required.
    val invalid = listOf(
      event(marker = "math-1"),
      event(startMs = System.currentTimeMillis() - 1000),
      event().replace(""""endMs":${start + 3600000}""", """"endMs":$start"""),
      event().replace("[30,2]", "[30,2,30]"),
      event().replace("Asia/Shanghai", "Mars/Olympus"),
      event().replace("[30,2]", "[15]"),
    )
    for (payload in invalid) {
      // The payload is the assertion's message, so a failure names the event that got through.
      assertEquals(payload, "invalid_event", call("upsert", payload).getString("code"))
    }
    assertTrue(rows("events").isEmpty() && rows("reminders").isEmpty())
  }

  @Test
  fun ambiguousOrForeignEventsAreRefused() {
    Host.answer(true, calendar)
    val id = call("upsert", event()).getJSONObject("data").getString("nativeId")
    // Another marker may not take over this event by its id.
    val other = "hf-course-calendar:v1:art-1"
    assertEquals("ownership_mismatch", call("upsert", event(marker = other, extra = ""","nativeId":"$id"""")).getString("code"))
    assertEquals("ownership_mismatch", call("remove", """{"marker":"$other","nativeId":"$id"}""").getString("code"))
    // A second event carrying the marker in its description makes the marker ambiguous.
    RuntimeEnvironment.getApplication().contentResolver.insert(
      CalendarContract.Events.CONTENT_URI,
      ContentValues().apply {
        put("calendar_id", 1)
        put("description", "copy\n$math")
        put("dtstart", start)
        put("dtend", start + 1)
      },
    )
    assertEquals("duplicate_events", call("upsert", event()).getString("code"))
  }

  @Test
  fun noEligibleCalendarAndUnreadablePayloads() {
    Host.answer(true, calendar)
    // The device's calendar has five reminder slots.
    assertEquals("no_writable_calendar", call("upsert", event(extra = ""","requiredReminderCount":6""")).getString("code"))
    // Every calendar becomes hidden, so none is eligible any more.
    RuntimeEnvironment.getApplication().contentResolver.update(
      CalendarContract.Calendars.CONTENT_URI,
      ContentValues().apply { put("visible", 0) },
      null,
      null,
    )
    assertEquals("no_writable_calendar", call("upsert", event()).getString("code"))
    // An unreadable payload gives read_failed for find but write_failed for remove.
    assertEquals("read_failed", call("find", "not json").getString("code"))
    assertEquals("write_failed", call("remove", "not json").getString("code"))
  }
}
