package io.github.vallevex.composeentity_ksp.entity

import com.google.devtools.ksp.processing.Resolver
import com.google.devtools.ksp.processing.SymbolProcessorEnvironment
import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.google.devtools.ksp.symbol.KSType
import io.github.vallevex.composeentity_ksp.base.GeneratorType
import io.github.vallevex.composeentity_ksp.base.ObjectGeneratorCE
import io.github.vallevex.composeentity_ksp.daemons.celog
import io.github.vallevex.composeentity_ksp.daemons.DocumentAnnotationData
import io.github.vallevex.composeentity_ksp.daemons.readRegistersFromAnnotation
import io.github.vallevex.composeentity_ksp.daemons.setLabelsToRegisterMoves

/**
 * Represents a registry for managing and querying entity metadata.
 *
 * `EntityTableNames` is responsible for collecting entity metadata from symbols
 * and organizing them into a queryable structure. It provides utility methods
 * to retrieve entities based on their class name, package name, or table name.
 *
 * This class leverages Room entities, their annotations, and associated metadata
 * such as details about automation, migrations, and details entities if `hasDetails`
 * is set to `true`.
 */
object EntityTableNames {
    /**
     * Shared across every call on this object and never cleared, so calling collectEntities or
     * collectFreeObjects again appends duplicates; the lookups below then return the first match.
     */
    private val entities: MutableList<EntityDescriber> = mutableListOf()
    fun getEntities(): List<EntityDescriber> = entities

    fun collectEntities(resolver: Resolver, environment: SymbolProcessorEnvironment) {
        val logger = environment.logger
        val symbols = resolver.getSymbolsWithAnnotation("androidx.room.Entity")

        symbols.forEach { symbol ->
            if (symbol is KSClassDeclaration) {
                // Extract table name from Entity annotation
                val tableName = getTableNameFromEntityAnnotation(symbol)
                val packageName = symbol.packageName.asString()
                val entityClassName = symbol.simpleName.asString()

                // Extract ObjectGeneratorCE annotation parameters
                val objectGeneratorCEAnnotation = symbol.annotations.find { it.shortName.asString() == "ObjectGeneratorCE" }
                // Annotation arguments are read by name and cast loosely, so a missing argument or
                // one of an unexpected type falls back to the default instead of failing.
                val hasDetails = objectGeneratorCEAnnotation?.arguments
                    ?.find { it.name?.asString() == "hasDetails" }
                    ?.value as? Boolean ?: false
                celog(logger,"1). *-*-* Collect " + objectGeneratorCEAnnotation?.shortName)
                // Without a label argument the simple class name is used as the display name.
                val entityLabel = objectGeneratorCEAnnotation?.arguments
                    ?.find { it.name?.asString() == "label" }
                    ?.value as? String ?: entityClassName

                // Получаем KSType детального класса
                val detailsEntityKClass = objectGeneratorCEAnnotation?.arguments
                    ?.find { it.name?.asString() == "detailsEntityClass" }
                    ?.value as? KSType

                // Получаем имя пакета детального класса, если он указан
                val detailsEntityPackageName = detailsEntityKClass?.declaration?.packageName?.asString()
                celog(logger,"2). *-*-* detailsEntityKClass: ${detailsEntityKClass}, detailsEntityPackageName=${detailsEntityPackageName}")

                // Получаем тип генератора
                val type = (objectGeneratorCEAnnotation?.arguments?.find { it.name?.asString() == "type" }?.value as? KSType)?.let {
                    // valueOf throws IllegalArgumentException if the enum entry name in the
                    // annotation has no matching GeneratorType constant, which aborts collection
                    // for the whole round.
                    GeneratorType.valueOf(it.declaration.simpleName.asString())
                } ?: GeneratorType.Default

                // GenerationLevel.UI is used when generationLevel is absent, as in collectFreeObjects.
                val generationLevel = objectGeneratorCEAnnotation?.arguments
                    ?.find { it.name?.asString() == "generationLevel" }
                    ?.value as? Int ?: GenerationLevel.UI

                // Check MigrationEntityCE annotation for automation
                val migrationAnnotation = symbol.annotations.find { it.shortName.asString() == "MigrationEntityCE" }
                // Automation is on whenever @MigrationEntityCE is present, even if
                // migrationVersion is absent and falls back to 0.
                val automation = migrationAnnotation != null
                val migrationVersion = migrationAnnotation?.arguments
                    ?.find { it.name?.asString() == "migrationVersion" }
                    ?.value as? Int ?: 0

                // Получаем строку инициализации для пустого объекта
                val emptyInitializer = generateEmptyEntityInitializer(symbol, environment)

                // Get document annotation details
                val documentAnnotation = symbol.annotations
                    .find { it.shortName.asString() == "DocumentDescriberCE" }

                // Without @DocumentDescriberCE the entity gets empty register lists, documentType
                // -1 and no movements; the same defaults are used for Free objects.
                val documentDetails = documentAnnotation?.let { readRegistersFromAnnotation(it) }
                    ?: DocumentAnnotationData(
                        infoRegisters = emptyList(),
                        accumulationRegistersIncome = emptyList(),
                        accumulationRegistersExpense = emptyList(),
                        documentType = -1, // Default document type
                        hasMovements = false // Default for hasMovements
                    )

                // Добавляем данные в реестр, включая hasDetails, detailsEntityClass, detailsEntityPackage и type
                celog(logger,"In ENTITY TABLE : ${entityClassName} tableName= ${tableName}")
                // getTableNameFromEntityAnnotation never returns null, so this check always
                // passes; an @Entity without tableName is still registered, with an empty table
                // name.
                if (tableName != null) {
                    entities.add(EntityDescriber(
                        entityClassName,
                        packageName,
                        tableName,
                        automation,
                        emptyInitializer,
                        hasDetails,
                        detailsEntityKClass?.toString() ?: "", // Имя детального класс
                        detailsEntityPackageName ?: "", // Имя пакета детального класса
                        type,
                        migrationVersion = migrationVersion,
                        classDeclaration = symbol,
                        infoRegisters = documentDetails.infoRegisters,
                        accumulationRegistersIncome = documentDetails.accumulationRegistersIncome,
                        accumulationRegistersExpense = documentDetails.accumulationRegistersExpense,
                        documentType = documentDetails.documentType,
                        label = entityLabel,
                        hasMovements = documentDetails.hasMovements,
                        generationLevel = generationLevel,
                        )
                    )

                    logger.info("Generated entity: $entityClassName, automation: $automation, migrationVersion: $migrationVersion")
                }
            }
        }
        // Runs once after every entity has been added, so it sees the full list and not a partial
        // one.
        setLabelsToRegisterMoves()
    }

    fun collectFreeObjects(resolver: Resolver, environment: SymbolProcessorEnvironment) {
        val logger = environment.logger
        // The qualified name comes from the annotation class itself, so a rename or move of
        // ObjectGeneratorCE cannot leave this lookup stale, unlike the short-name matches used
        // elsewhere.
        val objectGeneratorCEQualifiedName = ObjectGeneratorCE::class.qualifiedName!!
        val symbols = resolver.getSymbolsWithAnnotation(objectGeneratorCEQualifiedName)
        // Фильтруем только классы с аннотацией @ObjectGeneratorCE и типом Free

        symbols.forEach { symbol ->
            if (symbol is KSClassDeclaration) {
                val objectGeneratorCEAnnotation = symbol.annotations.find { it.shortName.asString() == "ObjectGeneratorCE" }
                val type = (objectGeneratorCEAnnotation?.arguments?.find { it.name?.asString() == "type" }?.value as? KSType)?.let {
                    // Same rule as in collectEntities: an unknown enum name throws instead of
                    // falling back to Default.
                    GeneratorType.valueOf(it.declaration.simpleName.asString())
                }?: GeneratorType.Default

                // Only Free classes are registered here; any other generator type on a class
                // without @Entity is skipped, and entity classes are handled by collectEntities.
                if (type == GeneratorType.Free) {
                    val packageName = symbol.packageName.asString()
                    val className = symbol.simpleName.asString()
                    val entityLabel = objectGeneratorCEAnnotation?.arguments
                        ?.find { it.name?.asString() == "label" }
                        ?.value as? String ?: className
                    val hasDetails = objectGeneratorCEAnnotation?.arguments
                        ?.find { it.name?.asString() == "hasDetails" }
                        ?.value as? Boolean ?: false
                    val generationLevel = objectGeneratorCEAnnotation?.arguments
                        ?.find { it.name?.asString() == "generationLevel" }
                        ?.value as? Int ?: GenerationLevel.UI
                    // Создаем экземпляр EntityDescriber
                   entities.add(
                    EntityDescriber(
                            className,
                            packageName,
                            "", // table name для Free объектов не используется
                            false, // не автоматизируемый
                            generateEmptyEntityInitializer(symbol, environment),
                            hasDetails,
                            "", // detailsEntityClass
                            "", // detailsEntityPackage
                            type,
                            0,
                            symbol,
                            emptyList(), // infoRegisters
                            emptyList(), // accumulationRegistersIncome
                            emptyList(), // accumulationRegistersExpense
                            -1, // documentType
                            label = entityLabel,
                            hasMovements = false,
                            generationLevel = generationLevel
                        )
                   )

                    logger.info("Added Free object: $className")
                }
            }
        }
    }

    /**
     * Finds an EntityDescriber by its class name.
     *
     * @param className The class name of the desired EntityDescriber.
     * @return The EntityDescriber instance, or null if not found.
     */
    fun getByClassName(className: String): EntityDescriber? {
        // Matches on the simple name only, so classes with the same name in different packages
        // return whichever was added first.
        return entities.find { it.entityClassName == className }
    }

    /**
     * Finds a list of EntityDescribers by their package name.
     *
     * @param packageName The package name to search for.
     * @return A list of EntityDescribers that belong to the specified package.
     */
    fun getByPackageName(packageName: String): List<EntityDescriber> {
        return entities.filter { it.entityPackageName == packageName }
    }

    /**
     * Finds an EntityDescriber by its table name.
     *
     * @param tableName The table name of the desired EntityDescriber.
     * @return The EntityDescriber instance, or null if not found.
     */
    fun getByTableName(tableName: String): EntityDescriber? {
        // Free objects are stored with an empty table name, so a lookup with "" can return a Free
        // object.
        return entities.find { it.entityTableName == tableName }
    }

    private fun getTableNameFromEntityAnnotation(symbol: KSClassDeclaration): String {
        val entityAnnotation = symbol.annotations.find { it.shortName.asString() == "Entity" }
        return entityAnnotation?.arguments?.find { it.name?.asString() == "tableName" }?.value as? String ?: ""
    }

}
