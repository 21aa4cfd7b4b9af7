/*
 * Builds the KotlinPoet specs for document-style entities as one implementation of
 * InterfaceObjectGeneratorCe. The repository and view model are assembled here. The DAO, Hilt
 * module, global object, global HILT function and view-model factory are handed unchanged to a
 * single ReferenceGeneratorCe. The ext class and the UI go to shared builders, which get the
 * document base package names. The generated classes connect by naming convention within the
 * entity's package: the repository takes `<Entity>Dao`, and the view model takes
 * `<Entity>Repository` and uses `<Entity>Ext` as a type argument.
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

class DocumentGeneratorCe: InterfaceObjectGeneratorCe {

    /**
     * One instance is created with this generator and reused by every delegating method below.
     */
    val refGenerator = ReferenceGeneratorCe()

    /**
     * Delegates to the shared ext-class builder, passing the document base package and the
     * CommonDocumentExtEntity name rather than reference-specific ones.
     */
    override fun generateExtClass(entityClass: KSClassDeclaration, environment: SymbolProcessorEnvironment): TypeSpec {
        return generateExtDataClass(
            entityClass, environment, "io.github.vallevex.composeentity.documents.base", "CommonDocumentExtEntity"
        )
    }

    override fun generateDao(clazz: KSClassDeclaration): TypeSpec {
       return refGenerator.generateDao(clazz)
    }

    override fun generateRepository(clazz: KSClassDeclaration): TypeSpec {
        val entityName = clazz.simpleName.asString()
        val entityPackage = clazz.packageName.asString()

        // For entity `Invoice` these become `InvoiceRepository` and `InvoiceDao`, both resolved in
        // the entity's own package by the generated code.
        val repositoryName = "${entityName}Repository"
        val daoName = "${entityName}Dao"

        // The lookup uses the simple class name only. If the entity is not registered in
        // EntityTableNames, `!!` throws and this repository is not generated.
        val entityDescriber = EntityTableNames.getByClassName(entityName)!!

        // The Boolean is later interpolated as the literal `true` or `false` into the generated
        // initializer.
        val isDetails =  entityDescriber.hasDetails

        // The generated class passes its `dao` straight to TopDocumentRepository and overrides
        // three members: `myClass` as the entity's KClass, `tableName` as a quoted string literal,
        // and a mutable `isDetails`.
        return TypeSpec.classBuilder(repositoryName)
            .addModifiers(KModifier.PUBLIC) // Класс публичный
            .primaryConstructor(
                FunSpec.constructorBuilder()
                    .addParameter("dao", ClassName(entityPackage, daoName))
                    .build()
            )
            .superclass(
                ClassName("io.github.vallevex.composeentity.documents.base", "TopDocumentRepository")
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
                    KClass::class.asTypeName().parameterizedBy(ClassName(entityPackage, entityName))
                )
                    .addModifiers(KModifier.OVERRIDE)
                    .initializer("${entityName}::class")
                    .build()
            )
            .addProperty(
                PropertySpec.builder(
                    "tableName",
                    String::class
                )
                    .addModifiers(KModifier.OVERRIDE)
                    .initializer("\"${EntityTableNames.getByClassName(entityName)?.entityTableName}\"")
                    .build()
            )
            .addProperty(
                PropertySpec.builder(
                    "isDetails",
                    Boolean::class
                )
                    .addModifiers(KModifier.OVERRIDE)
                    .initializer("$isDetails")
                    .mutable()
                    .build()
            )
            .build()
    }

    /**
     * Mirrors the repository: the generated view model receives the repository, forwards it to
     * TopDocumentViewModel, and is parameterised by the entity, its Ext, its Dao and its
     * repository.
     */
    override fun generateViewModel(clazz: KSClassDeclaration): TypeSpec {
        val entityName = clazz.simpleName.asString()
        val entityPackage = clazz.packageName.asString()

        val viewModelName = "${entityName}ViewModel"
        val repositoryName = "${entityName}Repository"
        val daoName = "${entityName}Dao"

        // The annotation is matched by short name only, so any annotation named
        // DocumentDescriberCE qualifies regardless of its package.
        val annotation = clazz.annotations.find { it.shortName.asString() == "DocumentDescriberCE" }
        // Falls back to 0 when the annotation is absent, the argument is missing, or its value is
        // not an Int. For example, `documentType = 3` is emitted as `override var documentType:
        // Int = 3`.
        val documentType = annotation?.arguments?.find { it.name?.asString() == "documentType" }?.value as? Int ?: 0

        // `fieldDescriptions` starts as an empty mutable map. The generated `init` function only
        // assigns `IsInitialized = false`, a member the generated class does not declare itself.
        return TypeSpec.classBuilder(viewModelName)
            .addModifiers(KModifier.PUBLIC)
            .primaryConstructor(
                FunSpec.constructorBuilder()
                    .addParameter("repository", ClassName(entityPackage, repositoryName))
                    .build()
            )
            .superclass(
                ClassName("io.github.vallevex.composeentity.documents.base", "TopDocumentViewModel")
                    .parameterizedBy(
                        ClassName(entityPackage, entityName),
                        ClassName(entityPackage, "${entityName}Ext"),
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
            .addProperty(
                PropertySpec.builder(
                    "documentType",
                    Int::class
                )
                    .addModifiers(KModifier.OVERRIDE)
                    .initializer(documentType.toString())
                    .mutable(true)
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
     * This method and the three below reuse the reference generator with the same arguments, so
     * documents get the same Hilt module, global object, global HILT function and view-model
     * factory output.
     */
    override fun generateHiltModule(clazz: KSClassDeclaration, environment: SymbolProcessorEnvironment): TypeSpec {
        return refGenerator.generateHiltModule(clazz, environment)
    }

    override fun generateGlobalObject(
        clazz: KSClassDeclaration,
        environment: SymbolProcessorEnvironment
    ): PropertySpec {
        return refGenerator.generateGlobalObject(clazz, environment)
    }

    override fun generateGlobalHILT(clazz: KSClassDeclaration, environment: SymbolProcessorEnvironment): FunSpec {
        return refGenerator.generateGlobalHILT(clazz, environment)
    }

    override fun generateViewModelFactory(
        clazz: KSClassDeclaration,
        environment: SymbolProcessorEnvironment
    ): TypeSpec {
        return refGenerator.generateViewModelFactory(clazz, environment)
    }

    /**
     * The UI is built on the document base package's DocUI. The button set is passed as a fully
     * qualified name string, not a ClassName.
     */
    override fun generateUI(clazz: KSClassDeclaration, environment: SymbolProcessorEnvironment): TypeSpec {
        return UIGenerator.generateUI(clazz,environment,
            "io.github.vallevex.composeentity.documents.base",
            "DocUI", "io.github.vallevex.composeentity.daemons.DocumentsButtonsSet")
    }

}
