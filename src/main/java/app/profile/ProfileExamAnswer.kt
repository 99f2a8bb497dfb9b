/*
 * One question's chosen option keys, as a list allowing several.
 */
package app.profile

data class ProfileExamAnswer(
    val questionId: Long,
    val optionKeys: List<String>,
)
