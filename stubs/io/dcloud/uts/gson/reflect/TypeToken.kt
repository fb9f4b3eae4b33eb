// Stand-in for the uni-app runtime's bundled Gson: its TypeToken is Gson's own under this name.
package io.dcloud.uts.gson.reflect

typealias TypeToken<T> = com.google.gson.reflect.TypeToken<T>
