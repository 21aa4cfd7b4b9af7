package io.github.vallevex.composeentity_ksp.base

import com.google.devtools.ksp.processing.KSPLogger
import com.google.devtools.ksp.processing.Resolver
import com.google.devtools.ksp.processing.SymbolProcessorEnvironment
import com.google.devtools.ksp.symbol.KSClassDeclaration
import io.github.vallevex.composeentity_ksp.daemons.celog
import io.github.vallevex.composeentity_ksp.entity.EntityTableNames

fun extractDatabaseVersion(resolver: Resolver, environment: SymbolProcessorEnvironment) {
    val logger = environment.logger
    logger.celog("000 --- --- --- Start Extract Database Version")
    // Every class carrying @DatabaseVersion is visited in turn, so with several annotated classes
    // the last one visited decides both the version and the base package.
    resolver.getSymbolsWithAnnotation(DatabaseVersion::class.qualifiedName!!)
        .forEach { symbol ->
            if (symbol is KSClassDeclaration) {
                // Витягуємо значення версії з анотації @DatabaseVersion
                val versionAnnotation = symbol.annotations.find { it.shortName.asString() == "DatabaseVersion" }

                // Якщо анотація знайдена, отримуємо значення аргументу
                versionAnnotation?.arguments?.firstOrNull()?.let { argument ->
                    // Приводимо значення до Int, якщо це можливо
                    val version = argument.value as? Int
                    // The version is kept only when the first argument is an Int; otherwise the
                    // previous Generated.databaseVersion stays unchanged.
                    if (version != null) {
                        Generated.databaseVersion = version
                        logger.celog("000 --- --- --- Database version set to $version")
                    }
                }
                // This runs even when no usable version was read, so the package is taken from any
                // annotated class.
                Generated.basePackageName = symbol.packageName.asString()
                logger.celog("000 --- --- --- Generated.basePackageName = ${Generated.basePackageName}")

            }
        }
}

/**
 * Calling this also dumps every processor option through celog.
 */
fun isTestSourceSet(environment: SymbolProcessorEnvironment): Boolean {
    val logger = environment.logger
    logger.celog("***   ---   ---   OPTIONS = ${environment.options["kapt.kotlin.generated"]}")
    logEnvironmentOptions(environment)
    // A missing option gives false. Any path containing "test" anywhere counts, not just a
    // directory named test.
    return environment.options["kapt.kotlin.generated"]?.contains("test") ?: false
}

fun logEnvironmentOptions(environment: SymbolProcessorEnvironment) {
    val logger = environment.logger
    logger.celog("Logging all available environment options:")
    for ((key, value) in environment.options) {
        logger.celog("$key = $value")
    }
}
fun releaseEntityInformation(logger: KSPLogger) {

    for (entity in EntityTableNames.entities) {
        logger.celog("***  IN ENTITY                                 ${entity.entityClassName}                                        ***")
        // The "\n" parts split this one entry across several log lines.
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
            var npp = 1
            for (field in entity.fields) {
                logger.celog("         ${npp++}. [${field.name}] ${field.label}: type:${field.type}, ${field.entityColumn},render=${field.render},related=${field.related}, relatedEntityClass=${field.relatedEntityClass.qualifiedName}")
            }
        }else{
            logger.celog("\t\t\tForm Fields List IS EMPTY:")
        }
        if (!entity.relatedFields.isEmpty()) {
            logger.celog("Related Form Fields:")
            val npp = 1
            for (field in entity.relatedFields) {
                logger.celog("fieldName= ${field.fieldName}, qualifiedName= ${field.qualifiedName},packageName= ${field.packageName},simpleName= ${field.simpleName}")
            }
        }else{
            // The same text as for empty form fields is logged here, so the two cases read alike
            // in the log.
            logger.celog("\t\t\tForm Fields List IS EMPTY:")
        }
        logger.celog("^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^")
    }
}
