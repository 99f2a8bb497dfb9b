/*
 * A functional sink for diagnostic events; noOpReporter discards every event it receives.
 */
package com.obnetor.xfdm.core.ad

fun interface AdSdkDiagnosticReporter {
    fun report(event: AdSdkDiagnosticEvent)

    companion object {
        /** 忽略所有诊断事件的默认上报器。 */
        val noOpReporter =
            AdSdkDiagnosticReporter { }
    }
}
