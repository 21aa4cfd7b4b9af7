/*
 * Mutable singleton state: a string list, a database version starting at 1, and a base package
 * name.
 */
package io.github.vallevex.composeentity_ksp.base

object Generated {
    var generated: MutableList<String> = mutableListOf()
    var databaseVersion: Int = 1
    var basePackageName: String = ""
}
