// Stand-in for the device's calendar provider (CalendarContract.AUTHORITY), which belongs to the
// device and not to this plugin. Calendars, events and reminders live in SQLite with only the
// columns that HFCalendarBridge writes and reads; rows are reached by table or by table and row id.
// It starts with the device's own calendar: one local, writable calendar.
package device.calendar

import android.content.ContentProvider
import android.content.ContentProviderOperation
import android.content.ContentProviderResult
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri

class DeviceCalendarProvider : ContentProvider() {
  private lateinit var database: SQLiteOpenHelper

  override fun onCreate(): Boolean {
    // No name: the stand-in's calendar lasts as long as the provider.
    database = object : SQLiteOpenHelper(context, null, null, 1) {
      override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
          "CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_access_level INTEGER NOT NULL," +
            " visible INTEGER NOT NULL DEFAULT 1, deleted INTEGER NOT NULL DEFAULT 0, maxReminders INTEGER NOT NULL," +
            " allowedReminders TEXT)",
        )
        db.execSQL(
          "CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER NOT NULL, title TEXT," +
            " description TEXT, dtstart INTEGER, dtend INTEGER, eventTimezone TEXT, allDay INTEGER NOT NULL DEFAULT 0," +
            " hasAlarm INTEGER NOT NULL DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0)",
        )
        db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER NOT NULL, minutes INTEGER, method INTEGER)")
        // The owner's access level (700), five reminder slots, methods default, alert and email.
        db.insertOrThrow(
          "calendars",
          null,
          ContentValues().apply {
            put("calendar_access_level", 700)
            put("maxReminders", 5)
            put("allowedReminders", "0,1,2")
          },
        )
      }

      override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
    }
    return true
  }

  private fun table(uri: Uri): String {
    val name = uri.pathSegments.firstOrNull()
    require(name == "calendars" || name == "events" || name == "reminders") { "Unknown URI $uri" }
    return name!!
  }

  // A row id in the URI narrows the caller's selection to that row.
  private fun selection(uri: Uri, selection: String?): String? {
    if (uri.pathSegments.size < 2) return selection
    return if (selection.isNullOrEmpty()) "_id=?" else "_id=? AND ($selection)"
  }

  private fun arguments(uri: Uri, arguments: Array<String>?): Array<String>? {
    if (uri.pathSegments.size < 2) return arguments
    return arrayOf(uri.pathSegments[1]) + (arguments ?: emptyArray())
  }

  override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
    return database.readableDatabase.query(table(uri), projection, selection(uri, selection), arguments(uri, selectionArgs), null, null, sortOrder)
  }

  override fun insert(uri: Uri, values: ContentValues?): Uri {
    val table = table(uri)
    val id = database.writableDatabase.insertOrThrow(table, null, values)
    return ContentUris.withAppendedId(Uri.parse("content://${uri.authority}/$table"), id)
  }

  override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
    return database.writableDatabase.update(table(uri), values, selection(uri, selection), arguments(uri, selectionArgs))
  }

  override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
    return database.writableDatabase.delete(table(uri), selection(uri, selection), arguments(uri, selectionArgs))
  }

  // A batch is all or nothing, as on the device.
  override fun applyBatch(operations: ArrayList<ContentProviderOperation>): Array<ContentProviderResult> {
    val db = database.writableDatabase
    db.beginTransaction()
    try {
      val results = super.applyBatch(operations)
      db.setTransactionSuccessful()
      return results
    } finally {
      db.endTransaction()
    }
  }

  /**
   * Every URI has no MIME type here, whereas the device's calendar provider names a type for its
   * event and reminder URIs.
   */
  override fun getType(uri: Uri): String? = null
}
