/*
 * Builds KotlinPoet specs for the details variant of the code generated from an entity class that
 * KSP visits. The repository and view model are assembled here from the entity's simple name and
 * package. They rely on suffix conventions (Dao, Ext, Repository, ViewModel) that must match the
 * names of the other generated types. The ext data class and the UI are handed to helper functions
 * along with fixed base-class names. The DAO, Hilt module, global object, global Hilt function and
 * view model factory are all delegated to one shared ReferenceGeneratorCe.
 */
package io.github.vallevex.composeentity_ksp.base

import com.google.devtools.ksp.processing.SymbolProcessorEnvironment
import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.squareup.kotlinpoet.ClassName
import com.squareup.kotlinpoet.FunSpec
import com.squareup.kotlinpoet.KModifier
import com.squareup.kotlinpoet.ParameterizedTypeName.Companion.parameterizedBy
import com.squareup.kotlinpoet.PropertySpec
import com.squareup.kotlinpoet.TypeSpec
import com.squareup.kotlinpoet.asTypeName

import io.github.vallevex.composeentity_ksp.daemons.generateExtDataClass
import io.github.vallevex.composeentity_ksp.daemons.UIGenerator
import io.github.vallevex.composeentity_ksp.entity.EntityTableNames

import kotlin.reflect.KClass

class DetailsGeneratorCe : InterfaceObjectGeneratorCe{
    /**
     * Shared delegate for the five specs whose shape is taken as-is from the reference generator.
     */
    val refGenerator = ReferenceGeneratorCe()
    override fun generateExtClass(
        entityClass: KSClassDeclaration,
        environment: SymbolProcessorEnvironment
    ): TypeSpec {
        // CommonDetailsExtEntity from the details base package is passed as the base. The
        // repository and view model below refer to the result as entityName + Ext in the entity's
        // package, so that helper's naming must agree.
        return generateExtDataClass(entityClass, environment,"io.github.vallevex.composeentity.details.base","CommonDetailsExtEntity")
    }

    override fun generateDao(clazz: KSClassDeclaration): TypeSpec {
        return refGenerator.generateDao(clazz)
    }

    /**
     * For an entity Invoice in package com.x this yields class InvoiceRepository(dao: InvoiceDao)
     * : DetailsRepository<Invoice, InvoiceExt, InvoiceDao>(dao). Every type is resolved in the
     * entity's own package, so the DAO and ext class must be generated there.
     */
    override fun generateRepository(clazz: KSClassDeclaration): TypeSpec {
        val entityName = clazz.simpleName.asString()
        val entityPackage = clazz.packageName.asString()
        val repositoryName = "${entityName}Repository"
        val daoName = "${entityName}Dao"

        // myClass is emitted as Invoice::class. tableName is inlined as a string literal looked up
        // in EntityTableNames at generation time. When no entry matches the simple name, the safe
        // call yields null, and the literal becomes the text null in quotes.
        return TypeSpec.classBuilder(repositoryName)
            .addModifiers(KModifier.PUBLIC)
            .primaryConstructor(
                FunSpec.constructorBuilder()
                    .addParameter(
                        "dao",
                        ClassName(entityPackage, daoName)
                    )
                    .build()
            )
            .superclass(
                ClassName("io.github.vallevex.composeentity.details.base",
                    "DetailsRepository"
                ).parameterizedBy(
                    ClassName(entityPackage, entityName),
                    ClassName(entityPackage, "${entityName}Ext"),
                    ClassName(entityPackage, daoName)
                )
            )
            .addSuperclassConstructorParameter("dao")
            .addProperty(
                PropertySpec.builder(
                    "myClass",
                    KClass::class.asTypeName()
                        .parameterizedBy(
                            ClassName(entityPackage, entityName)
                        )
                )
                    .addModifiers(KModifier.OVERRIDE)
                    .initializer("$entityName::class")
                    .build()
            )
            .addProperty(
                PropertySpec.builder(
                    "tableName", String::class
                )
                    .addModifiers(KModifier.OVERRIDE)
                    .initializer("\""+EntityTableNames.getByClassName(entityName)?.entityTableName+"\"")
                    .build()
            )
            .build()

    }

    /**
     * Follows the repository naming: InvoiceViewModel(repository: InvoiceRepository) :
     * DetailsViewModel<Invoice, InvoiceExt, InvoiceDao, InvoiceRepository>(repository), with the
     * same same-package assumption.
     */
    override fun generateViewModel(clazz: KSClassDeclaration): TypeSpec {
        val entityName = clazz.simpleName.asString()
        val entityPackage = clazz.packageName.asString()
        val viewModelName = "${entityName}ViewModel"
        val repositoryName = "${entityName}Repository"
        val daoName = "${entityName}Dao" // Dao для работы с сущностью
        // fieldDescriptions starts as an empty mutable map from String to
        // _BaseDescribeFormElement. The emitted init function's whole body is the assignment
        // IsInitialized=false, a member that the generated class itself does not declare.
        return TypeSpec.classBuilder(viewModelName)
            .addModifiers(KModifier.PUBLIC)
            .primaryConstructor(
                FunSpec.constructorBuilder()
                    .addParameter(
                        "repository",
                        ClassName(entityPackage, repositoryName)
                    )
                    .build()
            )
            .superclass(
                ClassName(
                    "io.github.vallevex.composeentity.details.base",
                    "DetailsViewModel"
                ).parameterizedBy(
                    ClassName(entityPackage, entityName),
                    ClassName(entityPackage, "${entityName}Ext"),
                    ClassName(entityPackage, daoName),
                    ClassName(entityPackage, repositoryName)
                )
            )
            .addSuperclassConstructorParameter("repository")
            .addProperty(
                PropertySpec.builder("fieldDescriptions", ClassName("kotlin.collections", "MutableMap").parameterizedBy(
                    String::class.asTypeName(),
                    ClassName(
                        "io.github.vallevex.composeentity.daemons",
                        "_BaseDescribeFormElement"
                    )
                ))
                    .addModifiers(KModifier.OVERRIDE)
                    .initializer("mutableMapOf()")
                    .build()
            )
            .addFunction(
                FunSpec.builder("init").addCode("IsInitialized=false").build()
            )
            .build()
    }

    /**
     * This and the following overrides return the reference generator's specs unchanged, passing
     * the environment through.
     */
    override fun generateHiltModule(
        clazz: KSClassDeclaration,
        environment: SymbolProcessorEnvironment
    ): TypeSpec {
        return refGenerator.generateHiltModule(clazz, environment)
    }

    override fun generateGlobalObject(
        clazz: KSClassDeclaration,
        environment: SymbolProcessorEnvironment
    ): PropertySpec {
        return refGenerator.generateGlobalObject(clazz, environment)
    }

    override fun generateGlobalHILT(
        clazz: KSClassDeclaration,
        environment: SymbolProcessorEnvironment
    ): FunSpec {
        return refGenerator.generateGlobalHILT(clazz,environment)
    }

    override fun generateViewModelFactory(
        clazz: KSClassDeclaration,
        environment: SymbolProcessorEnvironment
    ): TypeSpec {
        return refGenerator.generateViewModelFactory(clazz,environment)
    }

    override fun generateUI(
        clazz: KSClassDeclaration,
        environment: SymbolProcessorEnvironment
    ): TypeSpec {
        // Passes RefUI from the references base package and the fully qualified DetailsButtonsSet
        // name; UIGenerator decides how they are used.
        return UIGenerator.generateUI(clazz,environment, "io.github.vallevex.composeentity.references.base","RefUI", "io.github.vallevex.composeentity.daemons.DetailsButtonsSet")
    }

}
