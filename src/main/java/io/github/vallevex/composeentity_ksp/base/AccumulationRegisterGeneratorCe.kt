/*
 * Builds KotlinPoet specs for one accumulation-register entity class found by KSP. The Ext data
 * class, repository and view model are built here. The DAO, Hilt module, global object, global
 * Hilt function and view-model factory come from one shared ReferenceGeneratorCe. UI comes from
 * UIGenerator, with the reference package's RefUI base and ReferenceButtonsSet. All pieces meet
 * through names built from the entity's simple name in its own package ("<Entity>Dao",
 * "<Entity>Ext", "<Entity>Repository", "<Entity>ViewModel"), so each generator has to use the same
 * suffixes. EntityTableNames must already hold the entity before generateRepository runs, because
 * the repository's table name is read from it.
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
import io.github.vallevex.composeentity_ksp.daemons.UIGenerator
import io.github.vallevex.composeentity_ksp.daemons.generateExtDataClass
import io.github.vallevex.composeentity_ksp.entity.EntityTableNames
import kotlin.reflect.KClass

class AccumulationRegisterGeneratorCe:InterfaceObjectGeneratorCe {
    /**
     * Created once per generator instance and reused by every delegating override below, so all
     * delegated specs come from the same ReferenceGeneratorCe.
     */
    val refGenerator=ReferenceGeneratorCe()
    override fun generateExtClass(
        entityClass: KSClassDeclaration,
        environment: SymbolProcessorEnvironment
    ): TypeSpec {
        // The two strings give generateExtDataClass the base package and class name for the Ext
        // type. Its "<Entity>Ext" result is the second type argument of the generated repository
        // and view model.
        return generateExtDataClass(entityClass,environment,"io.github.vallevex.composeentity.accumulationregisters.base",
            "CommonAccumuRegisterEntityExt"
        )
    }

    override fun generateDao(clazz: KSClassDeclaration): TypeSpec {
        // The delegated DAO has to be named "<Entity>Dao" in the entity's package, because
        // generateRepository and generateViewModel reference that exact ClassName.
        return refGenerator.generateDao(clazz)
    }

    override fun generateRepository(clazz: KSClassDeclaration):TypeSpec {

        // The simple name is used both to build every generated type name and as the lookup key
        // for EntityTableNames.getByClassName.
        val entityName = clazz.simpleName.asString()
        val entityPackage = clazz.packageName.asString()
        val repositoryName = "${entityName}Repository"
        val daoName = "${entityName}Dao"

        // For entity Sale in package p this yields class SaleRepository(dao: p.SaleDao) :
        // CommonAccumRegisterRepository<p.Sale, p.SaleExt, p.SaleDao>(dao), overriding myClass =
        // Sale::class and tableName. The table name is spliced into quotes as source text. If the
        // lookup finds no entry, the null-safe call plus string concatenation yields the literal
        // "null" as the table name.
        return TypeSpec.classBuilder(repositoryName)
            .addModifiers(KModifier.PUBLIC)
            .primaryConstructor(
                FunSpec.constructorBuilder()
                    .addParameter("dao", ClassName(entityPackage, daoName))
                    .build()
            )
            .superclass(
                ClassName("io.github.vallevex.composeentity.accumulationregisters.base",
                    "CommonAccumRegisterRepository")
                    .parameterizedBy(
                        ClassName(entityPackage, entityName),
                        ClassName(entityPackage, "${entityName}Ext"),
                        ClassName(entityPackage, daoName)
                    )
            )
            .addSuperclassConstructorParameter("dao")
            .addProperty(
                PropertySpec.builder(
                    "myClass",
                    KClass::class.asTypeName().parameterizedBy(
                        ClassName(entityPackage, entityName)
                    )
                ).addModifiers(KModifier.OVERRIDE)
                    .initializer("${entityName}::class")
                    .build()
            )
            .addProperty(
                PropertySpec.builder("tableName", String::class)
                    .addModifiers(KModifier.OVERRIDE)
                    .initializer("\"" + EntityTableNames.getByClassName(entityName)?.entityTableName + "\"")
                    .build()
            )
            .build()


    }

    /**
     * The generated view model takes the repository and passes it to CommonAccumRegisterViewModel,
     * whose four type arguments are entity, Ext, Dao, Repository in that order. It overrides
     * fieldDescriptions with an empty mutable map. It also gets an init function whose body is the
     * single statement IsInitialized = false, which compiles only if the superclass exposes a
     * settable IsInitialized.
     */
    override fun generateViewModel(clazz: KSClassDeclaration): TypeSpec {
        val entityName = clazz.simpleName.asString()
        val entityPackage = clazz.packageName.asString()
        val viewModelName = "${entityName}ViewModel"
        val repositoryName = "${entityName}Repository"
        val daoName = "${entityName}Dao"

        return TypeSpec.classBuilder(viewModelName)
            .addModifiers(KModifier.PUBLIC)
            .primaryConstructor(
                FunSpec.constructorBuilder()
                    .addParameter("repository", ClassName(entityPackage, repositoryName))
                    .build()
            )
            .superclass(
                ClassName("io.github.vallevex.composeentity.accumulationregisters.base",
                    "CommonAccumRegisterViewModel")
                    .parameterizedBy(
                        ClassName(entityPackage, entityName),
                        ClassName(entityPackage, entityName + "Ext"),
                        ClassName(entityPackage, daoName),
                        ClassName(entityPackage, repositoryName)
                    )
            )
            .addSuperclassConstructorParameter("repository")
            .addProperty(
                PropertySpec.builder(
                    "fieldDescriptions",
                    ClassName("kotlin.collections", "MutableMap").parameterizedBy(
                        String::class.asTypeName(),
                        ClassName("io.github.vallevex.composeentity.daemons", "_BaseDescribeFormElement")
                    )
                )
                    .addModifiers(KModifier.OVERRIDE)
                    .initializer("mutableMapOf()")
                    .build()
            )
            .addFunction(
                FunSpec.builder("init")
                    .addCode("IsInitialized = false")
                    .build()
            )
            .build()
    }

    /**
     * Like the overrides after it, this only forwards to refGenerator, so accumulation registers
     * get the same Hilt module as references.
     */
    override fun generateHiltModule(
         clazz: KSClassDeclaration,
         environment: SymbolProcessorEnvironment
     ):TypeSpec{
         return refGenerator.generateHiltModule(clazz,environment)
     }

    override fun generateGlobalObject(clazz: KSClassDeclaration, environment: SymbolProcessorEnvironment): PropertySpec {
        return refGenerator.generateGlobalObject(clazz,environment)
    }

    override fun generateGlobalHILT(
        clazz: KSClassDeclaration,
        environment: SymbolProcessorEnvironment
    ):FunSpec{
        return refGenerator.generateGlobalHILT(clazz,environment)

    }

    override fun generateViewModelFactory(
        clazz: KSClassDeclaration,
        environment: SymbolProcessorEnvironment
    ): TypeSpec {
        return refGenerator.generateViewModelFactory(clazz,environment)
    }

    override fun generateUI(clazz: KSClassDeclaration, environment: SymbolProcessorEnvironment): TypeSpec {
        // The three strings name the UI base package, the base UI class and the button set used
        // for the generated screen.
        return UIGenerator.generateUI(clazz,environment,
            "io.github.vallevex.composeentity.references.base",
            "RefUI",
            "io.github.vallevex.composeentity.daemons.ReferenceButtonsSet"
        )
    }


}
