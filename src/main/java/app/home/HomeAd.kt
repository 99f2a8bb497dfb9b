/*
 * Holds one ad's placement code, optional grid position, image and click links.
 */
package app.home

data class HomeAd(
    val id: String,
    val placementCode: String,
    val rowNo: Int?,
    val columnNo: Int?,
    val title: String,
    val imageUrl: String?,
    val clickUrl: String?,
    val altText: String?,
    val updatedAt: String?,
)
