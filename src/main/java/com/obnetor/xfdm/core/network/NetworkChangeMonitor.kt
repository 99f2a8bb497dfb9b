package com.obnetor.xfdm.core.network

// Calls onPathChanged when the tracked network switches to a different one, and onRecovered when
// a network becomes available again after an earlier connection.
internal class NetworkChangeMonitor(
  private val onPathChanged: () -> Unit,
  private val onRecovered: () -> Unit,
) {
  private var currentNetwork: Any? = null
  private var available = false
  private var hasConnected = false

  @Synchronized
  fun onNetworkAvailability(network: Any, available: Boolean) {
    val previous = currentNetwork
    if (previous != null && previous != network) {
      // Leaving a network clears availability, so an available report from the new network counts
      // as a recovery.
      this.available = false
      onPathChanged()
    }
    currentNetwork = network
    if (available && !this.available) {
      // The first connection does not count as a recovery.
      if (hasConnected) {
        onRecovered()
      }
      hasConnected = true
    }
    this.available = available
  }

  @Synchronized
  fun onNetworkLost() {
    // currentNetwork is kept, so the same network coming back triggers onRecovered without
    // onPathChanged.
    available = false
  }
}
