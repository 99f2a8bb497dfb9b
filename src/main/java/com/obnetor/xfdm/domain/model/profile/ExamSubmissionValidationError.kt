package com.obnetor.xfdm.domain.model.profile

/**
 * Lists validation errors for an exam submission's body, options, explanation and note, by length
 * or duplication.
 */
enum class ExamSubmissionValidationError {
    BodyTooShort,
    BodyTooLong,
    OptionEmpty,
    OptionTooLong,
    OptionDuplicated,
    ExplanationTooShort,
    ExplanationTooLong,
    NoteTooLong,
}
