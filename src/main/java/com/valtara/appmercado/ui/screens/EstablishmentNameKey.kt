/*
 * Maps an establishment report to its name, for use as a lazy-list item key.
 */
package com.valtara.appmercado.ui.screens

internal object EstablishmentNameKey : Function1<EstablishmentReport, Any> {
    override fun invoke(report: EstablishmentReport): Any {
        return report.name
    }
}
