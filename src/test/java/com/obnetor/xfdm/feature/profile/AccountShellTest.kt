package com.obnetor.xfdm.feature.profile

import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.obnetor.appupdate.AppProcessEnd
import com.obnetor.appupdate.MainActivity
import com.obnetor.appupdate.XfdmStart
import com.obnetor.xfdm.core.ReplacementDb
import com.obnetor.xfdm.feature.status.ServiceStatusViewModel
import org.junit.FixMethodOrder
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.junit.Rule
import org.junit.runners.MethodSorters
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import theme.XfdmTheme

/**
 * The account jobs from the start: MainActivity (the Hilt graph) and the 我的 tab, tried as a new user, a legacy user
 * and the seeded demo user would. The view models are the ones hiltViewModel() gives the shell's pages.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp")
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the accepted privacy notice outlives a test in this JVM
class AccountShellTest {
    @get:Rule(order = 0)
    val processEnd = AppProcessEnd()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private fun shows(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /** Waits for a text (or a toast starting with it); the failure prints the screen. */
    private fun waitFor(text: String) = runCatching {
        compose.waitUntil(20_000) { shows(text) || ShadowToast.getTextOfLatestToast()?.startsWith(text) == true }
    }.getOrElse { throw AssertionError("'$text' not shown; the screen:\n" + XfdmStart.screenText(compose), it) }

    private fun tap(text: String) = compose.onAllNodes(hasText(text) and hasClickAction()).onLast().also { runCatching { it.performScrollTo() } }.performClick()
    private fun type(field: Int, text: String) = compose.onAllNodes(hasSetTextAction())[field].performTextReplacement(text)
    /** The page's own 返回 button, then what it returns to. */
    private fun backTo(text: String) {
        compose.onAllNodes(hasContentDescription("返回") and hasClickAction()).onLast().also { runCatching { it.performScrollTo() } }.performClick()
        waitFor(text)
    }
    private fun hub(text: String) = compose.onNode(hasTestTag("profile_hub_list")).performScrollToNode(hasText(text))

    private fun openProfileTab(shown: String) {
        compose.waitUntil(20_000) { shows("同意并继续") || shows("我的") }
        if (shows("同意并继续")) tap("同意并继续")
        compose.waitUntil(20_000) { shows("我的") }
        compose.onAllNodes(hasText("我的") and hasClickAction())[0].performClick()
        waitFor(shown)
    }

    private fun signOut() {
        hub("退出登录")
        tap("退出登录")
        waitFor("登录 / 注册")
    }

    private fun signIn(identifier: String, password: String, shown: String) {
        tap("登录 / 注册")
        waitFor("邮箱或用户名")
        type(0, identifier)
        type(1, password)
        tap("登录")
        waitFor(shown)
    }

    @Test
    fun a_newUserSignsUpVerifiesAndEditsSignsOutAndResetsThePassword() {
        val name = "n" + System.currentTimeMillis().toString(36)
        val email = "$name@xfdm.local"
        openProfileTab("登录 / 注册")
        // A1 refusals: an empty password keeps 登录 off; a wrong one gets the code's message
        tap("登录 / 注册")
        waitFor("邮箱或用户名")
        type(0, "demo@xfdm.local")
        compose.onAllNodes(hasText("登录") and hasClickAction()).onLast().assertIsNotEnabled()
        type(1, "wrong-pass")
        tap("登录")
        waitFor("邮箱或密码不正确")
        // A2: sign up with the username check
        tap("立即注册")
        waitFor("创建账号")
        type(0, "demo")
        waitFor("该用户名已被占用")
        type(0, "a b")
        waitFor("用户名只能使用字母、数字和下划线")
        type(0, name)
        type(1, email)
        type(2, "first-pass1")
        type(3, "first-pass1")
        tap("我已阅读并同意《用户协议》和《隐私政策》")
        waitFor("该用户名可用")
        tap("注册")
        waitFor("@$name")
        // no avatar yet: the 我的 tab wears its icon, not an avatar picture
        assertTrue(compose.onAllNodes(hasContentDescription("我的头像")).fetchSemanticsNodes().isEmpty())
        // A6/A7: a new display name and a preset avatar; a custom avatar is for members only
        tap("编辑")
        val preset = SemanticsMatcher("preset avatar") {
            it.config.getOrNull(SemanticsProperties.TestTag).orEmpty().startsWith("profile_preset_avatar_option_")
        }
        compose.waitUntil(20_000) { compose.onAllNodes(preset).fetchSemanticsNodes().isNotEmpty() }
        type(0, "新的名字")
        compose.onAllNodes(preset).onLast().performScrollTo().performClick()
        tap("保存修改")
        waitFor("资料已更新")
        assertTrue(ReplacementDb.query("select display_name, avatar_url from profiles where username = '$name'").single().matches(Regex("新的名字\\|.*/presets/.*")))
        compose.onNode(hasTestTag("profile_custom_avatar_entry")).performScrollTo().performClick()
        waitFor("自定义头像是会员专属功能")
        tap("知道了")
        backTo("帮助反馈")
        waitFor("新的名字")
        // the preset avatar now shows on the 我的 tab
        compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription("我的头像")).fetchSemanticsNodes().isNotEmpty() }
        // A8: verify the e-mail through the captcha stand-in and the mailed code
        tap("立即处理")
        waitFor("发送邮箱验证码")
        tap("发送邮箱验证码")
        AccountBackend.confirmCaptcha()
        waitFor("验证码已发送至")
        type(2, AccountBackend.mailedCode(email))
        tap("确认验证")
        waitFor("邮箱已验证")
        backTo("帮助反馈")
        // A4: sign out; A3: reset the password through the captcha and the mailed code, then sign in with it
        signOut()
        tap("登录 / 注册")
        waitFor("忘记密码？")
        tap("忘记密码？")
        waitFor("找回密码")
        type(0, email)
        tap("发送验证码")
        AccountBackend.confirmCaptcha()
        waitFor("输入验证码")
        type(0, AccountBackend.mailedCode(email))
        type(1, "second-pass2")
        type(2, "second-pass2")
        tap("重置密码")
        waitFor("密码已重置")
        tap("返回登录")
        waitFor("欢迎回来")
        type(0, email)
        type(1, "first-pass1")
        tap("登录")
        waitFor("邮箱或密码不正确")
        type(1, "second-pass2")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700)) // the button takes one tap per 600 ms
        tap("登录")
        waitFor("@$name")
        // A11: the WeChat binding page (its settings entry is unused in this version) issues one bind code at a time
        compose.runOnUiThread { compose.activity.setContent { XfdmTheme { WechatBindingRoute(onBack = {}, onReturnToProfile = {}) } } }
        waitFor("获取绑定码")
        tap("获取绑定码")
        waitFor("绑定码已生成，请前往微信发送")
        tap("重新生成绑定码")
        waitFor("操作太频繁，请稍后再试")
    }

    @Test
    fun b_legacyUserSignsInByUsernameBindsAnEmailAndOpensTheStatusPage() {
        openProfileTab("登录 / 注册")
        val legacy = "lg" + System.currentTimeMillis().toString(36)
        ReplacementDb.query("insert into legacy_users (username, password_hash) values ('$legacy', crypt('oldpass1', gen_salt('bf', 6)))")
        signIn(" $legacy ", "oldpass1", "绑定你的真实邮箱")
        // A8 change: the legacy account binds its real e-mail through the captcha and the code mailed there
        tap("编辑")
        waitFor("发送换绑验证码")
        type(2, "$legacy@xfdm.local")
        tap("发送换绑验证码")
        AccountBackend.confirmCaptcha()
        waitFor("验证码已发送至")
        type(3, AccountBackend.mailedCode("$legacy@xfdm.local"))
        tap("确认换绑")
        waitFor("邮箱已变更为 $legacy@xfdm.local")
        backTo("帮助反馈")
        // A14: the home page's status card opens the status page (monitors, maintenance, 15-day history); an incident opens its updates
        compose.onAllNodes(hasText("首页") and hasClickAction())[0].performClick()
        waitFor("播放卡顿") // the card comes with the home page's status refresh
        tap("播放卡顿")
        waitFor("服务状态")
        // the title shows at once; the list fills from the server (status and updates, then the history)
        val status = ViewModelProvider(compose.activity)[ServiceStatusViewModel::class.java]
        compose.waitUntil(20_000) { status.state.value.history != null }
        compose.onNode(hasTestTag("service-status-list")).performScrollToNode(hasText("例行维护"))
        compose.onNode(hasTestTag("service-status-list")).performScrollToNode(hasText("历史事件"))
        compose.onNode(hasTestTag("service-status-list")).performScrollToNode(hasTestTag("status-incident-card"))
        compose.onNode(hasTestTag("status-incident-card")).performClick()
        waitFor("事件详情")
        waitFor("已恢复。")
    }

    @Test
    fun c_demoUserSeesTheHubWearsABadgeReadsNotificationsAndFilesFeedback() {
        ReplacementDb.query("update notifications set is_read = type = 'system' where user_id = (select id from profiles where username = 'demo')")
        openProfileTab("登录 / 注册")
        signIn("demo@xfdm.local", "demo1234", "@demo")
        // A4/A5/A10: 刷新 reloads the session and the hub, with its continue-watching and favourites rows
        compose.onAllNodes(hasContentDescription("刷新"))[0].performClick()
        hub("我的收藏")
        waitFor("第 2 集 · 50%")
        waitFor("机械猫咪事务所")
        // a count of the stats row opens the favourites at its status (在看: 星海旅人 第二季 only)
        compose.onNode(hasTestTag("profile_hub_list")).performScrollToNode(hasTestTag("profile_stat_watching"))
        compose.onNode(hasTestTag("profile_stat_watching")).performClick()
        compose.waitUntil(20_000) { shows("星海旅人 第二季") && !shows("机械猫咪事务所") }
        backTo("@demo")
        // A9: wear the badge and take it off again
        tap("编辑")
        compose.onNode(hasTestTag("profile_my_badges_entry")).performScrollTo().performClick()
        waitFor("早期测试者")
        compose.onAllNodes(hasText("早期测试者"))[0].performScrollTo().performClick()
        waitFor("已佩戴「早期测试者」")
        compose.onNode(hasTestTag("my-badges-unwear")).performScrollTo().performClick()
        waitFor("已取下徽章")
        backTo("编辑资料")
        backTo("@demo")
        // A12: the bell opens the notifications; opening a reply marks it read
        compose.onAllNodes(hasContentDescription("通知"))[0].performClick()
        waitFor("2 条未读")
        tap("米卡 回复了你的评论")
        waitFor("同感！")
        backTo("1 条未读")
        compose.onAllNodes(hasContentDescription("全部已读") and hasClickAction())[0].performClick()
        waitFor("暂无未读")
        compose.onAllNodes(hasContentDescription("返回") and hasClickAction()).onLast().performClick()
        compose.waitUntil(10_000) { !shows("暂无未读") }
        // A13: 帮助反馈 files an issue that 我的反馈 then lists
        hub("帮助反馈")
        tap("帮助反馈")
        waitFor("一句话描述")
        val title = "缓存清理后封面空白 " + System.currentTimeMillis().toString(36)
        type(0, title)
        compose.onNode(hasText("界面与性能")).performScrollTo().performClick()
        tap("提交")
        compose.waitUntil(20_000) { shows("仍然提交") || shows("完成") }
        if (shows("仍然提交")) tap("仍然提交")
        waitFor("完成")
        tap("我的反馈")
        waitFor(title)
    }

    @Test
    fun d_mikaOpensHerIssueAndReadsTheStaffUpdateInItsTimeline() {
        openProfileTab("登录 / 注册")
        signIn("mika@xfdm.local", "mika1234", "@mika")
        // 我的反馈 → her seeded issue: 运营's status update stands in the detail's progress timeline
        hub("帮助反馈")
        tap("帮助反馈")
        waitFor("一句话描述")
        tap("我的反馈")
        waitFor("部分剧集弹幕加载缓慢 ·")
        compose.onAllNodes(hasText("部分剧集弹幕加载缓慢 ·", substring = true) and hasClickAction())[0].performClick()
        waitFor("沟通与处理进展")
        waitFor("运营 将状态更新为 调查中")
        waitFor("已确认，正在排查。")
    }
}
