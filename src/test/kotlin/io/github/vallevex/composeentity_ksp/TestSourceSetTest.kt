/*
 * Runs the processor through KspRun on one annotated Room entity, with the kapt generated-source
 * option pointing at a test source set, and expects no generated files at all.
 */
package io.github.vallevex.composeentity_ksp

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class TestSourceSetTest {

    @Test
    fun aTestSourceSetGetsNothingFromTheObjectGenerator() {
        val run = KspRun(
            """
            package com.tested

            import androidx.room.Entity
            import io.github.vallevex.composeentity_ksp.base.GeneratorType
            import io.github.vallevex.composeentity_ksp.base.ObjectGeneratorCE

            @Entity(tableName = "things")
            @ObjectGeneratorCE(type = GeneratorType.Reference)
            data class Thing(var id: Long = 0)
            """.trimIndent(),
            options = mapOf("kapt.kotlin.generated" to "/app/build/generated/source/kaptKotlin/test"),
        )
        // The option's path ends in a test source set directory, and an empty key set is the
        // expected result for that path.
        assertEquals(emptySet<String>(), run.files.keys)
    }
}
