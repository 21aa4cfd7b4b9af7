/*
 * Declares the steps every entity generator supplies. Each step takes the KSP class declaration of
 * an entity and returns one KotlinPoet spec: a type, a property or a function. Steps that need the
 * processor environment receive it. generateDao, generateRepository and generateViewModel work
 * from the declaration alone.
 */
package io.github.vallevex.composeentity_ksp.base

import com.google.devtools.ksp.processing.SymbolProcessorEnvironment
import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.squareup.kotlinpoet.FunSpec
import com.squareup.kotlinpoet.PropertySpec
import com.squareup.kotlinpoet.TypeSpec

interface InterfaceObjectGeneratorCe {

    fun generateExtClass(entityClass: KSClassDeclaration, environment: SymbolProcessorEnvironment): TypeSpec
    fun generateDao(clazz: KSClassDeclaration): TypeSpec
    fun generateRepository(clazz: KSClassDeclaration): TypeSpec
    fun generateViewModel(clazz: KSClassDeclaration): TypeSpec
    fun generateHiltModule(clazz: KSClassDeclaration,environment: SymbolProcessorEnvironment): TypeSpec
    fun generateGlobalObject(clazz: KSClassDeclaration,environment: SymbolProcessorEnvironment): PropertySpec
    fun generateGlobalHILT(clazz: KSClassDeclaration,environment: SymbolProcessorEnvironment): FunSpec
    fun generateViewModelFactory(clazz: KSClassDeclaration, environment: SymbolProcessorEnvironment): TypeSpec

    fun generateUI(clazz: KSClassDeclaration, environment: SymbolProcessorEnvironment): TypeSpec

}
