package io.github.vallevex.composeentity_ksp.base

import io.github.vallevex.composeentity_ksp.entity.GenerationLevel

/**
 * Source-retained, so it is visible only to the symbol processor and absent from compiled output.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.SOURCE)
annotation class ObjectGeneratorCE(
    val type: GeneratorType,
    val hasDetails: Boolean = false,
    val renderUI: Boolean = true,
    val detailsEntityClass: kotlin.reflect.KClass<*> = Void::class,
    val label: String = "Undefined",
    val generationLevel: Int = GenerationLevel.UI,// generation level to run the generators in the right order
)
