package network

import com.obnetor.xfdm.core.network.NetworkPathMonitor
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow

/**
 * Emits once each time a network becomes available again after an earlier connection.
 */
class ObserveNetworkRecoveryUseCase @Inject constructor(
    private val networkPathMonitor: NetworkPathMonitor,
) {
    operator fun invoke(): Flow<Unit> = networkPathMonitor.resetFlow
}
