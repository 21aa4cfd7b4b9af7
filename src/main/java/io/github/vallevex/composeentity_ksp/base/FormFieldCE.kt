/*
 * Defines a field-level annotation that stays visible at runtime and holds per-field form
 * settings. Each parameter has a default, so only the settings that differ need to be written at
 * the use site.
 */
package io.github.vallevex.composeentity_ksp.base

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target
import kotlin.reflect.KClass

/**
 * Unless set otherwise, `relatedEntityClass` is `Void::class`, `entityColumn` is "id", and
 * `positionOnForm` is 100000.
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class FormFieldCE(
    val related: Boolean = false,
    val extName: String = "",
    val entityColumn: String = "id",
    val render: Boolean = true,
    val label: String = "",
    val placeHolder: String = "",
    val type: String = "TEXT",
    val relatedEntityClass: KClass<*> = Void::class,
    val useForOrder: Boolean = false,
    val renderInAddEdit: Boolean = true,
    val renderInView: Boolean = true,
    val renderInList: Boolean = true,
    val positionOnForm: Int = 100000,
    val onChange: String = "",
    val onEndEditing: String = "",
    val customComposable: String = "",
    val condition: String = "",
    val wrapInFilter: Boolean = false,
)
