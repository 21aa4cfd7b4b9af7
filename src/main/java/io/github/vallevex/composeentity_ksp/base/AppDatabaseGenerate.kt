/*
 * Writes AppDatabase.kt, an abstract RoomDatabase subclass, into a fixed package. The database
 * version is read first, then every registered entity with a non-blank table name is listed in
 * @Database entities. An abstract DAO getter is added for each entity at GenerationLevel.DAO or
 * above. The file name is recorded in Generated.generated after a successful write, and a later
 * call that finds it there returns without writing. Write errors are logged and not rethrown.
 */
package io.github.vallevex.composeentity_ksp.base

import com.google.devtools.ksp.processing.Dependencies
import com.google.devtools.ksp.processing.Resolver
import com.google.devtools.ksp.processing.SymbolProcessorEnvironment
import com.squareup.kotlinpoet.AnnotationSpec
import com.squareup.kotlinpoet.ClassName
import com.squareup.kotlinpoet.CodeBlock
import com.squareup.kotlinpoet.FileSpec
import com.squareup.kotlinpoet.FunSpec
import com.squareup.kotlinpoet.KModifier
import com.squareup.kotlinpoet.TypeSpec
import io.github.vallevex.composeentity_ksp.daemons.celog
import io.github.vallevex.composeentity_ksp.entity.EntityTableNames
import io.github.vallevex.composeentity_ksp.entity.GenerationLevel

fun generateAppDatabase(resolver: Resolver,environment:SymbolProcessorEnvironment ) {
    // Must run before the annotation is built, because Generated.databaseVersion is read into its
    // version member.
    extractDatabaseVersion(resolver,environment)
    val databaseClassName = "AppDatabase"
    val packageName = "io.github.vallevex.composeentity_ksp.db"
    val logger = environment.logger

    // Entities with a blank table name are left out of the entities list. The getter loop below
    // filters by generation level instead, so the two selections are made independently.
    val entityImports = EntityTableNames.getEntities()
        .filter { it-> it.entityTableName.isNotBlank()  }
        .map { ClassName(it.entityPackageName,it.entityClassName) }


    val classBuilder = TypeSpec.classBuilder(databaseClassName)
        .addModifiers( KModifier.ABSTRACT)
        .superclass(ClassName("androidx.room", "RoomDatabase"))
        .addAnnotation(
            AnnotationSpec.builder(ClassName("androidx.room", "Database"))
                .addMember("entities = [%L]", CodeBlock.builder().apply {
                    // The separator is added only between items: for A and B the block reads
                    // "A::class, B::class", and an empty list gives entities = [].
                    entityImports.forEachIndexed { index, entity ->
                        add("%T::class", entity)
                        if (index < entityImports.size - 1) add(", ")
                    }
                }.build())
                .addMember("version = %L", Generated.databaseVersion)
                .build()
        )


    //добавляет абстрактные методы абстрактному классу

    EntityTableNames.getEntities().forEach {
        entity->
        if (entity.generationLevel>=GenerationLevel.DAO) {
            val daoClassName = entity.entityClassName + "Dao"
            // The getter name is derived from the DAO class name, and Room generates its body from
            // the return type.
            val daoVariableName = daoClassName.toLowerCaseFirstChar()
            val daoMethod = FunSpec.builder(daoVariableName)
                .addModifiers(KModifier.ABSTRACT)
                .returns(ClassName(entity.entityPackageName, daoClassName))
                .build()
            classBuilder.addFunction(daoMethod)
        }
    }

    val fileName = "$databaseClassName.kt"
    try {
        // Checked before createNewFile, so no empty or duplicate file is created when the name is
        // already recorded.
        if (fileName in Generated.generated) {
            celog(logger,"--- --- --- File $fileName already exists. Skipping generation.")
            return
        }
        // Dependencies(false) declares a non-aggregating output with no source files attached.
        environment.codeGenerator.createNewFile(
            dependencies = Dependencies(false),
            packageName = packageName,
            fileName = databaseClassName
        ).bufferedWriter().use { writer ->
            FileSpec.builder(packageName, databaseClassName)
                .apply {
                    // Each entity class is also imported explicitly in the generated file.
                    entityImports.forEach { addImport(
                        it.packageName, it.simpleName) }
                }
                .addType(classBuilder.build())
                .build()
                .writeTo(writer)
            // Recorded only after writeTo returns, so a failed write leaves the name unrecorded.
            Generated.generated.add(fileName)
            celog(logger,"---   ---   ---   File $fileName generated in $packageName")
        }
    } catch (e: Exception) {
        // Any exception from creating or writing the file is reported with its full stack trace
        // and not rethrown.
        logger.error("--- --- --- Error generating file $fileName: \n ${e.stackTraceToString()}")
    }

}
