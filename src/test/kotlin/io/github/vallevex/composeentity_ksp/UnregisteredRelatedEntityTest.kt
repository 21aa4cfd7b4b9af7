/*
 * Feeds the processor an entity with a related @FormFieldCE field whose relatedEntityClass is
 * Owner, a class without @Entity. The test expects processing to fail with an
 * IllegalStateException that names EntityTableNames, and expects no OrderReference output.
 */
package io.github.vallevex.composeentity_ksp

import org.junit.jupiter.api.Test

class UnregisteredRelatedEntityTest {

    @Test
    fun aRelatedFieldOnAClassThatIsNoEntityStopsProcessing() {
        val run = KspRun(
            """
            package com.orders

            import androidx.room.Entity
            import io.github.vallevex.composeentity_ksp.base.FormFieldCE
            import io.github.vallevex.composeentity_ksp.base.GeneratorType
            import io.github.vallevex.composeentity_ksp.base.ObjectGeneratorCE

            class Owner(var id: Long = 0)

            @Entity(tableName = "orders")
            @ObjectGeneratorCE(type = GeneratorType.Reference)
            data class Order(
                var id: Long = 0,
                @FormFieldCE(related = true, type = "SELECT", relatedEntityClass = Owner::class) var ownerId: Long = 0,
            )
            """.trimIndent()
        )
        // The expected text is the full KSP error line for the exception, so rewording that
        // message breaks this test.
        assertHas(run.messages, "e: [ksp] java.lang.IllegalStateException: Class 'Owner' not found in EntityTableNames.")
        // Joining the keys into one string lets a single check reject any generated file whose
        // name contains OrderReference.
        assertHasNot(run.files.keys.joinToString(), "OrderReference")
    }
}
