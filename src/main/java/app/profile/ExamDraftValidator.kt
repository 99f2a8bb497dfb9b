/*
 * Checks an exam submission draft against length and duplicate-option limits and collects every
 * broken rule, with each error at most once; an empty list means the draft passes.
 */
package app.profile

import com.obnetor.xfdm.domain.model.profile.ExamSubmissionValidationError

object ExamDraftValidator {
    fun optionTexts(draft: ExamSubmissionDraft): List<String> = ExamSubmissionDraft.buildOptions(draft.optionTexts).map { it.text }

    fun validateDraft(draft: ExamSubmissionDraft): List<ExamSubmissionValidationError> = buildList {
        // Text is trimmed before it is measured, so a body of "  ab  " counts as 2 characters and
        // gives BodyTooShort.
        val body = draft.body.trim()
        if (body.length < 5) add(ExamSubmissionValidationError.BodyTooShort)
        if (body.length > 500) add(ExamSubmissionValidationError.BodyTooLong)

        val options = optionTexts(draft)
        options.forEach { option ->
            if (option.isEmpty()) add(ExamSubmissionValidationError.OptionEmpty)
            else if (option.length > 200) add(ExamSubmissionValidationError.OptionTooLong)
        }
        // Case is ignored: "Yes" and "yes" collapse to one value, so the sizes differ and
        // OptionDuplicated is added.
        if (options.map { it.lowercase() }.distinct().size != options.size) add(ExamSubmissionValidationError.OptionDuplicated)

        val explanation = draft.explanation.trim()
        if (explanation.length < 1) add(ExamSubmissionValidationError.ExplanationTooShort)
        if (explanation.length > 2000) add(ExamSubmissionValidationError.ExplanationTooLong)

        if (draft.submitterNote.trim().length > 1000) add(ExamSubmissionValidationError.NoteTooLong)
    }.distinct()
}
