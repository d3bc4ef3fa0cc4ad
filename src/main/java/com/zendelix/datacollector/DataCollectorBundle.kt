package com.zendelix.datacollector

import android.location.Location

/** What the data collector measured at once: here, a location. */
class DataCollectorBundle(val location: Location)
