package io.github.vallevex.composeentity_ksp.base

/**
 * The Room database version; the class carrying it also gives the app's base package.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.SOURCE)
annotation class DatabaseVersion(val version: Int = 1)

/**
 * Marks a hand-written Migration object that leads to the given version.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.SOURCE)
annotation class DatabaseMigration(val version: Int)

/**
 * An entity whose table is created by an automatic migration to migrationVersion.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.SOURCE)
annotation class MigrationEntityCE(val migrationVersion: Int = 0)

/**
 * Options of a Free object's result list.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.SOURCE)
annotation class CeFree(
    val onResult: String = "",
    val fields: String = "",
    val withRowNumber: Boolean = false,
    val alternatingRowColors: Boolean = false
)
