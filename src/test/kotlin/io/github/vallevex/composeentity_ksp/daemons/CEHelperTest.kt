/*
 * Tests three helpers using the small Item class: mergeEntities copying values from sources into a
 * target, copyPropertiesToMap reading properties into a map, and createUIInstance finding the UI
 * class for an entity.
 */
package io.github.vallevex.composeentity_ksp.daemons

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class Item(var a: String? = null, var b: String? = null, var c: String? = null)

/**
 * This class must stay in this package with this exact name, because createUIInstance(Item::class)
 * is expected to return an instance of it.
 */
class ItemUI

class CEHelperTest {

    @Test
    fun mergeEntitiesLetsTheFirstSourceWinAndNeverCopiesANull() {
        val target = Item("t", "t", "t")
        mergeEntities(Item(a = "first"), Item(a = "second", b = "second"), target)
        // The value a comes from the first source even though the second source also sets it, b
        // comes only from the second source, and c keeps "t" because both sources leave it null.
        assertEquals(listOf("first", "second", "t"), listOf(target.a, target.b, target.c))
    }

    @Test
    fun copyPropertiesToMapTurnsANullIntoZero() {
        assertEquals(mapOf("a" to "x", "b" to 0, "c" to 0), copyPropertiesToMap(Item(a = "x")))
    }

    @Test
    fun createUIInstanceFindsTheUiClassBesideTheEntity() {
        assertTrue(createUIInstance(Item::class) is ItemUI)
        // No CEHelperTestUI class exists, so the expected result is null, not an exception.
        assertNull(createUIInstance(CEHelperTest::class))
    }
}
