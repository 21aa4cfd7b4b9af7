/*
 * Generates, with KotlinPoet, a Kotlin object named DependenciesProvider that holds the app's Room
 * database and the DAOs and repositories for annotated entities. generateDbModuleHeader must run
 * first: it returns a builder that already has the private lazy database and the migrations
 * function. addDependenciesInDbModule is then called once per entity class to add properties to
 * that same builder. saveDependenciesInDbModule takes the built TypeSpec and writes it out once,
 * using the shared Generated.generated set to skip a name already written.
 */
package io.github.vallevex.composeentity_ksp.daemons

import com.google.devtools.ksp.processing.Dependencies
import com.google.devtools.ksp.processing.Resolver
import com.google.devtools.ksp.processing.SymbolProcessorEnvironment
import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.squareup.kotlinpoet.ClassName
import com.squareup.kotlinpoet.CodeBlock
import com.squareup.kotlinpoet.FileSpec
import com.squareup.kotlinpoet.FunSpec
import com.squareup.kotlinpoet.KModifier
import com.squareup.kotlinpoet.PropertySpec
import com.squareup.kotlinpoet.TypeSpec
import io.github.vallevex.composeentity_ksp.base.Generated
import io.github.vallevex.composeentity_ksp.base.generateMigration
import io.github.vallevex.composeentity_ksp.base.toLowerCaseFirstChar
import io.github.vallevex.composeentity_ksp.entity.GenerationLevel
import java.io.BufferedWriter
import java.io.OutputStreamWriter

var migrationsDBList: FunSpec? = null

fun generateDbModuleHeader(
    resolver: Resolver,
    environment: SymbolProcessorEnvironment
): TypeSpec.Builder {
    // The FunSpec from generateMigration is added to the object further down; the generated
    // database initializer calls getMigrations(), which must resolve inside the generated file.
    val migrationsDBList = generateMigration(resolver, environment)

    return TypeSpec.objectBuilder("DependenciesProvider").apply {
        // The statement body is literal Kotlin text: %T becomes the AppDatabase class, %S becomes
        // the quoted database name, and ${'$'} keeps a string template in the generated code
        // instead of interpolating it here. Migrations are added only when the list is not empty.
        addProperty(
            PropertySpec.builder(
                name = "database",
                type = ClassName("io.github.vallevex.composeentity_ksp.db", "AppDatabase")
            )
                .addModifiers(KModifier.PRIVATE)
                .delegate(
                    CodeBlock.builder()
                        .beginControlFlow("lazy")
                        .addStatement(
                            """
                            Room.databaseBuilder(
                                GlobalContext.context,
                                %T::class.java,
                                %S
                            )
                            .apply {
                                val migrations = getMigrations()
                                if (migrations.isNotEmpty()) {
                                    addMigrations(*migrations.toTypedArray())
                                }
                                addCallback(object : RoomDatabase.Callback() {
                                    override fun onCreate(db: SupportSQLiteDatabase) {
                                        super.onCreate(db)
                                        Log.d("DATABASE_DEPENDENCIES", "Database has been created")
                                    }
                                    
                                    override fun onOpen(db: SupportSQLiteDatabase) {
                                        super.onOpen(db)
                                        Log.d("DATABASE_DEPENDENCIES", "Database has been opened")
                                        val currentVersion = db.version
                                        Log.d("DATABASE_DEPENDENCIES", "Database version = ${'$'}currentVersion")
                                    }
                                })
                            }
                            .build()
                            """.trimIndent(),
                            ClassName("io.github.vallevex.composeentity_ksp.db", "AppDatabase"),
                            "app_database"
                        )
                        .endControlFlow()
                        .build()
                )
                .build()
        )
        // Adds the migrations function produced by generateMigration to the generated object.
        addFunction(
            migrationsDBList
        )
    }
}

fun addDependenciesInDbModule(
    dbModule: TypeSpec.Builder,
    clazz: KSClassDeclaration,
    environment: SymbolProcessorEnvironment,
) {
    val entityName = clazz.simpleName.asString()
    val entityPackage = clazz.packageName.asString()
    // Looks up the annotation by short name only, so any annotation named ObjectGeneratorCE
    // matches whatever its package.
    val annotation = clazz.annotations.firstOrNull { it.shortName.asString() == "ObjectGeneratorCE" }
    // Falls back to GenerationLevel.UI when the annotation, its generationLevel argument, or an
    // Int value is absent. The levels are then compared with >=, so each threshold adds its
    // property for every higher level too.
    val generationLevel = annotation?.arguments?.firstOrNull { it.name?.asString() == "generationLevel" }?.value as? Int ?: GenerationLevel.UI
    if (generationLevel >= GenerationLevel.DAO) {
        // The property name is the entity name passed through toLowerCaseFirstChar plus "Dao". The
        // lazy body calls the database method of the same name, so AppDatabase must declare it.
        val daoVarName = "${entityName.toLowerCaseFirstChar()}Dao"
        dbModule.addProperty(
            PropertySpec.builder(name = daoVarName, type = ClassName(entityPackage, "${entityName}Dao")).apply {
                addModifiers(KModifier.PUBLIC)
                delegate(
                    CodeBlock.builder()
                        .beginControlFlow("lazy")
                        .addStatement("database.${entityName.toLowerCaseFirstChar()}Dao()")
                        .endControlFlow()
                        .build()
                )
            }.build()
        )
    }
    if (generationLevel >= GenerationLevel.REPOSITORY) {
        val repositoryName = "${entityName.toLowerCaseFirstChar()}Repository"
        dbModule.addProperty(
            PropertySpec.builder(name = repositoryName, type = ClassName(entityPackage, "${entityName}Repository")).apply {
                addModifiers(KModifier.PUBLIC)
                // %L inserts the DAO property name unquoted, giving code such as
                // XRepository(xDao). That name exists only if the DAO block above also ran.
                // Because this is a plain initializer, creating the object reads the lazy DAO,
                // which in turn builds the lazy database.
                initializer("${entityName}Repository(%L)", "${entityName.toLowerCaseFirstChar()}Dao")
            }.build()
        )
    }
}

fun saveDependenciesInDbModule(
    spec: TypeSpec,
    environment: SymbolProcessorEnvironment
) {
    val fileName = "DependenciesInDbModule"
    // This package matches the AppDatabase ClassName used in the header, so the generated object
    // and AppDatabase share one package.
    val packageName = "io.github.vallevex.composeentity_ksp.db"
    val logger = environment.logger

    try {
        val file = FileSpec.builder(packageName = packageName, fileName = fileName).apply {
            addType(spec)
            // These imports are added by hand because the database statement names these types as
            // plain text rather than through %T.
            addImport("androidx.room", "Room")
            addImport("io.github.vallevex.composeentity.daemons", "GlobalContext")
            addImport("androidx.room", "RoomDatabase")
            addImport("androidx.sqlite.db", "SupportSQLiteDatabase")
            addImport("android.util", "Log")
        }.build()

        // createNewFile in KSP fails when a file is created twice. This set check makes later
        // calls with the same name only log.
        if (Generated.generated.contains(fileName)) {
            celog(logger, "--- --- --- File $fileName already exists. Skipping generation.")
        } else {
            // Dependencies(false) marks the file as non-aggregating and ties it to no source
            // files.
            val dependencies = Dependencies(false)
            val outputStream = environment.codeGenerator.createNewFile(dependencies, packageName, fileName)
            // use closes the writer and the underlying stream even when the write throws.
            BufferedWriter(OutputStreamWriter(outputStream, Charsets.UTF_8), DEFAULT_BUFFER_SIZE).use { writer ->
                try {
                    file.writeTo(writer)
                    // The name is recorded only after writeTo succeeds, so a failed write leaves
                    // it out of the set.
                    Generated.generated.add(fileName)
                    celog(logger, "---   ---   ---   File $fileName generated in $packageName")
                } catch (e: Exception) {
                    logger.error("--- --- --- ERROR WRITE File $fileName \n${e.stackTraceToString()}")
                }
            }
            celog(logger, "--- --- --- File $fileName generated successfully")
        }
    } catch (e: Exception) {
        logger.error("--- --- --- Error generating file $fileName: \n ${e.stackTraceToString()}")
        // When generation fails, the names of files this code generator already produced are
        // logged to help trace the error.
        val existingFiles = environment.codeGenerator.generatedFile.map { it.name }
        logger.error("--- --- --- Existing files: ${existingFiles.joinToString(", ")}")
    }
}
