/*
 * Groups everything recorded about one entity class: its name, package and table, its details
 * entity, its register lists, its form fields and its generation level. Being a data class, it
 * gets value equality and copy() over all these properties.
 */
package io.github.vallevex.composeentity_ksp.entity

import com.google.devtools.ksp.symbol.KSClassDeclaration
import io.github.vallevex.composeentity_ksp.base.GeneratorType
import io.github.vallevex.composeentity_ksp.daemons.FormFieldDescriberCE
import io.github.vallevex.composeentity_ksp.daemons.RegisterEntityInfo
import io.github.vallevex.composeentity_ksp.daemons.RelatedField

data class EntityDescriber(
    val entityClassName : String,
    val entityPackageName : String,
    val entityTableName : String,
    val automation : Boolean,
    val emptyEntity:String,
    val hasDetails : Boolean,
    val detailsEntityClass : String = "",
    val detailsEntityPackage : String = "",
    val generatorType: GeneratorType,
    val migrationVersion:Int = 0,
    val classDeclaration: KSClassDeclaration,
    val infoRegisters : List<RegisterEntityInfo>,
    val accumulationRegistersIncome : List<RegisterEntityInfo>,
    val accumulationRegistersExpense: List<RegisterEntityInfo>,
    val documentType: Int = -1,
    val label: String = "",
    val hasMovements: Boolean = false,
    val fields : MutableList<FormFieldDescriberCE> = mutableListOf(),
    val generationLevel : Int = GenerationLevel.UI,
    val relatedFields : MutableList<RelatedField> = mutableListOf()
)
