package com.zendelix.sdk.logging

/** Where the SDK writes what it does. */
open class Logger
