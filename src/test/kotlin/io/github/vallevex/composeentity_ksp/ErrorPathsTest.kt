/*
 * Both broken classes share one compilation in the companion, so each test only inspects the
 * collected messages or the written file names.
 */
package io.github.vallevex.composeentity_ksp

import org.junit.jupiter.api.Test

/**
 * A class whose type has no generator is reported and skipped; a report without @CeReport stops
 * processing.
 */
class ErrorPathsTest {

    companion object {
        /**
         * Plain uses GeneratorType.Default, and Sums is a Report without CeReport; one source
         * holds both, so a single run produces both errors.
         */
        val run = KspRun(
            """
            package com.broken

            import androidx.room.Entity
            import io.github.vallevex.composeentity_ksp.base.GeneratorType
            import io.github.vallevex.composeentity_ksp.base.ObjectGeneratorCE

            @Entity(tableName = "plain")
            @ObjectGeneratorCE(type = GeneratorType.Default)
            data class Plain(var id: Long = 0)

            @Entity(tableName = "sums")
            @ObjectGeneratorCE(type = GeneratorType.Report)
            data class Sums(var id: Long = 0)
            """.trimIndent()
        )
    }

    @Test
    fun aTypeWithoutAGeneratorIsReported() {
        assertHas(run.messages, "e: [ksp] Generator for type Default not exist")
        // File names join the class name and the type, as in ProductReference.kt, so no written
        // name containing PlainDefault means Plain was skipped.
        assertHasNot(run.files.keys.joinToString(), "PlainDefault")
    }

    @Test
    fun aReportWithoutCeReportStopsProcessing() {
        // The exception surfaces as a KSP error in the messages, so the test reads it there
        // instead of expecting compile() to throw.
        assertHas(run.messages, "e: [ksp] java.lang.IllegalArgumentException: CeReport annotation is missing")
    }
}
