/*
 * Unlike the other models, icon and name have no defaults, so there is no no-argument constructor.
 */
package com.evnevia.fmimpacto909.model

data class SocialLink(
    val icon: Int,
    val name: Int,
    val value: String? = null,
    val isNumber: Boolean = false
)
