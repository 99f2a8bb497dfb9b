package com.obnetor.xfdm.feature.profile

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.profile.ProfileMembershipPlan
import com.obnetor.xfdm.core.ui.component.XfdmBottomSheet
import com.obnetor.xfdm.domain.model.payment.PayMethod
import theme.AppTheme

// Members used here, declared in other parts:
// @Composable fun sheetColor(): Long
// @Composable fun UpdateSectionContent(catalog: MembershipCatalog, instant: Instant, title: String, subtitle: String, onPlanSelected: (String) -> Unit)
// @Composable fun MembershipCheckoutSheet(footnote: String, colors: ExtendedColors, persistent: Boolean, renewing: Boolean, plan: ProfileMembershipPlan, onConfirm: () -> Unit, accent: Long, method: PayMethod, onMethodSelected: (PayMethod) -> Unit, scope: ColumnScope)
internal fun planSelector(onPlanSelected: (String) -> Unit): (ProfileMembershipPlan) -> Unit = { plan ->
    onPlanSelected(plan.id)
}

@Composable
fun MembershipCheckoutSheet(
    plan: ProfileMembershipPlan,
    renewing: Boolean,
    selectedMethod: PayMethod,
    persistent: Boolean,
    catalogFootnote: String,
    onMethodSelected: (PayMethod) -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = AppTheme.extendedColors
    val accent = sheetColor()
    // The sheet cannot be dismissed while it is persistent.
    val dismissHandler = remember(persistent, onDismiss) {
        {
            // The handler is remembered with persistent as a key, so when the sheet stops being
            // persistent a new handler is built and dismissal works again.
            if (!persistent)
                onDismiss()
        }
    }
    // The sheet is always shown here, and its description depends on renewing.
    XfdmBottomSheet(
        true,
        title = "确认支付",
        onDismiss = dismissHandler,
        description = if (renewing) "续费后会员时长将从当前到期日顺延" else "付款完成后会自动回到 App 确认会员状态",

        ) {
        // Positional arguments match the overload that takes the footnote and colors first, so
        // this is not a recursive call. This passes the sheet content's column scope.
        MembershipCheckoutSheet(
            catalogFootnote,
            colors,
            persistent,
            renewing,
            plan,
            onConfirm,
            accent,
            selectedMethod,
            onMethodSelected,
            this
        )
    }
}
