package com.zendelix.sdk.objects.navigation

/** Where navigation instructions go: spoken, or shown. */
enum class OutputChannel { SPEECH, UI }
