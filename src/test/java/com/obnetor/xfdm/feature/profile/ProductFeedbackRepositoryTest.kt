/*
 * Runs the product-feedback flow end to end against the test backend, as a user signed up fresh
 * for this run. It wires a real ProductFeedbackRepositoryImpl over the Supabase remote data
 * source, with one ProductFeedbackEnvProvider shared by both. The order matters: the seeded issue
 * is matched, supported and checked, then the same input is filed twice. The first filing, not
 * marked distinct, only offers duplicates. The second, marked distinct, creates the issue, which
 * then gets an occurrence and must show up in the user's own list and detail.
 */
package com.obnetor.xfdm.feature.profile

import app.feedback.AddProductIssueOccurrenceInput
import app.feedback.CreateIssueResult
import app.feedback.CreateProductIssueInput
import app.feedback.DuplicateCheckResult
import app.feedback.FeedbackListResult
import app.feedback.IssueDetailResult
import app.feedback.ProductIssueResult
import app.feedback.ProductIssueSummary
import app.feedback.SemanticMatchResult
import com.obnetor.xfdm.data.repository.feedback.ProductFeedbackRepositoryImpl
import com.obnetor.xfdm.data.supabase.avatar.AvatarPublicUrlResolver
import com.obnetor.xfdm.data.supabase.feedback.ProductFeedbackEnvProvider
import com.obnetor.xfdm.data.supabase.feedback.ProductFeedbackResponseParser
import com.obnetor.xfdm.data.supabase.feedback.SupabaseProductFeedbackRemoteDataSource
import com.obnetor.xfdm.domain.model.feedback.FeedbackRouteMode
import com.obnetor.xfdm.domain.model.feedback.ProductIssueArea
import com.obnetor.xfdm.domain.model.feedback.ProductIssueType
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ProductFeedbackRepositoryTest {
    @Test
    fun matchesSupportsCreatesAddsAnOccurrenceAndListsMyIssues() = runBlocking {
        val backend = AccountBackend()
        // Base-36 milliseconds make the user name, email and later the title new on every run, so
        // sign-up does not collide with an earlier run: 1000 ms would give "rs", so the name would
        // be "frs".
        val name = "f" + System.currentTimeMillis().toString(36)
        backend.users.signUp("$name@xfdm.local", "first-pass1", name)
        // One env instance goes to both the data source and the repository, so they read the same
        // backend context.
        val env = ProductFeedbackEnvProvider(backend.context)
        val feedback = ProductFeedbackRepositoryImpl(
            SupabaseProductFeedbackRemoteDataSource(backend.postgrest, ProductFeedbackResponseParser(AvatarPublicUrlResolver(backend.client)), env), env)
        // the seeded, published danmaku issue is matched, supported, and offered when a like one is filed
        val seeded = "bbbbbbbb-0000-4000-8000-000000000001"
        // The cast makes any result other than Success fail the test with a ClassCastException,
        // before the assertion runs.
        val matched = feedback.matchIssues("弹幕加载缓慢", ProductIssueArea.Danmaku) as SemanticMatchResult.Success
        assertTrue(matched.candidates.any { it.publicId == seeded })
        assertEquals(ProductIssueResult.Success, feedback.supportIssue(seeded))
        // Reading the issue back after supportIssue checks that the support was stored, not just
        // that the call returned Success.
        assertTrue((feedback.getIssue(seeded) as IssueDetailResult.Success).detail.supported)

        // The run's name in the title keeps this issue apart from ones filed by earlier runs, and
        // lets the detail check below match it exactly.
        val title = "部分剧集弹幕加载缓慢 $name"
        // Each call builds a fresh random UUID string, so the two filings differ only in that id
        // and the distinct flag.
        fun input(distinct: Boolean) = CreateProductIssueInput(title, "打开就卡住", ProductIssueType.Bug, ProductIssueArea.Danmaku,
            UUID.randomUUID().toString(), distinct, FeedbackRouteMode.Off, null)
        // With distinct false, the similar seeded issue makes createIssue stop at
        // PossibleDuplicate instead of creating anything.
        val offered = feedback.createIssue(input(false)) as DuplicateCheckResult.PossibleDuplicate
        assertTrue(offered.candidates.any { it.publicId == seeded })
        // the user confirms theirs is another problem
        val created = feedback.createIssue(input(true)) as DuplicateCheckResult.Created
        assertEquals(CreateIssueResult.Success, feedback.addOccurrence(AddProductIssueOccurrenceInput(created.publicId, "又遇到了", UUID.randomUUID().toString())))
        // Each item is cast to ProductIssueSummary, so a list that held any other item type would
        // fail here.
        val mine = feedback.listMyIssues(1, 20) as FeedbackListResult.Success
        assertTrue(mine.items.any { (it as ProductIssueSummary).publicId == created.publicId })
        val detail = (feedback.getIssue(created.publicId) as IssueDetailResult.Success).detail
        // Two occurrences are expected: one from the creation and one from the addOccurrence call
        // above.
        assertTrue(detail.title == title && detail.isMine && detail.occurrences.size == 2)
        // The backend database is closed only on success; a failed assertion leaves it open.
        backend.db.close()
    }
}
