/*
 * Holds editable submission form state, defaulting to four blank options and answer A; hasContent
 * checks the free-text fields, and buildOptions labels the texts A-D.
 */
package app.profile

/**
 * 录入表单的可编辑草稿（题干 + 选项 + 标准答案 + 解析 + 补充说明 + 是否署名）。
 *
 * 选项按固定字母标签 A-D 生成（见 [buildOptions]）；可用 [hasContent] 判断草稿是否有内容。
 */
data class ExamSubmissionDraft(
    val body: String = "",
    val optionTexts: List<String> = List(4) { "" },
    val correctOption: String = "A",
    val explanation: String = "",
    val submitterNote: String = "",
    val showContributor: Boolean = false,
) {
    // Whitespace-only text counts as empty; correctOption and showContributor never make this
    // true.
    fun hasContent(): Boolean =
        body.isNotBlank() || optionTexts.any { it.isNotBlank() } ||
            explanation.isNotBlank() || submitterNote.isNotBlank()

    // take(4) keeps indexes inside OPTION_LABELS, so two texts yield only A and B.
    companion object {
        /** 固定四个选项字母（A-D）。 */
        val OPTION_LABELS = listOf("A", "B", "C", "D")

        /** 取前四个选项文本，去除首尾空白后按 A-D 固定顺序生成选项列表。 */
        fun buildOptions(texts: List<String>): List<AnswerField> =
            texts.take(4).mapIndexed { index, s ->
                AnswerField(OPTION_LABELS[index], s.trim())
            }
    }
}
