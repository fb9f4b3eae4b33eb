/*
 * Holds non-null minimum and maximum X and Y values that bound a rectangular range of positions.
 */
package uts.sdk.modules.hfFloatingBall

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class PaipanMiniBounds (
    @JsonNotNull
    var minX:Number,
    @JsonNotNull
    var minY:Number,
    @JsonNotNull
    var maxX:Number,
    @JsonNotNull
    var maxY:Number
):UTSObject();
