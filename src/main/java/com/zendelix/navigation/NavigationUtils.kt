/*
 * Helpers for navigation's texts and pictures. getMetaText prefers the route's own text, read from
 * the first feature's "metaTexts" object; a missing object, a missing key or a non-text value
 * falls back to the key's string resource. Other helpers sort an angle into a quarter relative to
 * the heading or into a compass point, and format distances in metric or imperial units, also to
 * fill "{distance}" placeholders. Sign types map to pictures, and "left" and "right" share one
 * picture.
 */
package com.zendelix.navigation

import android.content.Context
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.zendelix.navigation.matching.RouteMatching
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.units.UnitConversions
import com.zendelix.units.UnitFormatter
import com.zendelix.units.UnitSystem
import de.alpstein.alpregio.Schwarzwald.R as AppR
import java.util.Locale
import kotlin.math.roundToInt

object NavigationUtils {

    /**
     * The strings for a navigation that has ended, with or without the destination reached, and
     * for its proceed and stop choices.
     */
    val ENDED_DESTINATION_REACHED_NAVIGATION_HEAD_RES_ID = R.string.navigation_ended_destination_reached
    val ENDED_NAVIGATION_HEAD_RES_ID = R.string.navigation_ended
    val ENDED_NAVIGATION_TEXT_RES_ID = R.string.navigation_ended_text
    val PROCEED_TEXT_RES_ID = R.string.navigation_proceed
    val STOP_TEXT_RES_ID = R.string.navigation_stop

    /** The texts that navigation speaks about the route as a whole, by key. */
    enum class MetaTextKey(val rawValue: String, @StringRes val resId: Int) {
        /**
         * rawValue must equal the key inside the route's "metaTexts" object, e.g.
         * "beside_the_track"; resId is used when the route lacks that key.
         */
        BESIDE_THE_TRACK("beside_the_track", R.string.navigation_beside_the_track),
        FAR_OFF_THE_TRACK("far_off_the_track", R.string.navigation_far_off_the_track),
        BACK_ON_THE_TRACK("back_on_the_track", R.string.navigation_back_on_the_track),
        WRONG_DIRECTION("wrong_direction", R.string.navigation_wrong_direction),
        CLAUSE_LINKAGE("clause_linkage", R.string.navigation_clause_linkage),
        ROUTE_AHEAD("route_ahead", R.string.navigation_route_ahead),
        ROUTE_RIGHT("route_right", R.string.navigation_route_right),
        ROUTE_BEHIND("route_behind", R.string.navigation_route_behind),
        ROUTE_LEFT("route_left", R.string.navigation_route_left),
    }

    /**
     * formatTextWithDistanceValue replaces every occurrence of this placeholder, always with the
     * distance rounded to 10 metres or feet.
     */
    private const val DISTANCE = "{distance}"

    /** The route's own text for [key] (its first part's "metaTexts"), else the app's. */
    fun getMetaText(context: Context, route: GeoJsonFeatureCollection, key: MetaTextKey): String =
        route.features.firstOrNull()?.properties?.path("metaTexts")?.path(key.rawValue)?.takeIf { it.isTextual }?.asText()
            ?: context.getString(key.resId)

    /** Where the route lies for an [angle] in degrees from the heading: ahead, right, behind or left. */
    fun getMetaTextKeyFromAngle(angle: Float): MetaTextKey {
        // The remainder keeps the sign of angle, so 400 becomes 40 and -400 becomes -40 before
        // trueNorthBearing is applied.
        val normalized = RouteMatching.trueNorthBearing(angle % 360f)
        return when {
            // The ranges share their bounds, and the first matching branch wins: 45 and -45 count
            // as ahead, 135 as right and -135 as left. A value such as 170 falls through to
            // behind.
            normalized in -45f..45f -> MetaTextKey.ROUTE_AHEAD
            normalized in 45f..135f -> MetaTextKey.ROUTE_RIGHT
            normalized in -135f..-45f -> MetaTextKey.ROUTE_LEFT
            else -> MetaTextKey.ROUTE_BEHIND
        }
    }

    /** [meters] in the user's units, rounded to [roundTo] of the small unit (metres or feet). */
    fun formatDistance(formatter: UnitFormatter, meters: Double, roundTo: Double = 1.0): String {
        // Imperial converts to feet with 5280 per mile; metric keeps metres with 1000 per
        // kilometre. Both use the formatter's unit symbol for the small unit.
        val (small, smallUnit, perLarge) = if (formatter.unitSystem == UnitSystem.IMPERIAL) Triple(UnitConversions.getInstance().metersToFeet(meters), formatter.unitLabel.symbol, FEET_PER_MILE) else Triple(meters, formatter.unitLabel.symbol, 1000.0)
        // The unit is chosen on the unrounded value. So 987 m with roundTo 10 gives 98.7, rounded
        // to 99 and times 10, which is 990. And 995 m rounds to 1000 yet stays in the small unit.
        return if (small < perLarge) {
            "${((small / roundTo).roundToInt() * roundTo).roundToInt()} $smallUnit"
        } else {
            // At or above the threshold the value gets one decimal in the default locale: 1234 m
            // gives "1.2 km", and 8000 ft gives "1.5 mi".
            String.format(Locale.getDefault(), "%.1f %s", small / perLarge, if (formatter.unitSystem == UnitSystem.IMPERIAL) "mi" else "km")
        }
    }

    /** [text] with its {distance} filled with [meters]; null for a blank text. */
    fun formatTextWithDistanceValue(formatter: UnitFormatter, text: String, meters: Double): String? =
        text.takeIf { it.isNotBlank() }?.replace(DISTANCE, formatDistance(formatter, meters, DISTANCE_ROUNDING))

    /** The spoken compass direction for a bearing in degrees. */
    @StringRes
    fun announcementResourceFor(direction: Float): Int {
        // The order matters: index k stands for k times 45 degrees, clockwise from north.
        val directions = intArrayOf(R.string.compass_north, R.string.compass_north_east, R.string.compass_east, R.string.compass_south_east,
            R.string.compass_south, R.string.compass_south_west, R.string.compass_west, R.string.compass_north_west)
        // The bearing is folded into [0, 360), divided into 45-degree steps and rounded, and 8
        // wraps back to north. So 350 gives 7.78, then 8, then 0, which is north. -30 becomes 330,
        // giving 7.33 and so 7, which is north west. 22.5 rounds up to north east.
        return directions[(((direction % 360f) + 360f) % 360f / 45f).roundToInt() % 8]
    }

    /** The picture of a crossing's sign; 0 for none. A right turn is the left one flipped. */
    @DrawableRes
    fun drawableForSign(sign: RouteCourse.Sign?): Int = when (sign?.type) {
        "left", "right" -> AppR.drawable.ic_sign_turn
        "straight" -> AppR.drawable.ic_sign_straight
        else -> 0
    }

    /**
     * True only for "right", whose picture is the shared turn picture mirrored.
     */
    fun shouldFlipSign(sign: RouteCourse.Sign?): Boolean = sign?.type == "right"

    private const val FEET_PER_MILE = 5280.0
    /**
     * Texts with a distance round it to 10 small units, so 137 m is said as 140.
     */
    private const val DISTANCE_ROUNDING = 10.0
}
