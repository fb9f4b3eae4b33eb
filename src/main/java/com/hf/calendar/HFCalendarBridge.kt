/*
 * Reads and writes events in the device calendar provider for a caller that exchanges JSON
 * strings. invoke parses the payload, gates each action on capability, runs find, upsert or remove
 * on a worker thread and posts a JSON result (ok with data, or ok false with a code) to the main
 * looper. An event counts as the app's own when a shared-preferences map from "calendarId:eventId"
 * holds its marker, or when the marker is the last line of its description. markRequested must run
 * once the permission prompt has been shown, otherwise capability can never report denied or
 * blocked.
 */
package com.hf.calendar

import android.app.Activity
import android.content.ContentProviderOperation
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.CalendarContract
import android.provider.Settings
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

object HFCalendarBridge {
  private const val prefsName = "hf-device-calendar"
  /**
   * Handler on the main looper, so callbacks from the worker threads started in invoke arrive on
   * the UI thread.
   */
  private val main = Handler(Looper.getMainLooper())
  private val eventsUri = CalendarContract.Events.CONTENT_URI
  private val remindersUri = CalendarContract.Reminders.CONTENT_URI

  // Maps "calendarId:eventId" keys to the marker of the event that this app owns.
  private fun ownership(context: Context) =
    context.getSharedPreferences("hf-device-calendar-owners", Context.MODE_PRIVATE)

  /**
   * Sets the flag that capability reads to tell a first-time state from a refusal; nothing in this
   * object clears it.
   */
  @JvmStatic
  fun markRequested(context: Context) {
    context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
      .edit().putBoolean("requested", true).apply()
  }

  /**
   * Builds the permission snapshot every action is gated on. Example: provider present, read
   * granted, write missing, flag set, no write rationale gives "blocked"; the same with a null
   * activity gives "denied"; with the flag unset it gives "notDetermined". canManage needs the
   * provider and both permissions.
   */
  private fun capability(context: Context, activity: Activity?): JSONObject {
    val supported = context.packageManager.resolveContentProvider(
      CalendarContract.AUTHORITY,
      0,
    ) != null
    val readPermission = android.Manifest.permission.READ_CALENDAR
    val writePermission = android.Manifest.permission.WRITE_CALENDAR
    val read = context.checkCallingOrSelfPermission(readPermission) == PackageManager.PERMISSION_GRANTED
    val write = context.checkCallingOrSelfPermission(writePermission) == PackageManager.PERMISSION_GRANTED
    val requested = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
      .getBoolean("requested", false)
    // Once requested, a missing permission without a rationale means the user chose "don't ask again".
    val blocked = requested && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
      activity != null &&
      (
        !read && !activity.shouldShowRequestPermissionRationale(readPermission) ||
          !write && !activity.shouldShowRequestPermissionRationale(writePermission)
      )
    // Order matters: a missing provider beats everything, and a full grant wins even when the
    // rationale checks would say blocked.
    val permission =
      if (!supported) "unsupported"
      else if (read && write) "granted"
      else if (blocked) "blocked"
      else if (requested) "denied"
      else "notDetermined"
    return JSONObject()
      .put("supported", supported)
      .put("permission", permission)
      .put("canRead", read)
      .put("canWrite", write)
      .put("canManage", supported && read && write)
  }

  @JvmStatic
  fun invoke(
    context: Context,
    activity: Activity?,
    action: String,
    payload: String,
    callback: (String) -> Unit,
  ) {
    // Handled synchronously on the calling thread and needs no calendar permission, so it still
    // works when capability reports blocked; FLAG_ACTIVITY_NEW_TASK lets a non-activity context
    // start the screen.
    if (action == "openSettings") {
      try {
        context.startActivity(
          Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:${context.packageName}"),
          ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
        callback(JSONObject().put("ok", true).put("data", JSONObject().put("opened", true)).toString())
      } catch (error: Exception) {
        callback(failure("settings_failed"))
      }
      return
    }
    // Each call gets its own thread, so concurrent calls are not serialised against each other.
    Thread {
      val response =
        try {
          val input = JSONObject(payload)
          val capability = capability(context, activity)
          // Every action except capability requires canManage, and a blocked state maps to
          // permission_blocked rather than permission_denied.
          if (action != "capability" && !capability.getBoolean("canManage")) {
            throw CalendarFailure(
              if (capability.getString("permission") == "blocked") "permission_blocked"
              else "permission_denied",
            )
          }
          val data = when (action) {
            "capability" -> capability
            "find" -> find(context, input)
            "upsert" -> upsert(context, input)
            "remove" -> remove(context, input)
            else -> throw CalendarFailure("unsupported")
          }
          JSONObject().put("ok", true).put("data", data).toString()
        } catch (error: CalendarFailure) {
          failure(error.kind)
        } catch (error: SecurityException) {
          failure("permission_denied")
        } catch (error: Exception) {
          failure(if (action == "find") "read_failed" else "write_failed")
        }
      // The response is fully built on the worker thread before being posted, so the callback only
      // ever sees a finished string.
      main.post { callback(response) }
    }.start()
  }

  private fun failure(code: String) = JSONObject().put("ok", false).put("code", code).toString()

  /**
   * Returns this marker's owned events. Without nativeId it matches ids recorded for the marker
   * plus descriptions ending in the marker, then re-checks each row; with nativeId it loads only
   * that row and throws ownership_mismatch if it is not owned.
   */
  private fun query(
    context: Context,
    marker: String,
    nativeId: String = "",
  ): List<JSONObject> {
    if (!marker.startsWith("hf-course-calendar:v1:")) {
      throw CalendarFailure("invalid_event")
    }
    // Event ids come from preference keys whose value equals the marker; non-numeric ids are
    // dropped. Example: {"3:41"→m, "3:x"→m} yields ["41"].
    val owners =
    ownership(context).all.filterValues { it == marker }.keys
      .map { it.substringAfter(':') }
      .filter { it.toLongOrNull() != null }
    val ownedSelection =
      if (owners.isEmpty()) "" else "_id IN (${owners.joinToString(",") { "?" }}) OR "
    val markerSelection = "(${ownedSelection}description LIKE ? ESCAPE '\\') AND deleted=0"
    // Escape LIKE wildcards so the marker only matches literally at the end of the description.
    val pattern =
      "%" + marker
        .replace("\\", "\\\\")
        .replace("%", "\\%")
        .replace("_", "\\_")
    // With a nativeId, neither the owner list nor the pattern is used.
    val selection = if (nativeId.isEmpty()) markerSelection else "_id=? AND deleted=0"
    val selectionArgs =
      when {
        nativeId.isNotEmpty() -> arrayOf(nativeId)
        else -> (owners + pattern).toTypedArray()
      }
    val results = arrayListOf<JSONObject>()
    val cursor =
      context.contentResolver.query(
        eventsUri,
        arrayOf("_id", "calendar_id", "description", "dtstart", "dtend"),
        selection,
        selectionArgs,
        null,
      ) ?: throw CalendarFailure("read_failed")
    cursor.use {
      while (it.moveToNext()) {
        val description = it.getString(2).orEmpty()
        // The key is built from the row's current calendar id, so a recorded id moved to another
        // calendar only stays owned if its description still ends in the marker; LIKE hits without
        // a newline before the marker are skipped.
        val owned =
          ownership(context).getString("${it.getLong(1)}:${it.getLong(0)}", null) == marker ||
            description.endsWith("\n$marker")
        if (!owned) {
          if (nativeId.isNotEmpty()) {
            throw CalendarFailure("ownership_mismatch")
          }
          continue
        }
        results.add(
          JSONObject()
            .put("nativeId", it.getLong(0).toString())
            .put("calendarId", it.getLong(1))
            .put("marker", marker)
            .put("startMs", it.getLong(3))
            .put("endMs", it.getLong(4)),
        )
      }
    }
    return results
  }

  /**
   * Keeps events overlapping the window: start before toMs and end after fromMs. Example: fromMs
   * 100, toMs 200 excludes 50–100 but includes 150–250. An invalid marker fails the whole call.
   */
  private fun find(context: Context, input: JSONObject): JSONArray {
    val output = JSONArray()
    val markers = input.getJSONArray("markers")
    for (index in 0 until markers.length()) {
      val marker = markers.getString(index)
      val matches = query(context, marker)
      for (match in matches) {
        if (
          match.getLong("startMs") < input.getLong("toMs") &&
            match.getLong("endMs") > input.getLong("fromMs")
        ) {
          output.put(match)
        }
      }
    }
    return output
  }

  /**
   * Picks a visible, undeleted calendar with at least contributor access. A preferred id is
   * returned if eligible; if it is not, the call fails rather than moving the event. Without a
   * preference, the first eligible row wins.
   */
  private fun writableCalendar(
    context: Context,
    reminderCount: Int,
    preferred: Long?,
  ): Long {
    var fallback: Long? = null
    val projection = arrayOf(
      CalendarContract.Calendars._ID,
      CalendarContract.Calendars.MAX_REMINDERS,
      CalendarContract.Calendars.ALLOWED_REMINDERS,
    )
    val selection =
      "${CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL}>=? AND " +
        "${CalendarContract.Calendars.VISIBLE}=1 AND " +
        "${CalendarContract.Calendars.DELETED}=0"
    context.contentResolver.query(
      CalendarContract.Calendars.CONTENT_URI,
      projection,
      selection,
      arrayOf(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR.toString()),
      null,
    )?.use {
      while (it.moveToNext()) {
        val id = it.getLong(0)
        val allowed = it.getString(2).orEmpty()
        // Reminders need enough slots and, if restricted, support for the alert method.
        val eligible =
          it.getInt(1) >= reminderCount &&
            (reminderCount <= 0 || allowed.isEmpty() || allowed.split(',').contains(CalendarContract.Reminders.METHOD_ALERT.toString()))
        if (eligible) {
          if (preferred == id) {
            return id
          }
          if (fallback == null) fallback = id
        }
      }
    }
    if (preferred != null) {
      throw CalendarFailure("no_writable_calendar")
    }
    return fallback ?: throw CalendarFailure("no_writable_calendar")
  }

  private fun upsert(context: Context, input: JSONObject): JSONObject {
    val marker = input.getString("marker")
    val start = input.getLong("startMs")
    val end = input.getLong("endMs")
    val reminders = input.getJSONArray("reminderMinutes")
    val now = input.optLong("nowMs", System.currentTimeMillis())
    // nowMs can be supplied so the future-start check is testable; at most two reminders are
    // accepted.
    if (
      start <= now ||
        end <= start ||
        reminders.length() > 2
    ) {
      throw CalendarFailure("invalid_event")
    }
    val rawDescription = input.getString("description")
    // Strips a caller-supplied trailing marker line so it is not doubled when appended below.
    val baseDescription = rawDescription.removeSuffix("\n$marker")
    if (input.getString("timezone") !in TimeZone.getAvailableIDs()) {
      throw CalendarFailure("invalid_event")
    }

    val nativeId = input.optString("nativeId")
    // Looks up by nativeId first and falls back to a marker search only if that id no longer
    // exists; a foreign id throws instead of falling back. More than one match is
    // duplicate_events.
    var matches = if (nativeId.isNotEmpty()) query(context, marker, nativeId) else emptyList()
    if (matches.isEmpty()) {
      matches = query(context, marker)
    }
    if (matches.size > 1) {
      throw CalendarFailure("duplicate_events")
    }
    val existing = matches.firstOrNull()
    val existingId = existing?.getString("nativeId")
    val calendarId =
      writableCalendar(
        context,
        input.getInt("requiredReminderCount"),
        existing?.getLong("calendarId"),
      )
    // writableCalendar either returns the event's current calendar or throws, so this key matches
    // the row. Recording ownership before the update matters because the update writes the
    // description without the marker.
    if (
      existingId != null &&
        !ownership(context).edit().putString("$calendarId:$existingId", marker).commit()
    ) {
      throw CalendarFailure("write_failed")
    }
    val operations = arrayListOf<ContentProviderOperation>()
    val eventOperation =
      if (existingId == null) {
        ContentProviderOperation.newInsert(eventsUri)
      } else {
        ContentProviderOperation.newUpdate(
          ContentUris.withAppendedId(eventsUri, existingId.toLong()),
        )
      }
    // A new event carries the marker in its description until its ownership is recorded.
    eventOperation.withValue(CalendarContract.Events.CALENDAR_ID, calendarId)
      .withValue(CalendarContract.Events.TITLE, input.getString("title"))
      .withValue(
        CalendarContract.Events.DESCRIPTION,
        if (existingId == null) "$baseDescription\n$marker" else baseDescription,
      )
      .withValue(CalendarContract.Events.DTSTART, start)
      .withValue(CalendarContract.Events.DTEND, end)
      .withValue(CalendarContract.Events.EVENT_TIMEZONE, input.getString("timezone"))
      .withValue(CalendarContract.Events.ALL_DAY, 0)
      .withValue(
        CalendarContract.Events.HAS_ALARM,
        if (reminders.length() > 0) 1 else 0,
      )
    if (existingId != null) {
      // Makes the batch fail, and so report write_failed, if the event vanished since the query.
      eventOperation.withExpectedCount(1)
    }
    operations.add(eventOperation.build())
    // Existing reminders are deleted and re-inserted, so the list is replaced, not merged.
    if (existingId != null) {
      operations.add(
        ContentProviderOperation.newDelete(remindersUri)
          .withSelection("${CalendarContract.Reminders.EVENT_ID}=?", arrayOf(existingId))
          .build(),
      )
    }
    for (index in 0 until reminders.length()) {
      val minutes = reminders.getInt(index)
      // This check throws before applyBatch, so an invalid reminder leaves the provider untouched.
      if (minutes != 30 && minutes != 2) {
        throw CalendarFailure("invalid_event")
      }
      val reminder = ContentProviderOperation.newInsert(remindersUri)
        .withValue(CalendarContract.Reminders.MINUTES, minutes)
        .withValue(
          CalendarContract.Reminders.METHOD,
          CalendarContract.Reminders.METHOD_ALERT,
        )
      if (existingId == null) {
        // Back reference 0 takes the id from the event insert, the first operation in this batch.
        reminder.withValueBackReference(CalendarContract.Reminders.EVENT_ID, 0)
      } else {
        reminder.withValue(CalendarContract.Reminders.EVENT_ID, existingId.toLong())
      }
      operations.add(reminder.build())
    }
    val results =
      context.contentResolver.applyBatch(CalendarContract.AUTHORITY, operations)
    // A new event's id is the last path segment of the insert result's URI.
    val finalId =
      existingId ?: (
        results[0].uri?.lastPathSegment ?: throw CalendarFailure("write_failed")
      )
    // Ownership is recorded before the marker is stripped; if either step fails, the description
    // still carries the marker, so query can still find the event.
    if (existingId == null) {
      if (!ownership(context).edit().putString("$calendarId:$finalId", marker).commit()) {
        throw CalendarFailure("write_failed")
      }
      val repair =
        ContentValues().apply {
          put(CalendarContract.Events.DESCRIPTION, baseDescription)
        }
      if (
        context.contentResolver.update(
          ContentUris.withAppendedId(eventsUri, finalId.toLong()),
          repair,
          null,
          null,
        ) != 1
      ) {
        throw CalendarFailure("write_failed")
      }
    }
    return JSONObject()
      .put("nativeId", finalId)
      .put("marker", marker)
      .put("created", existingId == null)
      .put("reminderCount", reminders.length())
  }

  /**
   * Deletes reminders and the event in one batch. An unowned id throws ownership_mismatch from
   * query; an id that no longer exists returns alreadyAbsent true without deleting anything. The
   * preference key uses the calendar id read from the row.
   */
  private fun remove(context: Context, input: JSONObject): JSONObject {
    val nativeId = input.getString("nativeId")
    val marker = input.getString("marker")
    val matches = query(context, marker, nativeId)
    if (matches.isNotEmpty()) {
      context.contentResolver.applyBatch(
        CalendarContract.AUTHORITY,
        arrayListOf(
          ContentProviderOperation.newDelete(remindersUri)
            .withSelection("${CalendarContract.Reminders.EVENT_ID}=?", arrayOf(nativeId))
            .build(),
          ContentProviderOperation.newDelete(
            ContentUris.withAppendedId(eventsUri, nativeId.toLong()),
          ).withExpectedCount(1).build(),
        ),
      )
      if (
        !ownership(context).edit()
          .remove("${matches[0].getLong("calendarId")}:$nativeId")
          .commit()
      ) {
        throw CalendarFailure("write_failed")
      }
    }
    return JSONObject().put("removed", true).put("alreadyAbsent", matches.isEmpty())
  }

  /**
   * kind is returned to the caller as the failure code.
   */
  private class CalendarFailure(val kind: String) : RuntimeException(kind)
}
