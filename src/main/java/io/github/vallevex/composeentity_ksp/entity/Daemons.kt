/*
 * Produces Kotlin source text that constructs a class with placeholder arguments for its
 * primary-constructor properties not marked Ignore. Each literal comes from the FormFieldCE type
 * argument, else the property's resolved qualified type name; unknown types are logged and emitted
 * as null.
 */
package io.github.vallevex.composeentity_ksp.entity

import com.google.devtools.ksp.processing.SymbolProcessorEnvironment
import com.google.devtools.ksp.symbol.KSClassDeclaration
import io.github.vallevex.composeentity_ksp.daemons.celog

// Builds a constructor call source string with default values for every primary constructor property
fun generateEmptyEntityInitializer(
    clazz: KSClassDeclaration,
    environment: SymbolProcessorEnvironment
): String {
    val logger = environment.logger
    val className = clazz.simpleName.asString()
    val fields = clazz.getAllProperties()
    val constructorParameters =
        clazz.primaryConstructor?.parameters?.map { it.name?.asString() } ?: return ""
    val initializers = fields.mapNotNull { field ->
        if (!constructorParameters.contains(field.simpleName.asString())) return@mapNotNull null
        if (field.annotations.any { it.shortName.asString() == "Ignore" }) {
            return@mapNotNull null
        }


        val type = field.type.resolve().declaration.qualifiedName?.asString()
        val formField = field.annotations.find { it.shortName.asString() == "FormFieldCE" }
        // The argument text may keep its quotes, so they are stripped before comparing with DATE
        // or DATE_TIME.
        val fieldType = formField?.arguments?.find { it.name?.asString() == "type" }?.value?.toString()?.removeSurrounding("\"")

        // A DATE field of type Long gets the current time; any other type gets 0L, so a DATE
        // String yields 0L.
        if (fieldType == "DATE" || fieldType == "DATE_TIME") {
            if(type == "kotlin.Long") {
                "System.currentTimeMillis()"
            }else {
                "0L"
            }
        } else
            when (type) {
                "kotlin.String" -> "\"\""
                "kotlin.Int" -> "0"
                "kotlin.Double" -> "0.0"
                "kotlin.Float" -> "0.0f"
                "kotlin.Boolean" -> "false"
                "kotlin.Long" -> "0L"
                "io.github.vallevex.composeentity.daemons.TransactionType" -> "io.github.vallevex.composeentity.daemons.TransactionType.UNDEFINED"
                else -> {
                    celog(logger,"Unknown type for property: ${field.simpleName.asString()} in $className")
                    "null"
                }
            }
    }
    // Example: Item with name: String and count: Int gives Item("", 0).
    return "$className(${initializers.joinToString(", ")})"
}
