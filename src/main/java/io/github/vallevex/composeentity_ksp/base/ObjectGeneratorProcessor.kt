/*
 * Turns classes marked with ObjectGeneratorCE into generated Kotlin sources during a KSP run. The
 * processor first reads the database version and base package, and makes sure entity metadata is
 * collected in EntityTableNames. It then writes the app database and, for each annotated class,
 * one combined file built by the generator for its type, and registers the class in the shared DB
 * module spec. Global properties gathered along the way are emitted at the end as the AppGlobalCE
 * object, and the collected entity data is logged.
 */
package io.github.vallevex.composeentity_ksp.base

import com.google.devtools.ksp.processing.Dependencies
import com.google.devtools.ksp.processing.KSPLogger
import com.google.devtools.ksp.processing.Resolver
import com.google.devtools.ksp.processing.SymbolProcessor
import com.google.devtools.ksp.processing.SymbolProcessorEnvironment
import com.google.devtools.ksp.symbol.KSAnnotated
import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.squareup.kotlinpoet.FileSpec
import com.squareup.kotlinpoet.PropertySpec
import com.squareup.kotlinpoet.TypeSpec
import io.github.vallevex.composeentity_ksp.daemons.celog
import io.github.vallevex.composeentity_ksp.daemons.addDependenciesInDbModule
import io.github.vallevex.composeentity_ksp.daemons.generateDbModuleHeader
import io.github.vallevex.composeentity_ksp.daemons.saveDependenciesInDbModule
import io.github.vallevex.composeentity_ksp.entity.EntityTableNames
import io.github.vallevex.composeentity_ksp.entity.GenerationLevel

/**
 * Symbol processor that runs the generation pipeline; process drives everything, and generateCode
 * handles one annotated class at a time.
 */
class ObjectGeneratorProcessor(private val environment: SymbolProcessorEnvironment) : SymbolProcessor {

    private val logger: KSPLogger = environment.logger
    /**
     * Properties for the AppGlobalCE object. generateCode adds one only for classes whose
     * generation level reaches VIEW_MODEL, and the list is never cleared, so it keeps growing
     * across process calls on this instance.
     */
    var appGlobalSpecs: MutableList<PropertySpec> = mutableListOf()

    /**
     * Runs in a fixed order: version and package info, entity collection, app database, DB module
     * header, per-class files, module save, then AppGlobalCE. Later steps read the shared
     * Generated and EntityTableNames state filled by earlier ones. It returns an empty list, so no
     * symbols are deferred to a later round.
     */
    override fun process(resolver: Resolver): List<KSAnnotated> {

        // тестовый набор исходников пропускаем
        if (isTestSourceSet(environment)){
            logger.celog("""!!! --- --- --- Skip test --- --- --- !!!""")
            return emptyList()
        }

        // Must run before anything else, because it sets Generated.databaseVersion and
        // Generated.basePackageName for the generation that follows.
        extractDatabaseVersion(resolver,environment)

        val qn =
            ObjectGeneratorCE::class.qualifiedName
        // 1) берем все элементы с аннотацией ObjectGeneratorCE
        // 2) приводим их к текущему класс-типу ksClassDeclaration
        val annotatedClasses = resolver
            .getSymbolsWithAnnotation(qn!!)
            .filterIsInstance<KSClassDeclaration>()


        logger.celog ("""--- --- --- ObjectGeneratorProcessor BEGIN with search $qn""")

        // collect Entities for generation fk-data, if this information not collected before
        if (EntityTableNames.getEntities().isEmpty()){
            // Free objects are collected together with entities only on this first fill, so a
            // later round that finds entities already present skips both.
            EntityTableNames.collectEntities(resolver,environment)
            EntityTableNames.collectFreeObjects(resolver,environment)
        }

        // Checked again after collection: if a round still finds no entities, nothing is generated
        // and the DB module is left untouched.
        if (EntityTableNames.getEntities().isEmpty()){
            logger.celog("NO ENTITIES FOUND FOR GENERATION. STOP GENERATION")
            return emptyList()
        }

        // generate AppDatabase
        generateAppDatabase(resolver, environment)

        // This spec builder is shared by every class in the loop below and is only built and saved
        // after the loop ends.
        val dbSpec = generateDbModuleHeader(resolver, environment)


        for (clazz in annotatedClasses) {
            // строим класс-файл и копируем его тип в переменную type для дальнейшего разделения на файлы
            val annotation = clazz.annotations.firstOrNull { it.shortName.asString() == "ObjectGeneratorCE" }
            // The annotation is matched by simple name only. The type argument's printed value is
            // cut after the last dot, so "pkg.GeneratorType.FOO" becomes "FOO", which must match a
            // GeneratorType constant exactly or valueOf throws IllegalArgumentException.
            if (annotation != null) {
                // достаем значение аргумента type ответом выступит типа данных ObjectGeneratorCE.Types
                val type = annotation.arguments
                    .firstOrNull { it.name?.asString() == "type" }
                    ?.value.toString().substringAfterLast(".")

                // приводим стринг type к типу даннвх Types - нужна проверка
                val trueType = GeneratorType.valueOf(type) // Преобразуем строку в enum

                // Получаем фабрику генерации для выбранного типа
                val generator = ObjectGeneratorFactory.getGenerator(trueType)
                // A class adds its dependencies to the DB module only when a generator exists for
                // its type; otherwise the error is reported and the loop goes on to the next
                // class.
                if (generator != null) {
                    // Генерация кода для каждого типа
                    generateCode(clazz, generator, type)
                    addDependenciesInDbModule(dbSpec,clazz,environment)
                } else {
                    logger.error("Generator for type $trueType not exist")
                }
            }
        }

        // Saved once, after every class has contributed, so the module lists all registered
        // dependencies together.
        saveDependenciesInDbModule(dbSpec.build(), environment)

        // Without global properties, no builder is created and the AppGlobalCE step below is
        // skipped entirely.
        val appGlobalTypeSpec = if (appGlobalSpecs.isNotEmpty()){
            TypeSpec.objectBuilder("AppGlobalCE")
                .apply {
                    appGlobalSpecs.forEach { prop -> addProperty(prop) }
                }
        }else{null}

        appGlobalTypeSpec?.let {
            val fileName = "AppGlobalCE"
            val pack = "io.github.vallevex.composeentity_ksp"
            try {
                // The lifecycle and GlobalContext imports are added by hand because the property
                // specs refer to those types.
                val finalFile = with(FileSpec.builder(pack, fileName)) {
                    addType(it.build())
                    addImport("androidx.lifecycle", "ViewModelProvider")
                    addImport("androidx.lifecycle", "ViewModelStoreOwner")
                    addImport("io.github.vallevex.composeentity.daemons", "GlobalContext")
                    build()
                }

                // (1) Если файл уже сгенерирован, пропускаем повторную генерацию.
                if (fileName in Generated.generated) {
                    // The name in Generated.generated keeps a later round from asking the code
                    // generator to create the same file a second time.
                    logger.celog("""--- --- --- File $fileName already exists. Skipping generation.""")
                } else {
                    // (2) Если файл не существует, то создаем его и добавляем имя в список сгенерированных.
                    environment.codeGenerator.createNewFile(
                        Dependencies(false),
                        pack,
                        fileName
                    ).bufferedWriter().use { writer ->
                        try {
                            // Dependencies(false) with no source files means this output is not
                            // tied to any input file. The name is recorded only after a successful
                            // write.
                            finalFile.writeTo(writer)
                            // После успешной записи добавляем имя в список.
                            Generated.generated.add(fileName)
                        } catch (e: Exception) {
                            logger.error("--- --- --- ERROR WRITE File $fileName \n${e.stackTraceToString()}")
                        }
                    }
                    // Logged even when the inner write failed, because that error is caught inside
                    // the use block.
                    logger.celog("""--- --- --- File $fileName generated successfully""")
                }
            } catch (e: Exception) {
                logger.error("--- --- --- Error generating file $fileName: \n ${e.stackTraceToString()}")


                // Lists every file the code generator has produced so far, to help find the name
                // clash behind a failed creation.
                environment.codeGenerator.generatedFile.map { it.name }.let {
                    logger.error("""--- --- --- Existing files: ${it.joinToString(", ")}""")
                }
            }
        }

        // Only logs the collected entity metadata. It changes no state.
        releaseEntityInformation(logger)

        return emptyList()
    }

    /**
     * Builds one combined file for an annotated class. Its name joins the class name and the type
     * string, so class Item with type FOO gives ItemFOO.kt in the class's own package.
     */
    private fun generateCode(clazz: KSClassDeclaration, generator : InterfaceObjectGeneratorCe,strType : String) {
        val entityName = clazz.simpleName.asString()
        val packageName = clazz.packageName.asString()

        val fileName = "$entityName$strType.kt"

        logger.celog("""--- --- --- ObjectGeneratorProcessor BEGIN with strType=$strType""")

        // Получаем параметр generationLevel из аннотации

        val annotation = clazz.annotations.firstOrNull { it.shortName.asString() == "ObjectGeneratorCE" }
        // The level falls back to GenerationLevel.UI when the argument is missing or is not an
        // Int. Each part below is produced only when the level reaches that part's threshold. The
        // extension class is always produced.
        val generationLevel = annotation?.arguments
            ?.firstOrNull { it.name?.asString() == "generationLevel" }
            ?.value as? Int ?: GenerationLevel.UI

        // Генерация компонентов с проверкой generationLevel
        val extClassSpec = generator.generateExtClass(clazz, environment)
        val daoSpec = if (generationLevel >= GenerationLevel.DAO) generator.generateDao(clazz) else null
        val repositorySpec = if (generationLevel >= GenerationLevel.REPOSITORY) generator.generateRepository(clazz) else null
        val viewModelSpec = if (generationLevel >= GenerationLevel.VIEW_MODEL) generator.generateViewModel(clazz) else null
        // The view model and its factory share the VIEW_MODEL threshold, so one is never generated
        // without the other.
        val viewModelFactorySpec = if (generationLevel >= GenerationLevel.VIEW_MODEL) generator.generateViewModelFactory(clazz,environment) else null
        val uiSpec = if (generationLevel >= GenerationLevel.UI) generator.generateUI(clazz,environment) else null

        // Объединение всех компонентов в один файл
        val finalFile = generateCombinedFile(clazz,
            *listOfNotNull(extClassSpec, daoSpec, repositorySpec, viewModelSpec, viewModelFactorySpec, uiSpec).toTypedArray() )

        // Запись объединённого файла
        val filePath = "${packageName.replace('.', '/')}/$fileName"
        // filePath is only logged, since createNewFile takes the package and base name separately.
        logger.celog("""File path: $filePath""")

        try {
            logger.celog("""Start creating file $fileName in package $packageName""")
            // The suffix is removed because createNewFile appends the "kt" extension itself.
            // Passing the class's containing file ties this output to that source for incremental
            // processing.
            val stream = environment.codeGenerator.createNewFile(
                Dependencies(false, clazz.containingFile!!),
                packageName,
                fileName.removeSuffix(".kt")
            )
            logger.celog("""File $fileName created successfully""")

            stream.bufferedWriter().use {
                finalFile.writeTo(it)
                logger.celog("""File written successfully""")
            }
        } catch (e: Exception) {
            // Failures are logged but not rethrown, so the loop continues and the global property
            // below is still added.
            logger.error("""ERROR: ${e.message}""")
        }

        logger.celog("""--- --- --- $entityName : ${entityName}DAO, ${entityName}Repository, ${entityName}ViewModel have generated""")

        // This uses the same VIEW_MODEL threshold as the view model, so AppGlobalCE only holds
        // entries for classes that got a view model.
        if (generationLevel >= GenerationLevel.VIEW_MODEL){
            this.appGlobalSpecs.add(generator.generateGlobalObject(clazz, environment))
        }
    }


}


/**
 * Reads the version from classes marked with DatabaseVersion. If several such classes exist, the
 * last one visited sets both the version and the base package.
 */
fun extractDatabaseVersion(resolver: Resolver, environment: SymbolProcessorEnvironment) {
    val logger = environment.logger
    logger.celog("000 --- --- --- Start Extract Database Version")
    resolver.getSymbolsWithAnnotation(DatabaseVersion::class.qualifiedName!!)
        .forEach { symbol ->
            if (symbol is KSClassDeclaration) {
                // Витягуємо значення версії з анотації @DatabaseVersion
                val versionAnnotation = symbol.annotations.find { it.shortName.asString() == "DatabaseVersion" }

                // Якщо анотація знайдена, отримуємо значення аргументу
                versionAnnotation?.arguments?.firstOrNull()?.let { argument ->
                    // Приводимо значення до Int, якщо це можливо
                    val version = argument.value as? Int
                    // Only the first argument is read, and a value that is not an Int leaves the
                    // previous version in place.
                    if (version != null) {
                        Generated.databaseVersion = version
                        logger.celog("000 --- --- --- Database version set to $version")
                    }
                }
                // Set whether or not a version was found, so any class carrying DatabaseVersion
                // sets the base package.
                Generated.basePackageName = symbol.packageName.asString()
                logger.celog("000 --- --- --- Generated.basePackageName = ${Generated.basePackageName}")

            }
        }
}

/**
 * Treats a run as a test run when the "kapt.kotlin.generated" option contains "test". A missing
 * option gives false. All options are also logged.
 */
fun isTestSourceSet(environment: SymbolProcessorEnvironment): Boolean {
    val logger = environment.logger
    logger.celog("***   ---   ---   OPTIONS = ${environment.options["kapt.kotlin.generated"]}")
    logEnvironmentOptions(environment)
    return environment.options["kapt.kotlin.generated"]?.contains("test") ?: false
}

fun logEnvironmentOptions(environment: SymbolProcessorEnvironment) {
    val logger = environment.logger
    logger.celog("Logging all available environment options:")
    for ((key, value) in environment.options) {
        logger.celog("$key = $value")
    }
}
/**
 * Writes a per-entity report of the table, register and field metadata held in EntityTableNames.
 * It only reads that data.
 */
fun releaseEntityInformation(logger: KSPLogger) {

    for (entity in EntityTableNames.getEntities()) {
        logger.celog("***  IN ENTITY                                 ${entity.entityClassName}                                        ***")
        logger.celog("*** Class: ${entity.entityClassName}, Package: ${entity.entityPackageName}, Table: ${entity.entityTableName}, emptyEntity: ${entity.emptyEntity}, automation: ${entity.automation}, ver: ${entity.migrationVersion}\n, generatorType: ${entity.generatorType}, hasDetails: ${entity.hasDetails}, detailsEntityClass= ${entity.detailsEntityClass},infoRegs:${entity.infoRegisters.size},income:${entity.accumulationRegistersIncome.size}, expence:${entity.accumulationRegistersExpense.size}\ndocumentType=${entity.documentType}")
        if (!entity.infoRegisters.isEmpty()) {
            logger.celog("Info Regs:")
            for (register in entity.infoRegisters) {
                logger.celog("${register.entityName}, ${register.entityPackage}")
            }
        }
        if (!entity.accumulationRegistersIncome.isEmpty()) {
            logger.celog("Accum Regs Income:")
            for (register in entity.accumulationRegistersIncome) {
                logger.celog("${register.entityName}, ${register.entityPackage}")
            }
        }
        if (!entity.accumulationRegistersExpense.isEmpty()) {
            logger.celog("Accum Regs Expence:")
            for (register in entity.accumulationRegistersExpense) {
                logger.celog("${register.entityName}, ${register.entityPackage}")
            }
        }

        if (!entity.fields.isEmpty()) {
            logger.celog("Form Fields:")
            // Fields are numbered from 1 in the order stored in entity.fields.
            var npp = 1
            for (field in entity.fields) {
                logger.celog("         ${npp++}. [${field.name}] ${field.label}: type:${field.type}, ${field.entityColumn},render=${field.render},related=${field.related}, relatedEntityClass=${field.relatedEntityClass.qualifiedName}")
            }
        }else{
            logger.celog("\t\t\tForm Fields List IS EMPTY:")
        }
        if (!entity.relatedFields.isEmpty()) {
            logger.celog("Related Form Fields:")
            for (field in entity.relatedFields) {
                logger.celog("fieldName= ${field.fieldName}, qualifiedName= ${field.qualifiedName},packageName= ${field.packageName},simpleName= ${field.simpleName}")
            }
        }else{
            logger.celog("\t\t\tForm Fields List IS EMPTY:")
        }
        logger.celog("^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^")
    }
}
