/*
 * Turns a network diagnostics report and an optional HTTP status code into the strings and the
 * XfdmErrorDiagnostics model shown on a failure screen. buildSummary is the entry point. It
 * resolves the code once through effectiveCode and passes that resolved code to englishStatus and
 * describeVerdict, so the title, code and caption agree. Each step goes through toStepModel, which
 * combines stepTitle, outcomeLabel and outcomeTone. No function keeps state, so the order of calls
 * does not matter.
 */
package com.obnetor.xfdm.core.ui.component

import app.diagnostics.DiagnosticDetail
import app.diagnostics.DiagnosticStep
import app.diagnostics.NetworkDiagnosticsReport
import com.obnetor.xfdm.domain.model.diagnostics.DiagnosticOutcome
import com.obnetor.xfdm.domain.model.diagnostics.DiagnosticStepId
import com.obnetor.xfdm.domain.model.diagnostics.DiagnosticVerdict
import com.obnetor.xfdm.domain.model.diagnostics.NetworkTransport

/**
 * 将抽象的诊断领域模型翻译为面向终端用户的中文/英文展示文案。
 * 全部为纯函数。
 */
internal object DiagnosticTexts {

    /** 由诊断报告与 HTTP 状态码综合得出一句中文结论。 */
    fun describeVerdict(report: NetworkDiagnosticsReport?, code: Int?): String {
        // The offline and DNS verdicts win over any status code. ServiceUnavailable gives its own
        // text only when no code is known; otherwise the code checks below decide.
        if (report?.verdict == DiagnosticVerdict.DeviceOffline) return "设备没有联网"
        if (report?.verdict == DiagnosticVerdict.DnsUnreachable) return "域名解析不出来"
        if (report?.verdict == DiagnosticVerdict.ServiceUnavailable && code == null) return "上游没有回应"
        // For example, a code of 503 gives the no-response text and a code of 404 gives the
        // rejected text, whatever the verdict is.
        if (code != null && code >= 500) return "上游没有回应"
        if (code != null) return "请求被拒绝"
        // AllHealthy is reached only when there is no code. A Running verdict or a null report
        // falls through to the still-checking text.
        if (report?.verdict == DiagnosticVerdict.AllHealthy) return "链路正常，可能是瞬时故障"
        return "正在确认原因"
    }

    /** 诊断结论的短标签，没有状态码时代替状态码展示。 */
    fun shortVerdictLabel(report: NetworkDiagnosticsReport?): String {
        // A null report and a Running verdict both show an ellipsis. AllHealthy still gets a
        // generic abnormal label rather than an empty one.
        return when (report?.verdict) {
            DiagnosticVerdict.DeviceOffline -> "离线"
            DiagnosticVerdict.DnsUnreachable -> "DNS"
            DiagnosticVerdict.ServiceUnavailable -> "超时"
            DiagnosticVerdict.AllHealthy -> "异常"
            DiagnosticVerdict.Running, null -> "…"
        }
    }

    /** 将单步领域结果转换为展示模型。 */
    fun toStepModel(step: DiagnosticStep): XfdmErrorCheck = XfdmErrorCheck(
        label = stepTitle(step.id),
        result = outcomeLabel(step),
        tone = outcomeTone(step.outcome),
    )

    /**
     * 返回用于展示的 HTTP 状态码。
     *
     * 诊断结论不是“全部正常”时优先取诊断得到的接口状态码，
     * 否则回退到传入的状态码。
     */
    fun effectiveCode(report: NetworkDiagnosticsReport?, code: Int?): Int? {
        // A null report counts as a failure, but then report?.apiStatusCode is null, so the passed
        // code is used. For example, ServiceUnavailable with apiStatusCode 502 and code 404 gives
        // 502, while AllHealthy with the same values gives 404. A null apiStatusCode also falls
        // back to the code.
        val isFailure = report == null || report.verdict != DiagnosticVerdict.AllHealthy
        return if (isFailure) report?.apiStatusCode ?: code else code
    }

    /**
     * 失败状态下展示的英文标题。
     */
    fun englishStatus(report: NetworkDiagnosticsReport?, code: Int?): String {
        // The checks follow the same order as describeVerdict. With no code, a null report or a
        // Running verdict gives CHECKING, while AllHealthy and ServiceUnavailable give REQUEST
        // FAILED.
        if (report?.verdict == DiagnosticVerdict.DeviceOffline) return "NO NETWORK"
        if (report?.verdict == DiagnosticVerdict.DnsUnreachable) return "DNS FAILURE"
        if (code != null && code >= 500) return "SERVICE UNAVAILABLE"
        if (code != null) return "REQUEST FAILED"
        if (report == null || report.verdict == DiagnosticVerdict.Running) return "CHECKING"
        return "REQUEST FAILED"
    }

    /**
     * 一次失败事件的最终诊断展示模型：聚合英文状态标题、状态码、中文结论、
     * 检查行、结论文案，以及反馈“重试”动作。
     *
     * 纯函数：所有可观察输出（字段）仅由入参决定，无外部状态依赖。
     * 状态码取值口径与 [effectiveCode] 一致（report 为 null 时回退到传入的 [code]）。
     */
    fun buildSummary(
        report: NetworkDiagnosticsReport?,
        code: Int?,
        errorSummary: String?,
        details: List<TechnicalRow>,
        detailActions: List<XfdmErrorAction>,
        consecutiveFailures: Int,
        onRetry: (() -> Unit)?,
    ): XfdmErrorDiagnostics {
        // The code is resolved once and reused, so the kicker, code and caption all use the same
        // value. When it is null, the code slot shows shortVerdictLabel instead.
        val effectiveCode = effectiveCode(report, code)
        // A null report gives an empty checks list and a null verdict explanation.
        return XfdmErrorDiagnostics(
            kicker = englishStatus(report, effectiveCode),
            code = effectiveCode?.toString() ?: shortVerdictLabel(report),
            codeCaption = describeVerdict(report, effectiveCode),
            checks = report?.steps.orEmpty().map(::toStepModel),
            verdict = report?.let(::verdictExplanation),
            onRecheck = onRetry,
            signature = errorSummary,
            details = details,
            detailActions = detailActions,
            consecutiveFailures = consecutiveFailures,
        )
    }

    fun stepTitle(id: DiagnosticStepId): String = when (id) {
        DiagnosticStepId.DeviceNetwork -> "本机网络"
        DiagnosticStepId.DnsResolution -> "域名解析"
        DiagnosticStepId.ApiReachability -> "接口连通"
    }

    /**
     * Only Passed and Failed show the step's detail; the other outcomes ignore it.
     */
    fun outcomeLabel(step: DiagnosticStep): String = when (step.outcome) {
        DiagnosticOutcome.Pending -> "待检测"
        DiagnosticOutcome.Running -> "检测中…"
        DiagnosticOutcome.Passed, DiagnosticOutcome.Failed -> describeResult(step.detail, step.outcome)
        DiagnosticOutcome.Skipped -> "已跳过"
    }

    /**
     * Pending and Skipped both fall into Neutral through the else branch.
     */
    fun outcomeTone(outcome: DiagnosticOutcome): XfdmErrorTone = when (outcome) {
        DiagnosticOutcome.Passed -> XfdmErrorTone.Ok
        DiagnosticOutcome.Failed -> XfdmErrorTone.Bad
        DiagnosticOutcome.Running -> XfdmErrorTone.Running
        else -> XfdmErrorTone.Neutral
    }

    /**
     * A present detail is shown the same way whatever the outcome, for example LatencyMillis(42)
     * becomes "42 ms". Only a null detail uses the outcome, to choose between the pass and fail
     * text.
     */
    fun describeResult(detail: DiagnosticDetail?, outcome: DiagnosticOutcome): String = when (detail) {
        is DiagnosticDetail.Transport -> transportLabel(detail.transport)
        is DiagnosticDetail.LatencyMillis -> "${detail.millis} ms"
        is DiagnosticDetail.HttpStatus -> "HTTP ${detail.code}"
        DiagnosticDetail.Unreachable -> "连不上"
        null -> if (outcome == DiagnosticOutcome.Passed) "正常" else "失败"
    }

    fun transportLabel(transport: NetworkTransport): String = when (transport) {
        NetworkTransport.Wifi -> "Wi-Fi"
        NetworkTransport.Cellular -> "移动数据"
        NetworkTransport.Ethernet -> "以太网"
        NetworkTransport.Other -> "已连接"
        NetworkTransport.None -> "未联网"
    }

    /**
     * Running gives a progress message instead of a judgement.
     */
    fun verdictExplanation(report: NetworkDiagnosticsReport): String = when (report.verdict) {
        DiagnosticVerdict.DeviceOffline -> "判定：本机没有联网，先检查 Wi-Fi 或移动数据。"
        DiagnosticVerdict.DnsUnreachable -> "判定：本机联网正常，但解析不出服务端域名。"
        DiagnosticVerdict.ServiceUnavailable -> "判定：本机链路正常，服务端接口异常。"
        DiagnosticVerdict.AllHealthy -> "判定：链路各项正常，刚才多半是瞬时故障。"
        DiagnosticVerdict.Running -> "正在逐项检查链路…"
    }
}
