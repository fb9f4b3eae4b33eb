// Stand-in for the uni-app runtime's JSON.parse into a typed object, done with Gson. A field marked
// @JsonNotNull that the text leaves out fails the parse, as in the runtime.
package io.dcloud.uts

import com.google.gson.Gson
import com.google.gson.JsonParseException
import io.dcloud.uts.gson.reflect.TypeToken
import java.lang.reflect.Modifier

object JSON {
  private val gson = Gson()

  fun <T> parse(text: String, type: TypeToken<T>): T? {
    val value = gson.fromJson(text, type) ?: return null
    requireMarkedFields(value)
    return value
  }

  private fun requireMarkedFields(value: Any?) {
    if (value is Collection<*>) value.forEach { requireMarkedFields(it) }
    if (value !is UTSObject) return
    var type: Class<*>? = value.javaClass
    while (type != null && type != UTSObject::class.java) {
      for (field in type.declaredFields) {
        if (Modifier.isStatic(field.modifiers)) continue
        field.isAccessible = true
        val child = field.get(value)
        if (child == null && field.isAnnotationPresent(JsonNotNull::class.java)) {
          throw JsonParseException("missing ${type.simpleName}.${field.name}")
        }
        requireMarkedFields(child)
      }
      type = type.superclass
    }
  }
}
