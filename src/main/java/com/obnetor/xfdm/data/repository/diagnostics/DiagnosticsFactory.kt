package com.obnetor.xfdm.data.repository.diagnostics

import com.obnetor.xfdm.domain.repository.NetworkTransportRepository
import com.obnetor.xfdm.domain.repository.TaskRunner
import tasks.TaskRunnerDiagnosticsAdapter
import transport.TransportDiagnosticsAdapter

abstract class DiagnosticsFactory {
    companion object {
        fun healthUrl(baseUrl: String): String = NetworkDiagnosticsRepositoryImpl.toDiagnosticsUrl(baseUrl)

        fun authHealthUrl(baseUrl: String): String = baseUrl.trimEnd('/') + "/auth/v1/health"

        fun createRepositoryAdapter(repository: NetworkTransportRepository): TransportDiagnosticsAdapter {
            return TransportDiagnosticsAdapter(repository)
        }

        fun createFlowRepositoryAdapter(repository: TaskRunner): TaskRunnerDiagnosticsAdapter {
            return TaskRunnerDiagnosticsAdapter(repository)
        }
    }
}
