package com.obnetor.xfdm.domain.model.profile

/**
 * Lists the exam question types Single, Multi and Judge, plus Unknown.
 */
enum class ProfileExamQuestionType {
    Single,
    Multi,
    Judge,
    Unknown,
}
