package io.github.vallevex.composeentity_ksp.base

/**
 *  Database migration data holder
 */
data class MigrationData(
    val version: Int,
    val name: String,
    val packageName: String,
)
