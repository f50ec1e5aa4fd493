package com.netflix.mediaclient.ui

import androidx.fragment.app.Fragment

/**
 * Base of the fragments shown by the SDK's activities.
 */
open class NetflixFragment : Fragment()
