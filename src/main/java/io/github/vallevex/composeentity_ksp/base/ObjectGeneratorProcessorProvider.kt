/*
 * Entry point through which KSP creates the ObjectGeneratorProcessor, passing it the environment
 * with its code generator, logger and options.
 */
package io.github.vallevex.composeentity_ksp.base

import com.google.devtools.ksp.processing.SymbolProcessorEnvironment
import com.google.devtools.ksp.processing.SymbolProcessorProvider

class ObjectGeneratorProcessorProvider : SymbolProcessorProvider {
    override fun create(environment: SymbolProcessorEnvironment) = ObjectGeneratorProcessor(environment)
}
