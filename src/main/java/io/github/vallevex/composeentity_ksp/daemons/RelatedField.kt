/*
 * Immutable value grouping a related field's class names, package, field names and type.
 */
package io.github.vallevex.composeentity_ksp.daemons

data class RelatedField(
    val qualifiedName: String,
    val packageName: String,
    val simpleName: String,
    val fieldName: String,
    val extFieldName: String,
    val fieldType: String
)
