package com.zendelix.sdk.logging

/** Holds [loggers]; it writes nothing itself. */
class StackedLogger(val loggers: List<Logger>) : Logger()
