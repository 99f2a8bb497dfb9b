/*
 * Failure is typed with Nothing, so it fits any ProfileResult<T>.
 */
package app.profile

/** 分页查询结果；[Success] 携带条目与是否还有更多，[Failure] 携带错误码。 */
sealed interface ProfileResult<out T> {
    data class Success<out T>(val items: List<T>, val hasMore: Boolean) : ProfileResult<T>
    data class Failure(val code: String) : ProfileResult<Nothing>
}
