/*
 * Receives one runtime-config diagnostic with its source, optional code, message and attempt
 * number.
 */
package com.obnetor.xfdm.data.repository.ad;

public interface AdRuntimeConfigReporter {
    void logRuntimeConfig(AdRuntimeConfigDiagnostic diagnostic, String source, Integer code, String message, int attempt);
}
