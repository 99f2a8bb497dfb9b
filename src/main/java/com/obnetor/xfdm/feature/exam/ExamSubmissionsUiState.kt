package com.obnetor.xfdm.feature.exam

/**
 * The initial state shows the list while it loads, with no form open and eligibility still being
 * checked.
 */
data class ExamSubmissionsUiState(
    val screen: ExamScreen = ExamScreen.List,
    val list: ListContent = ListContent.Loading,
    val detail: DetailState = DetailState.DetailLoading,
    val form: SubmissionForm? = null,
    val eligibility: EligibilityStatus = EligibilityStatus.Checking,
) {
    sealed interface ExamScreen {
        data object List : ExamScreen {
            override fun toString(): String = "List"
        }

        data object Detail : ExamScreen {
            override fun toString(): String = "Detail"
        }

        data object Form : ExamScreen {
            override fun toString(): String = "Form"
        }
    }

}
