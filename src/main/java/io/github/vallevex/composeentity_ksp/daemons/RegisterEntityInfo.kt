/*
 * Records an entity's name and package, plus a label callers may change later.
 */
package io.github.vallevex.composeentity_ksp.daemons

data class RegisterEntityInfo(
    val entityName: String,
    val entityPackage: String,
    var label: String = ""
)
