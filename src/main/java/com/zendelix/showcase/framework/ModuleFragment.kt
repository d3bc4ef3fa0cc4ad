package com.zendelix.showcase.framework

import androidx.fragment.app.Fragment

/** A screen of the app that [com.zendelix.showcase.MainActivity] hosts. */
open class ModuleFragment : Fragment()
