/*
 * Builds KotlinPoet specs for an information register entity found by KSP. The repository and
 * ViewModel classes are built here. They extend base classes from the informationregisters base
 * package and take type arguments derived from the entity's simple name and package. The Ext class
 * comes from generateExtDataClass and the UI from UIGenerator. The DAO, Hilt module, global
 * object, global Hilt function and ViewModel factory are returned as the shared
 * ReferenceGeneratorCe builds them.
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

/**
 * The **InformationRegisterGeneratorCe** is a generator of the information registers code.
 */
class InformationRegisterGeneratorCe : InterfaceObjectGeneratorCe {

    /**
     * Single ReferenceGeneratorCe, created with this generator, that the DAO, Hilt, global object
     * and factory steps delegate to, so those outputs match what a reference entity gets.
     */
    val refGenerator = ReferenceGeneratorCe()

    override fun generateExtClass(
        entityClass: KSClassDeclaration,
        environment: SymbolProcessorEnvironment
    ): TypeSpec {
        // Builds the Ext class on top of the InfRegEntityExt base from the information register
        // package rather than the reference one.
        return generateExtDataClass(
            entityClass, environment,
            "io.github.vallevex.composeentity.informationregisters.base",
            "InfRegEntityExt"
        )
    }

    override fun generateDao(clazz: KSClassDeclaration): TypeSpec {
        return refGenerator.generateDao(clazz)
    }

    /**
     * Names follow from the entity: for an entity Prices in package app.data this emits
     * PricesRepository(dao: PricesDao) extending InfoRegRepository<Prices, PricesExt, PricesDao>.
     * Those three classes are expected to exist in the same package.
     */
    override fun generateRepository(clazz: KSClassDeclaration): TypeSpec {
        val entityName = clazz.simpleName.asString()
        val entityPackage = clazz.packageName.asString()
        val repositoryClassName = "${entityName}Repository"
        val daoClassName = "${entityName}Dao"

        val baseRepositoryClass = ClassName("io.github.vallevex.composeentity.informationregisters.base", "InfoRegRepository")

        val repositoryClass = TypeSpec.classBuilder(repositoryClassName)
            .addModifiers(KModifier.PUBLIC)
            .primaryConstructor(
                FunSpec.constructorBuilder()
                    .addParameter("dao", ClassName(entityPackage, daoClassName))
                    .build()
            )
            .superclass(
                baseRepositoryClass.parameterizedBy(
                    ClassName(entityPackage, entityName),            // <Ent>
                    ClassName(entityPackage, "${entityName}Ext"),           // <EntExt>
                    ClassName(entityPackage, daoClassName)        // <Dao>
                )
            )
            .addSuperclassConstructorParameter("dao")
            .addProperty(
                PropertySpec.builder(
                    name = "myClass",
                    type = KClass::class.asTypeName().parameterizedBy(
                        ClassName(entityPackage, entityName)   // <Ent>
                    )
                )
                    .addModifiers(KModifier.OVERRIDE)
                    .initializer("${entityName}::class")
                    .build()
            )
            .addProperty(
                PropertySpec.builder("tableName", String::class)
                    .addModifiers(KModifier.OVERRIDE)
                    .initializer("\"${EntityTableNames.getByClassName(entityName)?.entityTableName}\"")
                    .build()
            )
            .build()

        return repositoryClass
    }

    /**
     * Same naming scheme as the repository: Prices yields PricesViewModel(repository:
     * PricesRepository) extending InfoRegViewModel<Prices, PricesExt, PricesDao,
     * PricesRepository>.
     */
    override fun generateViewModel(clazz: KSClassDeclaration): TypeSpec {
        val entityName = clazz.simpleName.asString()
        val entityPackage = clazz.packageName.asString()
        val viewModelClassName = "${entityName}ViewModel"
        val repositoryClassName = "${entityName}Repository"
        val daoClassName = "${entityName}Dao"

        val baseViewModelClass = ClassName("io.github.vallevex.composeentity.informationregisters.base", "InfoRegViewModel")

        val viewModelClass = TypeSpec.classBuilder(viewModelClassName)
            .addModifiers(KModifier.PUBLIC)
            .primaryConstructor(
                FunSpec.constructorBuilder()
                    .addParameter("repository", ClassName(entityPackage, repositoryClassName))
                    .build()
            )
            .superclass(
                baseViewModelClass.parameterizedBy(
                    ClassName(entityPackage, entityName),            // <Ent>
                    ClassName(entityPackage, "${entityName}Ext"),           // <EntExt>
                    ClassName(entityPackage, daoClassName),       // <Dao>
                    ClassName(entityPackage, repositoryClassName) // <Repo>
                )
            )
            .addSuperclassConstructorParameter("repository")
            .addProperty(
                PropertySpec.builder(
                    name = "fieldDescriptions",
                    type = ClassName("kotlin.collections", "MutableMap").parameterizedBy(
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

        return viewModelClass
    }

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
        return refGenerator.generateGlobalHILT(clazz, environment)
    }

    override fun generateViewModelFactory(
        clazz: KSClassDeclaration,
        environment: SymbolProcessorEnvironment
    ): TypeSpec {
        return refGenerator.generateViewModelFactory(clazz, environment)
    }

    /**
     * Passes the reference UI base class RefUI and ReferenceButtonsSet to UIGenerator, as fully
     * qualified names given as strings.
     */
    override fun generateUI(
        clazz: KSClassDeclaration,
        environment: SymbolProcessorEnvironment
    ): TypeSpec {
        return UIGenerator.generateUI(
            clazz, environment,
            "io.github.vallevex.composeentity.references.base",
            "RefUI",
            "io.github.vallevex.composeentity.daemons.ReferenceButtonsSet"
        )
    }

}
