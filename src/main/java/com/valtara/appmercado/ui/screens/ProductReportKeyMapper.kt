/*
 * Builds lazy-list keys by prefixing each report's name with "m_"; same-named reports get equal
 * keys.
 */
package com.valtara.appmercado.ui.screens

import com.valtara.appmercado.data.local.entity.ProductReport

internal object ProductReportKeyMapper: (ProductReport) -> Any {
    
    override fun invoke(report: ProductReport): Any =
        "m_${report.name}"
}
