package io.github.vallevex.composeentity_ksp

/**
 * Marks a class for which DaoProcessor writes a Room DAO interface.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.SOURCE)
annotation class GenerateDao
