/*
 * Symbol processor entry point that builds a DaoProcessor from each environment KSP supplies.
 */
package io.github.vallevex.composeentity_ksp

import com.google.devtools.ksp.processing.SymbolProcessorEnvironment
import com.google.devtools.ksp.processing.SymbolProcessorProvider

class DaoProcessorProvider : SymbolProcessorProvider {
    override fun create(environment: SymbolProcessorEnvironment) = DaoProcessor(environment)
}
