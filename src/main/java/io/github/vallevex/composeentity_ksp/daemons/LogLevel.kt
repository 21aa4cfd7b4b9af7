/*
 * Defines three severity constants, declared in order from INFO to ERROR.
 */
package io.github.vallevex.composeentity_ksp.daemons

enum class LogLevel { INFO, WARNING, ERROR }
