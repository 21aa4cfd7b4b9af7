/*
 * Lists nine generator kinds, from Reference and Document through the registers and reports to
 * Free and Default.
 */
package io.github.vallevex.composeentity_ksp.base

enum class GeneratorType {
    Reference,
    Document,
    Details,
    AccumulationRegister,
    InformationRegister,
    Report,
    ReportCursor,
    Free,
    Default
}
