/*
 * One entry read by toObject; its defaults supply the no-argument constructor.
 */
package com.evnevia.fmimpacto909.model

data class Prog(
    val horario: String = "",
    val descripcion: String = ""
)
