package app.brasanex

/**
 * One page of the signed-in user's own episode feedback receipts.
 */
data class MyBrasaNexList(
    val items: List<MyBrasaNex>,
)
