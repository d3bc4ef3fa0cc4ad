package com.zendelix.sdk.logging

/** Writes to each of [loggers]. */
class StackedLogger(val loggers: List<Logger>) : Logger()
