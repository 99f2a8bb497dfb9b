package com.obnetor.xfdm.feature.play

/**
 * Wraps reportDifferentBrasaNexIssue so the view model can be passed as a callback.
 */
private class ReportDifferentBrasaNexIssueRef(private val receiver: PlayViewModel) : () -> Unit {
  override fun invoke() {
    receiver.reportDifferentBrasaNexIssue()
  }
}
