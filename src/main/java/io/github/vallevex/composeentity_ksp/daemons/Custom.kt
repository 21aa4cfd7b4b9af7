/*
 * Sends every processor log message at the one severity held in the mutable global level, so
 * changing that level changes all later celog output.
 */
package io.github.vallevex.composeentity_ksp.daemons

import com.google.devtools.ksp.processing.KSPLogger

var globalLogLevel : LogLevel = LogLevel.INFO

fun KSPLogger.celog(messageText: String) {
    when (globalLogLevel) {
        LogLevel.INFO -> this.info(messageText)
        LogLevel.WARNING -> this.warn(messageText)
        LogLevel.ERROR -> this.error(messageText)
    }
}

/**
 * Without this name, the extension and this function would both compile to a static
 * celog(KSPLogger, String) and clash on the JVM.
 */
@JvmName("celogTo")
fun celog(logger: KSPLogger, messageText: String) = logger.celog(messageText)
