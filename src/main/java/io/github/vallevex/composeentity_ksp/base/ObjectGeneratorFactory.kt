package io.github.vallevex.composeentity_ksp.base

/**
 * Maps each GeneratorType to a new generator instance on every call; no instances are cached.
 */
object ObjectGeneratorFactory {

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
