/*
 * The two unit systems that UnitFormatter chooses between.
 */
package com.zendelix.units

enum class UnitSystem { METRIC, IMPERIAL }
