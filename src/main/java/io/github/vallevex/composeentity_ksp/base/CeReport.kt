/*
 * Runtime-retained class annotation describing a report: a required result entity, optional Ext
 * and UI classes defaulting to Nothing::class, query and group strings, onResult, and two display
 * flags.
 */
package io.github.vallevex.composeentity_ksp.base

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target
import kotlin.reflect.KClass

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class CeReport(
    val resultEntity: KClass<*>,                    val resultExtEntity: KClass<*> = Nothing::class,    val resultUI: KClass<*> = Nothing::class, val query:String="",
    val groups:String="", val standardOutput:Boolean=true,  val onResult:String="", val showConditionsField:Boolean=true)
