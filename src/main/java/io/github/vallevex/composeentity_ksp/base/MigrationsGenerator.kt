/*
 * Generates Room migration code during KSP processing. generateMigration gathers objects annotated
 * with DatabaseMigration and records their versions in the shared existingVersions set. It then
 * has generateAutomaticMigrations write one Migration object per remaining entity version through
 * saveAutoMigrationFile. Finally it emits a getMigrations function that lists manual and automatic
 * migrations together, sorted by version. collectFieldsSQL and mapKotlinTypeToSQL turn an entity
 * class's properties into the column and foreign-key SQL used inside those objects.
 */
package io.github.vallevex.composeentity_ksp.base

import com.google.devtools.ksp.processing.Dependencies
import com.google.devtools.ksp.processing.Resolver
import com.google.devtools.ksp.processing.SymbolProcessorEnvironment
import com.google.devtools.ksp.symbol.ClassKind
import com.google.devtools.ksp.symbol.KSAnnotation
import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.google.devtools.ksp.symbol.KSPropertyDeclaration
import com.google.devtools.ksp.symbol.KSType
import com.squareup.kotlinpoet.ClassName
import com.squareup.kotlinpoet.FileSpec
import com.squareup.kotlinpoet.FunSpec
import com.squareup.kotlinpoet.KModifier
import com.squareup.kotlinpoet.ParameterizedTypeName.Companion.parameterizedBy
import com.squareup.kotlinpoet.TypeSpec
import io.github.vallevex.composeentity_ksp.daemons.celog
import io.github.vallevex.composeentity_ksp.entity.EntityDescriber
import io.github.vallevex.composeentity_ksp.entity.EntityTableNames

/**
 * Top-level state kept across calls. Because the declared type is the read-only Set, each +=
 * builds a new set and reassigns it, and versions from earlier calls stay in it.
 */
var existingVersions: Set<Int> = mutableSetOf()

fun generateMigrationFunction(
    manualMigrations: List<MigrationData>,
    autoMigrations: List<MigrationData>
): FunSpec {
    // sortedBy is stable, so for a shared version a manual migration stays ahead of an automatic
    // one. Each entry is a fully qualified object reference, for example manual 3 and auto 2 give
    // "pkg.M2_X_1_2" followed by "pkg.Manual3".
    val migrationListCode = (manualMigrations + autoMigrations)
        .sortedBy { it.version }
        .joinToString(",\n") { "${it.packageName}.${it.name}" }

    return FunSpec.builder("getMigrations")
        .returns(
            ClassName("kotlin.collections", "List").parameterizedBy(
                ClassName("androidx.room.migration", "Migration")
            )
        )
        .addStatement("return listOf(\n$migrationListCode\n)")
        .build()
}

/**
 * Returns the getMigrations function. As side effects it writes automatic migration files and adds
 * manual versions to existingVersions.
 */
fun generateMigration(resolver: Resolver, environment: SymbolProcessorEnvironment): FunSpec {
    val logger = environment.logger
    logger.celog("--- MIGRATION : BEGIN")

    val manualMigrations = mutableListOf<MigrationData>()
    val symbols = resolver.getSymbolsWithAnnotation(DatabaseMigration::class.qualifiedName!!)

    // Only object declarations count, because each entry in getMigrations refers to a single
    // instance. Annotated classes or interfaces are skipped.
    symbols
        .filterIsInstance<KSClassDeclaration>()
        .filter { it.classKind == ClassKind.OBJECT }
        .forEach { symbol ->
            val annotation = symbol.annotations.firstOrNull { it.shortName.asString() == "DatabaseMigration" }
            // The version comes from the argument named version. A missing or non-Int value gives
            // null, and that symbol is ignored.
            val version = annotation?.arguments
                ?.firstOrNull { it.name?.asString() == "version" }
                ?.value as? Int

            if (version != null) {
                val migrationData = MigrationData(
                    version = version,
                    name = symbol.simpleName.asString(),
                    packageName = symbol.packageName.asString()
                )
                manualMigrations.add(migrationData)
                // Recording the version here makes generateAutomaticMigrations skip it, so a
                // manual migration replaces the automatic one for that version.
                existingVersions += version
                logger.celog("--- MIGRATION : ${migrationData.name} -> version ${migrationData.version}")
            }
        }

    val autoMigrations = generateAutomaticMigrations(
        EntityTableNames.getEntities(),
        existingVersions,
        environment
    )

    val migrationFunction = generateMigrationFunction(
        manualMigrations,
        autoMigrations
    )

    logger.celog("--- MIGRATION : END")
    return migrationFunction
}

fun generateAutomaticMigrations(
    entities: List<EntityDescriber>,
    existingVersions: Set<Int>,
    environment: SymbolProcessorEnvironment
): List<MigrationData> {
    val migrationList = mutableListOf<MigrationData>()
    val logger = environment.logger
    logger.celog("--- AUTO MIGRATION : BEGIN")

    // Keeps entities that opt into automation with a positive version that no manual migration
    // covers. Grouping makes all entities of one version share a single migration object.
    val entitiesByVersion = entities
        .filter { it.automation && it.migrationVersion > 0 && it.migrationVersion !in existingVersions }
        .groupBy { it.migrationVersion }

    entitiesByVersion.forEach { (version, entityList) ->
        var migrationName = "_${version - 1}_$version"

        val createTableSQLs = entityList.map { entityData ->
            // The migration ends up named after the last entity of this version
            migrationName = "M${version}_${entityData.entityClassName}_${version - 1}_$version"
            val tableName = entityData.entityTableName
            // IF NOT EXISTS lets the statement run without failing when the table is already
            // there. Each entity adds one execSQL line.
            val fieldsSQL = collectFieldsSQL(entityData.classDeclaration)
            """
            database.execSQL("CREATE TABLE IF NOT EXISTS $tableName ($fieldsSQL)")
            """.trimIndent()
        }

        val autoMigrationClass = TypeSpec.objectBuilder(migrationName)
            .superclass(ClassName("androidx.room.migration", "Migration"))
            .addSuperclassConstructorParameter("${version - 1}, $version")
            .addFunction(
                FunSpec.builder("migrate")
                    .addModifiers(KModifier.OVERRIDE)
                    .addParameter("database", ClassName("androidx.sqlite.db", "SupportSQLiteDatabase"))
                    .addCode(createTableSQLs.joinToString("\n"))
                    .build()
            )
            .build()

        saveAutoMigrationFile(
            migrationName = migrationName,
            spec = autoMigrationClass,
            environment = environment
        )

        logger.celog("--- AUTO MIGRATION : CREATE $migrationName")

        // The package matches the one saveAutoMigrationFile writes to, so the reference in
        // getMigrations resolves.
        migrationList.add(
            MigrationData(
                version = version,
                name = migrationName,
                packageName = "${Generated.basePackageName}.migrations"
            )
        )
    }

    logger.celog("--- AUTO MIGRATION : END")
    return migrationList
}

fun collectFieldsSQL(symbol: KSClassDeclaration): String {
    val fieldEntries = mutableListOf<String>()
    val fkEntries = mutableListOf<String>()

    // getAllProperties also returns inherited properties, so they become columns too.
    val fields = symbol.getAllProperties()

    fields.forEach { field ->
        val isIgnored = field.annotations.any { it.shortName.asString() == "Ignore" }
        // Ignore is matched by short name only, so any annotation with that simple name excludes
        // the property.
        if (isIgnored) return@forEach

        val fieldName = field.simpleName.asString()
        // A property named id becomes an autoincrement primary key, whatever its Kotlin type.
        val fieldType = if (fieldName == "id") {
            "INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT"
        } else {
            mapKotlinTypeToSQL(field)
        }

        fieldEntries += "$fieldName $fieldType"

        // Foreign keys are read only when the class has a property named parentId. They come from
        // the foreignKeys argument of the class's Entity annotation.
        if (fieldName == "parentId") {
            val entityAnn = symbol.annotations.find { it.shortName.asString() == "Entity" }
            val foreignKeysArg = entityAnn?.arguments?.find { it.name?.asString() == "foreignKeys" }
            if (foreignKeysArg != null) {
                val foreignKeys = foreignKeysArg.value as? List<KSAnnotation> ?: emptyList()

                foreignKeys.forEach { fk ->
                    if (fk.shortName.asString() == "ForeignKey") {
                        val entityType = fk.arguments.find { it.name?.asString() == "entity" }?.value as? KSType
                        if (entityType != null) {
                            // The referenced table is the parent class's simple name, and it
                            // always points at that table's id column.
                            val parentTableName = entityType.declaration.simpleName.asString()
                            val onDelete = fk.arguments.find { it.name?.asString() == "onDelete" }?.value?.toString()
                            // Other onDelete values produce no ON DELETE clause. Room's
                            // ForeignKey.CASCADE is the Int constant 5.
                            val onDeleteCascade = onDelete == "5"
                            val fkSQL = "FOREIGN KEY ($fieldName) REFERENCES $parentTableName (id)" + if (onDeleteCascade) " ON DELETE CASCADE" else ""
                            fkEntries += fkSQL
                        }
                    }
                }
            }
        }
    }

    // Constraints follow all columns, as SQLite requires. Example: "id INTEGER NOT NULL PRIMARY
    // KEY AUTOINCREMENT, parentId INTEGER NOT NULL, FOREIGN KEY (parentId) REFERENCES Parent (id)
    // ON DELETE CASCADE".
    return (fieldEntries + fkEntries).joinToString(", ")
}

fun mapKotlinTypeToSQL(property: KSPropertyDeclaration): String {
    val resolvedType = property.type.resolve()
    // A nullable property gives a column without NOT NULL. Unlisted types fall back to TEXT.
    val notNull = if (resolvedType.isMarkedNullable) "" else " NOT NULL"
    // Matching uses the qualified name of the resolved declaration. A non-null Boolean named
    // active gives "INTEGER NOT NULL CHECK (active IN (0,1))", and a nullable Long gives plain
    // "INTEGER".
    return when (resolvedType.declaration.qualifiedName?.asString()) {
        "kotlin.Int", "kotlin.Long" -> "INTEGER$notNull"
        "kotlin.Float", "kotlin.Double" -> "REAL$notNull"
        "kotlin.String" -> "TEXT$notNull"
        "kotlin.Boolean" -> "INTEGER$notNull CHECK (${property.simpleName.asString()} IN (0,1))"
        else -> "TEXT$notNull"
    }
}

fun saveAutoMigrationFile(
    migrationName: String,
    spec: TypeSpec,
    environment: SymbolProcessorEnvironment
) {
    val fileName = migrationName
    // The package and file name match the MigrationData entry added in
    // generateAutomaticMigrations.
    val packageName = "${Generated.basePackageName}.migrations"
    val logger = environment.logger

    try {
        val fileSpecBuilder = FileSpec.builder(packageName, fileName)
        fileSpecBuilder.addType(spec)
        val fileSpec = fileSpecBuilder.build()

        // Generated.generated holds the names already written, so a repeated migration name does
        // not ask the code generator for the same file twice.
        if (Generated.generated.contains(fileName)) {
            logger.celog("--- --- --- File $fileName already exists. Skipping generation.")
        } else {
            environment.codeGenerator.createNewFile(
                Dependencies(false),
                packageName,
                fileName
            ).bufferedWriter(Charsets.UTF_8).use { writer ->
                try {
                    fileSpec.writeTo(writer)
                    // The name is recorded only after writeTo returns, so a failed write leaves it
                    // unrecorded.
                    Generated.generated.add(fileName)
                    logger.celog("---   ---   ---   File $fileName generated in $packageName")
                } catch (e: Exception) {
                    logger.error("--- --- --- ERROR WRITE File $fileName \n${e.stackTraceToString()}")
                }
            }
            logger.celog("--- --- --- File $fileName generated successfully")
        }
    } catch (e: Exception) {
        logger.error("--- --- --- Error generating file $fileName: \n ${e.stackTraceToString()}")
        // On failure, logs the names of all files this code generator has produced so far, to help
        // locate clashes.
        val existingFiles = environment.codeGenerator.generatedFile.map { it.name }
        logger.error("--- --- --- Existing files: ${existingFiles.joinToString(", ")}")
    }
}
