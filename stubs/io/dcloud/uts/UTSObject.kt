// Stand-in for the uni-app runtime's object bases: UTSObject (typed objects), UTSJSONObject (JS
// option objects) and the @JsonNotNull mark that JSON.parse enforces.
package io.dcloud.uts

open class UTSObject

/**
 * Empty here, unlike the uni-app x runtime's UTSJSONObject, which offers keyed accessors such as
 * getString, getNumber and getJSON.
 */
open class UTSJSONObject

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class JsonNotNull
