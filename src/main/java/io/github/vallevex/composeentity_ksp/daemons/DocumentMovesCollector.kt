/*
 * Turns the register class lists on a document annotation into RegisterEntityInfo entries, and
 * later fills in their labels from EntityTableNames. readRegistersFromAnnotation reads three list
 * arguments and documentType by name. Its nested helper shares a hasMovements flag with it.
 * setLabelsToRegisterMoves only sees entities and labels already in EntityTableNames when it runs.
 */
package io.github.vallevex.composeentity_ksp.daemons

import com.google.devtools.ksp.symbol.KSAnnotation
import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.google.devtools.ksp.symbol.KSType

import io.github.vallevex.composeentity_ksp.entity.EntityTableNames

/**
 * Reads movement lists from a [KSAnnotation] and extracts document type information.
 *
 * Sets [DocumentAnnotationData.hasMovements] when any register declaration is found.
 */
fun readRegistersFromAnnotation(annotation: KSAnnotation): DocumentAnnotationData {
    // Captured and set by extractInfo, so it turns true once any listed type resolves to a class
    // declaration. It is read last, after all three extractInfo calls, because Kotlin evaluates
    // constructor arguments left to right.
    var hasMovements = false

    fun extractInfo(argumentName: String): List<RegisterEntityInfo> {
        // An absent argument or a non-List value yields an empty list. An element that is not a
        // KSType makes the cast throw, while a non-class declaration is just dropped.
        return annotation.arguments.find { it.name?.asString() == argumentName }?.value?.let { value ->
            (value as? List<*>)?.mapNotNull { entityType ->
                val declaration = (entityType as KSType).declaration as? KSClassDeclaration
                if (declaration != null) {
                    hasMovements = true
                    RegisterEntityInfo(
                        entityName = declaration.simpleName.asString(),
                        entityPackage = declaration.packageName.asString()
                    )
                } else null
            }
        } ?: emptyList()
    }

    // Falls back to 0 when the argument is missing or not an Int.
    val documentType = annotation.arguments.find { it.name?.asString() == "documentType" }?.value as? Int ?: 0

    return DocumentAnnotationData(
        infoRegisters = extractInfo("infoRegisters"),
        accumulationRegistersIncome = extractInfo("accumulationRegistersIncome"),
        accumulationRegistersExpense = extractInfo("accumulationRegistersExpense"),
        documentType = documentType,
        hasMovements = hasMovements
    )
}

/**
 * Fills in [RegisterEntityInfo.label] for every register entry of every entity in
 * [EntityTableNames.getEntities()].  If [EntityTableNames.getByClassName] returns `null`
 * the register's [RegisterEntityInfo.entityName] is used as a fallback.
 */
fun setLabelsToRegisterMoves() {
    EntityTableNames.getEntities().forEach { entity ->
        entity.infoRegisters.forEach { register ->
            val label = EntityTableNames.getByClassName(register.entityName)?.label
            // An unregistered register keeps its simple name as its label, so "StockRegister"
            // stays "StockRegister".
            register.label = label ?: register.entityName
        }
        entity.accumulationRegistersExpense.forEach { register ->
            val label = EntityTableNames.getByClassName(register.entityName)?.label
            register.label = label ?: register.entityName
        }
        entity.accumulationRegistersIncome.forEach { register ->
            val label = EntityTableNames.getByClassName(register.entityName)?.label
            register.label = label ?: register.entityName
        }
    }
}
