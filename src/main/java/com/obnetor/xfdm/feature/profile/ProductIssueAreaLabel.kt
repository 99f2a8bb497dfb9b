/*
 * Function object that maps a product issue area to its text through displayLabel.
 */
package com.obnetor.xfdm.feature.profile

import com.obnetor.xfdm.domain.model.feedback.ProductIssueArea

private object ProductIssueAreaLabel : (ProductIssueArea) -> String {
    override fun invoke(area: ProductIssueArea): String = displayLabel(area)
}
