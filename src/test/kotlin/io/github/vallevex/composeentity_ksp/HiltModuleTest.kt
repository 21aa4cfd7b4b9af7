/*
 * Drives the generators directly from a custom SymbolProcessor instead of the listed processors.
 * For each annotated class, it calls generateHiltModule on the generator chosen by simple class
 * name. For Car, it also collects the FunSpec returned by generateGlobalHILT. After compilation,
 * the test checks the written module files and that collected function.
 */
package io.github.vallevex.composeentity_ksp

import com.google.devtools.ksp.processing.Resolver
import com.google.devtools.ksp.processing.SymbolProcessor
import com.google.devtools.ksp.processing.SymbolProcessorEnvironment
import com.google.devtools.ksp.processing.SymbolProcessorProvider
import com.google.devtools.ksp.symbol.KSAnnotated
import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.squareup.kotlinpoet.FunSpec
import io.github.vallevex.composeentity_ksp.base.FreeGeneratorCe
import io.github.vallevex.composeentity_ksp.base.ObjectGeneratorCE
import io.github.vallevex.composeentity_ksp.base.ReferenceGeneratorCe
import io.github.vallevex.composeentity_ksp.base.ReportCursorGeneratorCe
import io.github.vallevex.composeentity_ksp.base.ReportGeneratorCe
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** A caller's own processor that asks a generator for the Hilt module and the Hilt provider function. */
class HiltModuleTest {

    /**
     * Filled during process and read once compilation returns; this works because KSP runs in the
     * same JVM as the test.
     */
    private val globalHilt = mutableListOf<FunSpec>()
    /**
     * Keyed by simple class name, and getValue throws on a missing key, so every class annotated
     * in the source below needs an entry here.
     */
    private val generators = mapOf(
        "Car" to ReferenceGeneratorCe(), "Fuel" to FreeGeneratorCe(), "Trip" to ReportCursorGeneratorCe(), "Mileage" to ReportGeneratorCe(),
    )

    /**
     * Passed as the only provider, so the ServiceLoader-listed processors do not run and only the
     * files this lambda asks for are written.
     */
    private val caller = SymbolProcessorProvider { environment: SymbolProcessorEnvironment ->
        object : SymbolProcessor {
            override fun process(resolver: Resolver): List<KSAnnotated> {
                resolver.getSymbolsWithAnnotation(ObjectGeneratorCE::class.qualifiedName!!)
                    .filterIsInstance<KSClassDeclaration>()
                    .forEach {
                        generators.getValue(it.simpleName.asString()).generateHiltModule(it, environment)
                        if (it.simpleName.asString() == "Car") globalHilt += ReferenceGeneratorCe().generateGlobalHILT(it, environment)
                    }
                // No symbols are deferred, so there is no later round for these classes.
                return emptyList()
            }
        }
    }

    @Test
    fun generatorsWriteTheHiltModuleAndTheProviderFunction() {
        val run = KspRun(
            """
            package com.hilt

            import io.github.vallevex.composeentity_ksp.base.GeneratorType
            import io.github.vallevex.composeentity_ksp.base.ObjectGeneratorCE

            @ObjectGeneratorCE(type = GeneratorType.Reference)
            data class Car(var id: Long = 0)

            @ObjectGeneratorCE(type = GeneratorType.Free)
            data class Fuel(var id: Long = 0)

            @ObjectGeneratorCE(type = GeneratorType.ReportCursor)
            data class Trip(var id: Long = 0)

            @ObjectGeneratorCE(type = GeneratorType.Report)
            data class Mileage(var id: Long = 0)
            """.trimIndent(),
            providers = listOf(caller),
        )
        // Car's module is checked in full: it is a singleton-scoped object, the DAO is taken from
        // the database, and the Repository is built from that DAO.
        assertHas(
            run.file("CarHiltModule.kt"),
            "@Module\n@InstallIn(SingletonComponent::class)\npublic object ReferenceModuleCar",
            "@Provides\n  public fun provideCarDao(database: AppDatabase): CarDao = database.carDao()",
            "@Provides\n  public fun provideCarRepository(dao: CarDao): CarRepository = CarRepository(dao)",
        )
        // the database is the AppDatabase that the processor writes
        for (name in generators.keys) {
            // Every generator type, including Free and the report types, must import the
            // processor's own AppDatabase.
            assertHas(run.file("${name}HiltModule.kt"), "import io.github.vallevex.composeentity_ksp.db.AppDatabase\n")
        }
        // generateGlobalHILT returns one abstract provider function whose return type is fully
        // qualified, so toString renders it as a single source line.
        assertEquals(listOf("public abstract fun provideCarViewModel(): com.hilt.CarViewModel\n"), globalHilt.map { it.toString() })
    }
}
