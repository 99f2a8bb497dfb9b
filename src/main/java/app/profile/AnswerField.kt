package app.profile

/** 投稿题目的一个选项：字母标签（A-D）与选项文本。 */
data class AnswerField(
    val key: String,
    val text: String,
)
