package com.zendelix.sdk.objects.geojson.edit

/** What is calculated from a tour's path: its duration in minutes and its elevations in meters. */
class TourPathSummary(
    val duration: Double?,
    val ascent: Double?,
    val descent: Double?,
    val minAltitude: Double?,
    val maxAltitude: Double?,
)
