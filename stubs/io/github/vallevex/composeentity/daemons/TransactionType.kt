// Stand-in for the app-side runtime library (io.github.vallevex.composeentity), which is not part of
// this project: only the enum that register entities use as a field type, with the constants that
// the generators name, so that the example and the tests resolve it.
package io.github.vallevex.composeentity.daemons

enum class TransactionType { UNDEFINED, INFO, INCOME, EXPENSE }
