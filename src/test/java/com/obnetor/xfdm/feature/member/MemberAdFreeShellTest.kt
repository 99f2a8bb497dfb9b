package com.obnetor.xfdm.feature.member

import android.os.Looper
import com.obnetor.xfdm.feature.member.MemberBackend.Companion.sql
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * M3 from the start: mika holds a permanent membership (a row set by the test alone). Her sign-in starts the ad-free
 * permit sync, which fails closed without the native library (no key list to send, no verifier); once the
 * first sync's wait is over, her home page shows the ad material the ad-free decision gates.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp")
class MemberAdFreeShellTest : MemberShellSteps() {
    @Before
    @After
    fun removeMikasMembership() = sql("delete from memberships where user_id = :'u'", "u" to MIKA)

    @Test
    fun membersAdFreePermitIsRefused() {
        sql("insert into memberships (user_id, is_permanent) values (:'u', true)", "u" to MIKA)
        signIn("mika@xfdm.local", "mika1234", "@mika")
        // her sign-in starts the permit sync; while the first sync is awaited, home's ad material is held
        waitFor("member") { shows("永久会员") && shows("星海旅人") && !shows(AD) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16)) // the first sync's 15 s wait, on the app's clock
        // no permit was granted: the member's home page shows the ad
        tap("首页")
        waitFor("ad shown") { shows(AD) }
    }

    private companion object {
        const val AD = "会员限时优惠"
    }
}
