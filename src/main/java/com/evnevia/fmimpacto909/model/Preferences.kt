/*
 * Holds app settings; every property has a default, so Kotlin generates a no-argument constructor.
 */
package com.evnevia.fmimpacto909.model

data class Preferences(

    var logoUrl: String = "",
    var splashUrl: String = "",
    var playStoreUrl: String? = null,
    var radioDesc: String? = null,
    var radioUrl: String? = null,
    var showMetadata: Boolean? = false,
    var socialLinks: List<SocialLink> = emptyList()
)
