/*
 * Finds classes annotated with GenerateDao and writes one Room DAO interface source file for each
 * of them. process collects the annotated class declarations and passes each to generateDao.
 * generateDao builds two abstract raw-query methods with KotlinPoet and places them in an
 * interface that extends SuperTopDAO, parameterized by the entity and its Ext type. It then writes
 * the file through the environment's CodeGenerator. Each stage is reported through celog, and
 * exceptions thrown while creating or writing the file are logged and not rethrown.
 */
package io.github.vallevex.composeentity_ksp

import com.google.devtools.ksp.processing.CodeGenerator
import com.google.devtools.ksp.processing.Dependencies
import com.google.devtools.ksp.processing.KSPLogger
import com.google.devtools.ksp.processing.Resolver
import com.google.devtools.ksp.processing.SymbolProcessor
import com.google.devtools.ksp.processing.SymbolProcessorEnvironment
import com.google.devtools.ksp.symbol.KSAnnotated
import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.squareup.kotlinpoet.AnnotationSpec
import com.squareup.kotlinpoet.ClassName
import com.squareup.kotlinpoet.FileSpec
import com.squareup.kotlinpoet.FunSpec
import com.squareup.kotlinpoet.KModifier
import com.squareup.kotlinpoet.ParameterizedTypeName.Companion.parameterizedBy
import com.squareup.kotlinpoet.TypeSpec
import io.github.vallevex.composeentity_ksp.daemons.celog
import java.io.OutputStream

class DaoProcessor(private val environment: SymbolProcessorEnvironment) : SymbolProcessor {

    var logger: KSPLogger = environment.logger

    init {
        celog(logger,"+*+*+*+*+*+*+*+*+*+**+*+*+*+*   +*+*+*  + *+*  Processing INITIALIZED!")
    }


    override fun process(resolver: Resolver): List<KSAnnotated> {

        celog(logger,"+*+*+*+*+*+*+*+*+*+**+*+*+*+*   +*+*+*  + *+*  BEGIN PROCESS")

        // Annotated symbols that are not classes, such as functions or properties, are dropped by
        // filterIsInstance and get no DAO.
        val annotatedClasses = resolver
            .getSymbolsWithAnnotation(GenerateDao::class.qualifiedName!!)
            .filterIsInstance<KSClassDeclaration>()

        celog(logger,"+*+*+*+*+*+*+*+*+*+**+*+*+*+*   +*+*+*  + *+*  GenerateDao::class.qualifiedName!! = ${GenerateDao::class.qualifiedName!!}")

        annotatedClasses.forEach { generateDao(it) }
        // Returning an empty list defers no symbols to a later round, so every annotated class is
        // handled in the round that finds it.
        return emptyList()
    }


    private fun generateDao(clazz: KSClassDeclaration) {

        celog(logger,"+*+*+*+*+*+*+*+*+*+**+*+*+*+*   +*+*+*  + *+*  BEGIN generate")

        // For an entity Person in package com.x, this gives PersonDao and a reference to
        // com.x.PersonExt, which is assumed to exist in the entity's own package.
        val entityName = clazz.simpleName.asString()
        val entityPackage = clazz.packageName.asString()
        val daoName = "${entityName}Dao"

        val extEntityName = "${entityName}Ext"


        // RawQuery with observedEntities makes Room re-emit the returned Flow whenever the
        // entity's table changes.
        val queryMethod = FunSpec.builder("query")
            .addModifiers(KModifier.OVERRIDE, KModifier.ABSTRACT)
            .addParameter("query", ClassName("androidx.sqlite.db", "SupportSQLiteQuery"))
            .returns(
                ClassName("kotlinx.coroutines.flow", "Flow").parameterizedBy(
                    ClassName("kotlin.collections", "List").parameterizedBy(
                        ClassName(entityPackage, entityName)
                    )
                )
            )
            .addAnnotation(
                AnnotationSpec.builder(ClassName("androidx.room", "RawQuery"))
                    .addMember("observedEntities = [%T::class]", ClassName(entityPackage, entityName))
                    .build()
            )
            .build()

        // This has the same shape as query, but it maps rows to the Ext type and observes that
        // type instead of the entity.
        val queryExtMethod = FunSpec.builder("queryExt")
            .addModifiers(KModifier.OVERRIDE, KModifier.ABSTRACT)
            .addParameter("query", ClassName("androidx.sqlite.db", "SupportSQLiteQuery"))
            .returns(
                ClassName("kotlinx.coroutines.flow", "Flow").parameterizedBy(
                    ClassName("kotlin.collections", "List").parameterizedBy(
                        ClassName(entityPackage, extEntityName)
                    )
                )
            )
            .addAnnotation(
                AnnotationSpec.builder(ClassName("androidx.room", "RawQuery"))
                    .addMember("observedEntities = [%T::class]", ClassName(entityPackage, extEntityName))
                    .build()
            )
            .build()


        // The OVERRIDE modifiers on both methods only compile if SuperTopDAO declares query and
        // queryExt with matching signatures.
        val daoType = TypeSpec.interfaceBuilder(daoName)
            .addModifiers(KModifier.PUBLIC)
            .addSuperinterface(
                ClassName("io.github.vallevex.composeentity.daemons", "SuperTopDAO").parameterizedBy(
                    ClassName(entityPackage, entityName),
                    ClassName(entityPackage, extEntityName)
                )
            )
            .addFunction(queryMethod)
            .addFunction(queryExtMethod)
            .build()


        val fileSpec = FileSpec.builder(entityPackage, daoName)
            .addType(daoType)
            .build()

        // This path is used only in the log message; CodeGenerator works out the real location
        // from packageName and fileName, for example com/x/PersonDao.kt.
        val filePath = "${entityPackage.replace('.', '/')}/${daoName}.kt"

        celog(logger,"+*+*+*+*+*+*+*+*+*+**+*+*+*+*   +*+*+*  + *+*  filePath = $filePath")

        try {
            celog(logger,"+*+*+*+*+*+*+*+*+*+**+*+*+*+*   +*+*+*  + *+*  Start creating file $daoName in package $entityPackage")

            val codeGenerator: CodeGenerator = environment.codeGenerator
            // Dependencies(false, …) marks the output as non-aggregating and tied only to the
            // entity's source file. A class with no containing file makes the !! throw, and the
            // catch below logs it. A second class with the same name in the same package also
            // fails here, because createNewFile refuses to create the same file twice.
            val newFile: OutputStream = codeGenerator.createNewFile(
                dependencies = Dependencies(false, clazz.containingFile!!),
                packageName = entityPackage,
                fileName = daoName
            )

            celog(logger,"+*+*+*+*+*+*+*+*+*+**+*+*+*+*   +*+*+*  + *+*  File $daoName created successfully")

            // use closes the writer, and with it the generated stream, even if writeTo throws.
            newFile.bufferedWriter().use {
                // This goes to standard output, not to the KSP logger.
                println("=========== Writing to file...")
                fileSpec.writeTo(it)
                celog(logger,"+*+*+*+*+*+*+*+*+*+**+*+*+*+*   +*+*+*  + *+*  File written successfully")
            }

        } catch (e: Exception) {
            celog(logger,"+*+*+*+*+*+*+*+*+*+**+*+*+*+*   +*+*+*  + *+*  ERROR: ${e.message}")
        }

    }
}
