package com.zendelix.showcase

import android.app.Application

/** The app's process: sets up what the modules share when it starts. */
class OAApplication : Application()
