/*
 * Compiles four Reference entities at levels 5, 10, 15 and 20 in one run. Each test reads that
 * entity's own file together with the shared AppDatabase, DependenciesInDbModule and AppGlobalCE
 * files to see where its tier stops.
 */
package io.github.vallevex.composeentity_ksp

import org.junit.jupiter.api.Test

/**
 * generationLevel tiers: 10 Ext and Dao, 15 adds the Repository, 20 the ViewModel, its Factory and
 * the AppGlobalCE entry (25, the default, adds the UI: ShopTest); below 10 only the Ext class.
 */
class GenerationLevelTest {

    companion object {
        /**
         * All four tiers write into the same shared files, so every check there looks for one
         * entity's lowercase name rather than for any entry at all.
         */
        val run = KspRun(
            """
            package com.tiers

            import androidx.room.Entity
            import io.github.vallevex.composeentity_ksp.base.GeneratorType
            import io.github.vallevex.composeentity_ksp.base.ObjectGeneratorCE

            @Entity(tableName = "five")
            @ObjectGeneratorCE(type = GeneratorType.Reference, generationLevel = 5)
            data class Five(var id: Long = 0)

            @Entity(tableName = "ten")
            @ObjectGeneratorCE(type = GeneratorType.Reference, generationLevel = 10)
            data class Ten(var id: Long = 0)

            @Entity(tableName = "fifteen")
            @ObjectGeneratorCE(type = GeneratorType.Reference, generationLevel = 15)
            data class Fifteen(var id: Long = 0)

            @Entity(tableName = "twenty")
            @ObjectGeneratorCE(type = GeneratorType.Reference, generationLevel = 20)
            data class Twenty(var id: Long = 0)
            """.trimIndent()
        )
    }

    @Test
    fun belowTenOnlyTheExtClass() {
        // Level 5 still yields FiveExt, but since it gets no DAO, neither the database nor the
        // dependencies object gains a fiveDao accessor.
        assertHas(run.file("FiveReference.kt"), "class FiveExt(")
        assertHasNot(run.file("FiveReference.kt"), "FiveDao")
        assertHasNot(run.file("AppDatabase.kt"), "fiveDao")
        assertHasNot(run.file("DependenciesInDbModule.kt"), "fiveDao")
    }

    @Test
    fun tenAddsTheDao() {
        assertHas(run.file("TenReference.kt"), "class TenExt(", "interface TenDao")
        // At level 10 the dependencies object gets only the lazily created DAO; nothing builds a
        // repository for it.
        assertHasNot(run.file("TenReference.kt"), "TenRepository")
        assertHas(run.file("AppDatabase.kt"), "abstract fun tenDao(): TenDao")
        assertHas(run.file("DependenciesInDbModule.kt"), "val tenDao: TenDao by lazy")
        assertHasNot(run.file("DependenciesInDbModule.kt"), "tenRepository")
    }

    @Test
    fun fifteenAddsTheRepository() {
        assertHas(run.file("FifteenReference.kt"), "interface FifteenDao", "class FifteenRepository(")
        assertHasNot(run.file("FifteenReference.kt"), "FifteenViewModel")
        assertHas(run.file("DependenciesInDbModule.kt"), "val fifteenRepository: FifteenRepository")
        // The Repository is already wired into DependenciesInDbModule at this level, but without a
        // ViewModel AppGlobalCE has nothing to hold for Fifteen.
        assertHasNot(run.file("AppGlobalCE.kt"), "fifteenViewModel")
    }

    @Test
    fun twentyAddsTheViewModelItsFactoryAndTheAppGlobalEntry() {
        assertHas(run.file("TwentyReference.kt"), "class TwentyRepository(", "class TwentyViewModel(", "class TwentyViewModelFactory(")
        // No UI at 20, since the UI tier is the default 25 that ShopTest covers.
        assertHasNot(run.file("TwentyReference.kt"), "TwentyUI")
        assertHas(run.file("AppGlobalCE.kt"), "val twentyViewModel: TwentyViewModel by lazy")
    }
}
