/*
 * Room snapshot stream events: subscription generation, an interruption, or a row with a nullable
 * snapshot.
 */
package app.valralia

sealed interface RoomSnapshotState {
    data class Subscribed(val generation: Long) : RoomSnapshotState
    data object Interrupted : RoomSnapshotState
    data class Row(val snapshot: ValraLiaState?) : RoomSnapshotState
}
