/*
 * Picks the generator for a GeneratorType and assembles generated types into one file per entity.
 * generateCombinedFile places the given TypeSpecs in the entity's package under a name built from
 * the entity. It then adds imports that depend on the entity's generator type, as recorded in
 * EntityTableNames. The remaining helpers map a type to a package segment and lowercase a string's
 * first character.
 */
package io.github.vallevex.composeentity_ksp.base

import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.squareup.kotlinpoet.FileSpec
import com.squareup.kotlinpoet.TypeSpec

import io.github.vallevex.composeentity_ksp.entity.EntityTableNames

object ObjectGeneratorFactory {

    /**
     * Each call builds a fresh generator instance. A type not listed in the when falls to the else
     * branch and yields null.
     */
    fun getGenerator(type: GeneratorType): InterfaceObjectGeneratorCe? {
        return when (type) {
            GeneratorType.Reference -> ReferenceGeneratorCe()
            GeneratorType.Document -> DocumentGeneratorCe()
            GeneratorType.Details -> DetailsGeneratorCe()
            GeneratorType.AccumulationRegister -> AccumulationRegisterGeneratorCe()
            GeneratorType.InformationRegister -> InformationRegisterGeneratorCe()
            GeneratorType.Report -> ReportGeneratorCe()
            GeneratorType.ReportCursor -> ReportCursorGeneratorCe()
            GeneratorType.Free -> FreeGeneratorCe()
            else -> null
        }
    }
}

/**
 * Only Reference and Details map to a package segment; every other type gives an empty string.
 */
fun getPackageName(type: GeneratorType): String {
    return when (type) {
        GeneratorType.Reference -> "references"
        GeneratorType.Details -> "details"

        else -> ""
    }
}


/**
 * For an entity Prices in package app.data this builds the file PricesGenerated in app.data,
 * holding the passed types in the order given.
 */
fun generateCombinedFile(clazz: KSClassDeclaration, vararg additionalSpecs: TypeSpec): FileSpec {
    val entityPackage = clazz.packageName.asString()
    val entityName = clazz.simpleName.getShortName()
    val entityDescr = EntityTableNames.getByClassName(entityName)

    val fsb = FileSpec.builder(entityPackage, "${clazz.simpleName.asString()}Generated")

    additionalSpecs.forEach {
        fsb.addType(it)
    }

    fsb.addImport(Generated.basePackageName, "R")
    fsb.addImport("androidx.compose.runtime", "LaunchedEffect")
    fsb.addImport("androidx.compose.runtime", "remember")

    // Both report kinds need collectAsState. If the entity has no entry in EntityTableNames,
    // entityDescr is null and none of the type-specific imports below are added.
    if ((entityDescr?.generatorType == GeneratorType.Report) or (entityDescr?.generatorType == GeneratorType.ReportCursor)) fsb.addImport(
        "androidx.compose.runtime",
        "collectAsState"
    )

    if (entityDescr?.generatorType == GeneratorType.Free) {
        fsb.addImport("androidx.compose.runtime", "collectAsState")
        fsb.addImport("androidx.compose.material3", "Text")
    }

    // ReportCursor adds these imports on top of the collectAsState import it already received
    // above.
    if (entityDescr?.generatorType == GeneratorType.ReportCursor) {
        fsb.addImport("io.github.vallevex.composeentity.daemons", "emptyCursor")
        fsb.addImport("kotlinx.coroutines.flow", "emptyFlow")
        fsb.addImport("kotlinx.coroutines", "withContext")
    }

    return fsb.build()
}

/**
 * Changes only the first character: "Prices" becomes "prices" and "URL" becomes "uRL". An empty
 * string is returned unchanged.
 */
fun String.toLowerCaseFirstChar(): String {
    return if (this.isNotEmpty()) {
        this[0].lowercaseChar() + this.substring(1)
    } else {
        this
    }
}
