/*
 * Generation levels as integer constants, rising in steps of five from EXT (5) to UI (25).
 */
package io.github.vallevex.composeentity_ksp.entity

object GenerationLevel {
    const val EXT = 5
    const val DAO = 10
    const val REPOSITORY = 15
    const val VIEW_MODEL = 20
    const val UI = 25
}
