/*
 * Runtime-retained class annotation holding three arrays of classes, for info, income and expense
 * accumulation registers, each empty by default, plus an integer documentType defaulting to 0.
 */
package io.github.vallevex.composeentity_ksp.base

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target
import kotlin.reflect.KClass

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class DocumentDescriberCE(
    val infoRegisters:Array<KClass<*>> = [],
    val accumulationRegistersIncome:Array<KClass<*>> = [],
    val accumulationRegistersExpense:Array<KClass<*>> = [],
    val documentType :Int=0
)
