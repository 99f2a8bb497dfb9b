package com.obnetor.xfdm.feature.exam

/**
 * The initial state shows the status page while the list loads, with no form open and eligibility
 * still being checked.
 */
internal data class ExamSubmissionsUiState(
    val route: ExamRoute = ExamRoute.Status,
    val list: ListContent = ListContent.Loading,
    val detail: DetailState = DetailState.Loading,
    val form: SubmissionFormState? = null,
    val eligibility: EligibilityStatus = EligibilityStatus.Checking,
) {
    sealed interface ExamRoute {
        data object Status : ExamRoute {
            override fun toString(): String = "Status"
        }

        data object Detail : ExamRoute {
            override fun toString(): String = "Detail"
        }

        data object Editor : ExamRoute {
            override fun toString(): String = "Editor"
        }
    }

}
