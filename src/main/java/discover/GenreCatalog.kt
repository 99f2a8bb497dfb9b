package discover

/**
 * The built-in genre list Discover offers before (or instead of) the server's meta tags.
 */
object GenreCatalog {
    private val catalog = listOf("热血", "恋爱", "校园", "奇幻", "科幻", "日常", "搞笑", "冒险", "悬疑", "治愈", "运动", "音乐")

    fun allGenres(): List<String> = catalog

    fun genres(): Set<String> = catalog.toSet()
}
