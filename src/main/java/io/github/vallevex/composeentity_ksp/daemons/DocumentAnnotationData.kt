/*
 * Carries the registers grouped by role, the type code and the movements flag read for a document.
 */
package io.github.vallevex.composeentity_ksp.daemons

data class DocumentAnnotationData(
    val infoRegisters: List<RegisterEntityInfo>,
    val accumulationRegistersIncome: List<RegisterEntityInfo>,
    val accumulationRegistersExpense: List<RegisterEntityInfo>,
    val documentType: Int,
    val hasMovements: Boolean
)
