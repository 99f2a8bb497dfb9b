/*
 * Declares top-level external functions on this file's facade class and binds their
 * implementations in a property initializer. That initializer runs during class initialization,
 * which the JVM performs before any of these functions is first called. Each declaration fixes a
 * JVM signature, so renaming, reordering or retyping a parameter, or changing a return type,
 * changes the signature the registered implementation has to match. Callbacks are typed
 * Function1<*, *> or Function0<*>, so the compiler accepts any lambda of the right arity and
 * checks neither its argument nor its result type. ContinueWatchingItemContent calls p0 for its
 * label and progress and q0 for its click target.
 */
package com.obnetor.xfdm.feature.home

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.obnetor.xfdm.core.ui.component.ButtonStyle
import com.obnetor.xfdm.core.ui.component.XfdmErrorDiagnostics
import app.home.HomeAnnouncement
import app.home.HomeFeed
import history.WatchHistoryEntry
import miaomiaohuan0.DtcLoader
import miaomiaohuan0.hidden.Hidden0

// The facade class (HomeScreenKt) that holds the functions declared in this file.
private val homeScreenClass: Class<*> = object {}.javaClass.enclosingClass

// Binds the native implementations of the functions below when the facade class is initialized.
@Suppress("unused")
private val nativesRegistered: Unit = run {
    // This relies on homeScreenClass being declared earlier in the file, because top-level
    // initializers run in declaration order.
    DtcLoader.registerNativesForClass(4, homeScreenClass)
    // Runs in the same initializer right after the registration call, with the same class object.
    Hidden0.special_clinit_4_770(homeScreenClass)
    // The block yields Unit to match the property's type. The property is never read, hence the
    // unused suppression.
    Unit
}

// Functions declared as returning Unit? return the kotlin.Unit object instead of void,
// matching the signatures of the registered native implementations.

external fun A(animeId: Long): Unit?

external fun B(): Unit?

external fun C(): Unit?

external fun D(items: List<*>, onItemClick: Function1<*, *>, listScope: LazyListScope): Unit?

external fun E(
    feed: HomeFeed,
    onClickAnime: Function1<*, *>,
    itemScope: LazyItemScope,
    composer: Composer,
    changed: Int,
): Unit?

external fun F(
    title: String,
    sectionKey: String,
    onSectionClick: Function1<*, *>,
    subtitle: String,
    items: List<*>,
    totalCount: Int,
    onItemClick: Function1<*, *>,
    section: HomeSection,
    itemScope: LazyItemScope,
    composer: Composer,
    changed: Int,
): Unit?

external fun G(): Unit?

external fun H(
    state: HomeContentState.Content,
    isDetailLoading: Boolean,
    isRefreshingHome: Boolean,
    todayScheduleTotalCount: Int,
    todayScheduleProgress: Float,
    onClickAnime: Function1<*, *>,
    onClickContinueWatching: Function1<*, *>,
    onPushContinueWatching: Function1<*, *>,
    onDismissRecommendedAnnouncement: Function1<*, *>,
    onClearHistory: Function1<*, *>,
    onSectionClick: Function1<*, *>,
    onScheduleClick: Function1<*, *>,
    serviceStatusUiState: HomeServiceStatusUiState,
    onRetryServiceStatus: Function0<*>,
    composer: Composer,
    changed: Int,
    changed1: Int,
)

/**
 * Has exactly the same parameter list as x, in the same order, ending in a LazyListScope rather
 * than a Composer and change flags.
 */
external fun I(
    announcements: List<*>,
    continueWatching: List<*>,
    serviceStatusUiState: HomeServiceStatusUiState,
    state: HomeContentState.Content,
    isDetailLoading: Boolean,
    feed: HomeFeed,
    todayScheduleTotalCount: Int,
    onClickAnime: Function1<*, *>,
    onClickContinueWatching: Function1<*, *>,
    onPushContinueWatching: Function1<*, *>,
    onDismissRecommendedAnnouncement: Function1<*, *>,
    hasRecentHistory: Boolean,
    onClearHistory: Function1<*, *>,
    onSectionClick: Function1<*, *>,
    onRetryServiceStatus: Function0<*>,
    onScheduleClick: Function1<*, *>,
    listScope: LazyListScope,
): Unit?

external fun J(
    announcements: List<*>,
    onDismissRecommendedAnnouncement: Function1<*, *>,
    onClickAnnouncement: Function1<*, *>,
    enabled: Boolean,
    itemScope: LazyItemScope,
    composer: Composer,
    changed: Int,
): Unit?

external fun K(announcement: HomeAnnouncement): Any?

external fun L(
    serviceStatusUiState: HomeServiceStatusUiState,
    onRetryServiceStatus: Function0<*>,
    itemScope: LazyItemScope,
    composer: Composer,
    changed: Int,
): Unit?

external fun M(
    state: HomeContentState.Content,
    onClick: Function1<*, *>,
    itemScope: LazyItemScope,
    composer: Composer,
    changed: Int,
): Unit?

external fun N(
    feed: HomeFeed,
    onClickAnime: Function1<*, *>,
    itemScope: LazyItemScope,
    composer: Composer,
    changed: Int,
): Unit?

external fun O(
    onClearHistory: Function1<*, *>,
    feed: HomeFeed,
    onClickContinueWatching: Function1<*, *>,
    itemScope: LazyItemScope,
    composer: Composer,
    changed: Int,
): Unit?

external fun P(onClick: Function1<*, *>): Unit?

external fun Q(
    feed: HomeFeed,
    onClickAnime: Function1<*, *>,
    itemScope: LazyItemScope,
    composer: Composer,
    changed: Int,
): Unit?

external fun R(
    feed: HomeFeed,
    onClickAnime: Function1<*, *>,
    itemScope: LazyItemScope,
    composer: Composer,
    changed: Int,
): Unit?

external fun S(
    state: HomeContentState.Content,
    isDetailLoading: Boolean,
    isRefreshingHome: Boolean,
    todayScheduleTotalCount: Int,
    todayScheduleProgress: Float,
    onClickAnime: Function1<*, *>,
    onClickContinueWatching: Function1<*, *>,
    onPushContinueWatching: Function1<*, *>,
    onDismissRecommendedAnnouncement: Function1<*, *>,
    onClearHistory: Function1<*, *>,
    onSectionClick: Function1<*, *>,
    onScheduleClick: Function1<*, *>,
    serviceStatusUiState: HomeServiceStatusUiState,
    onRetryServiceStatus: Function0<*>,
    changed: Int,
    changed1: Int,
    composer: Composer,
    force: Int,
): Unit?

external fun T(
    entries: List<*>,
    onClickContinueWatching: Function1<*, *>,
    composer: Composer,
    changed: Int,
)

/**
 * Takes a list, a click callback and a LazyListScope, the same three-part shape as D, with no
 * Composer or Int flags.
 */
external fun U(entries: List<*>, onClickContinueWatching: Function1<*, *>, listScope: LazyListScope): Unit?

external fun V(entry: WatchHistoryEntry): Any?

external fun W(
    entries: List<*>,
    onClickContinueWatching: Function1<*, *>,
    changed: Int,
    composer: Composer,
    force: Int,
): Unit?

external fun X(
    sections: List<*>,
    selectedIndex: Int,
    onSelect: Function1<*, *>,
    modifier: Modifier,
    composer: Composer,
    changed: Int,
    default: Int,
)

/**
 * Y and i share one parameter list: X's parameters with composer moved after the Int flags and an
 * extra trailing force Int. X itself ends with composer, changed, default. The same reordering
 * links T to W and c, and H to S and b.
 */
external fun Y(
    sections: List<*>,
    selectedIndex: Int,
    onSelect: Function1<*, *>,
    modifier: Modifier,
    changed: Int,
    default: Int,
    composer: Composer,
    force: Int,
): Unit?

external fun Z(
    contentState: HomeContentState,
    isDetailLoading: Boolean,
    isRefreshingHome: Boolean,
    modifier: Modifier,
    onClickAnime: Function1<*, *>,
    onClickContinueWatching: Function1<*, *>,
    onRetry: Function0<*>,
    onGlobalSearchClick: Function0<*>,
    isTvLayout: Boolean,
    onPushContinueWatching: Function1<*, *>,
    onDismissRecommendedAnnouncement: Function1<*, *>,
    onClearHistory: Function1<*, *>,
    onSectionClick: Function1<*, *>,
    onScheduleClick: Function1<*, *>,
    onRefreshHome: Function0<*>,
    onOpenSchedule: Function0<*>,
    serviceStatusUiState: HomeServiceStatusUiState,
    onRetryServiceStatus: Function0<*>,
    diagnostics: XfdmErrorDiagnostics,
    buttonStyle: ButtonStyle,
    contentPadding: PaddingValues,
    composer: Composer,
    changed: Int,
    changed1: Int,
    changed2: Int,
    default: Int,
)

/**
 * a and n0 each take a single PlaybackTarget, the type returned by q0 and y0.
 */
external fun a(target: PlaybackTarget): Unit?

external fun a0(animeId: Long): Unit?

external fun b(
    state: HomeContentState.Content,
    isDetailLoading: Boolean,
    isRefreshingHome: Boolean,
    todayScheduleTotalCount: Int,
    todayScheduleProgress: Float,
    onClickAnime: Function1<*, *>,
    onClickContinueWatching: Function1<*, *>,
    onPushContinueWatching: Function1<*, *>,
    onDismissRecommendedAnnouncement: Function1<*, *>,
    onClearHistory: Function1<*, *>,
    onSectionClick: Function1<*, *>,
    onScheduleClick: Function1<*, *>,
    serviceStatusUiState: HomeServiceStatusUiState,
    onRetryServiceStatus: Function0<*>,
    changed: Int,
    changed1: Int,
    composer: Composer,
    force: Int,
): Unit?

external fun b0(animeId: Long): Unit?

external fun c(
    entries: List<*>,
    onClickContinueWatching: Function1<*, *>,
    changed: Int,
    composer: Composer,
    force: Int,
): Unit?

external fun c0(): Unit?

external fun d(announcement: HomeAnnouncement): Unit?

external fun d0(): Unit?

external fun e(
    onClearHistory: Function1<*, *>,
    feed: HomeFeed,
    onClickContinueWatching: Function1<*, *>,
    itemScope: LazyItemScope,
    composer: Composer,
    changed: Int,
): Unit?

external fun e0(
    contentState: HomeContentState,
    onRetry: Function0<*>,
    diagnostics: XfdmErrorDiagnostics,
    buttonStyle: ButtonStyle,
    isDetailLoading: Boolean,
    isRefreshingHome: Boolean,
    todayScheduleTotalCount: Int,
    todayScheduleProgress: Float,
    onClickAnime: Function1<*, *>,
    onClickContinueWatching: Function1<*, *>,
    onPushContinueWatching: Function1<*, *>,
    onDismissRecommendedAnnouncement: Function1<*, *>,
    onClearHistory: Function1<*, *>,
    onSectionClick: Function1<*, *>,
    onScheduleClick: Function1<*, *>,
    serviceStatusUiState: HomeServiceStatusUiState,
    onRetryServiceStatus: Function0<*>,
    boxScope: BoxScope,
    composer: Composer,
    changed: Int,
): Unit?

external fun f(
    state: HomeContentState.Content,
    onClick: Function1<*, *>,
    itemScope: LazyItemScope,
    composer: Composer,
    changed: Int,
): Unit?

external fun f0(
    onRetry: Function0<*>,
    diagnostics: XfdmErrorDiagnostics,
    buttonStyle: ButtonStyle,
    isDetailLoading: Boolean,
    isRefreshingHome: Boolean,
    todayScheduleTotalCount: Int,
    todayScheduleProgress: Float,
    onClickAnime: Function1<*, *>,
    onClickContinueWatching: Function1<*, *>,
    onPushContinueWatching: Function1<*, *>,
    onDismissRecommendedAnnouncement: Function1<*, *>,
    onClearHistory: Function1<*, *>,
    onSectionClick: Function1<*, *>,
    onScheduleClick: Function1<*, *>,
    serviceStatusUiState: HomeServiceStatusUiState,
    onRetryServiceStatus: Function0<*>,
    contentState: HomeContentState,
    composer: Composer,
    changed: Int,
): Unit?

external fun g(): Unit?

external fun g0(
    contentState: HomeContentState,
    isDetailLoading: Boolean,
    isRefreshingHome: Boolean,
    modifier: Modifier,
    onClickAnime: Function1<*, *>,
    onClickContinueWatching: Function1<*, *>,
    onRetry: Function0<*>,
    onGlobalSearchClick: Function0<*>,
    isTvLayout: Boolean,
    onPushContinueWatching: Function1<*, *>,
    onDismissRecommendedAnnouncement: Function1<*, *>,
    onClearHistory: Function1<*, *>,
    onSectionClick: Function1<*, *>,
    onScheduleClick: Function1<*, *>,
    onRefreshHome: Function0<*>,
    onOpenSchedule: Function0<*>,
    serviceStatusUiState: HomeServiceStatusUiState,
    onRetryServiceStatus: Function0<*>,
    diagnostics: XfdmErrorDiagnostics,
    buttonStyle: ButtonStyle,
    contentPadding: PaddingValues,
    changed: Int,
    changed1: Int,
    changed2: Int,
    default: Int,
    composer: Composer,
    force: Int,
): Unit?

external fun h(
    onRetry: Function0<*>,
    diagnostics: XfdmErrorDiagnostics,
    buttonStyle: ButtonStyle,
    isDetailLoading: Boolean,
    isRefreshingHome: Boolean,
    todayScheduleTotalCount: Int,
    todayScheduleProgress: Float,
    onClickAnime: Function1<*, *>,
    onClickContinueWatching: Function1<*, *>,
    onPushContinueWatching: Function1<*, *>,
    onDismissRecommendedAnnouncement: Function1<*, *>,
    onClearHistory: Function1<*, *>,
    onSectionClick: Function1<*, *>,
    onScheduleClick: Function1<*, *>,
    serviceStatusUiState: HomeServiceStatusUiState,
    onRetryServiceStatus: Function0<*>,
    contentState: HomeContentState,
    composer: Composer,
    changed: Int,
): Unit?

external fun h0(): Unit?

external fun i(
    sections: List<*>,
    selectedIndex: Int,
    onSelect: Function1<*, *>,
    modifier: Modifier,
    changed: Int,
    default: Int,
    composer: Composer,
    force: Int,
): Unit?

external fun i0(): Unit?

external fun j(id: String): Unit?

external fun j0(section: HomeSection): Unit?

external fun k(id: String): Unit?

external fun k0(id: String): Unit?

external fun l(
    items: List<*>,
    totalCount: Int,
    onItemClick: Function1<*, *>,
    sectionKey: String,
    columnCount: Int,
    itemScope: LazyItemScope,
    composer: Composer,
    changed: Int,
): Unit?

external fun l0(id: String): Unit?

external fun m(announcement: HomeAnnouncement): Any?

external fun m0(announcement: HomeAnnouncement): Unit?

external fun n(
    contentState: HomeContentState,
    onRetry: Function0<*>,
    diagnostics: XfdmErrorDiagnostics,
    buttonStyle: ButtonStyle,
    isDetailLoading: Boolean,
    isRefreshingHome: Boolean,
    todayScheduleTotalCount: Int,
    todayScheduleProgress: Float,
    onClickAnime: Function1<*, *>,
    onClickContinueWatching: Function1<*, *>,
    onPushContinueWatching: Function1<*, *>,
    onDismissRecommendedAnnouncement: Function1<*, *>,
    onClearHistory: Function1<*, *>,
    onSectionClick: Function1<*, *>,
    onScheduleClick: Function1<*, *>,
    serviceStatusUiState: HomeServiceStatusUiState,
    onRetryServiceStatus: Function0<*>,
    boxScope: BoxScope,
    composer: Composer,
    changed: Int,
): Unit?

external fun n0(target: PlaybackTarget): Unit?

external fun o(
    serviceStatusUiState: HomeServiceStatusUiState,
    onRetryServiceStatus: Function0<*>,
    itemScope: LazyItemScope,
    composer: Composer,
    changed: Int,
): Unit?

external fun o0(): Unit?

external fun p(): Unit?

external fun p0(entry: WatchHistoryEntry): Float

/**
 * q and g0 take Z's twenty-one leading parameters unchanged, then changed, changed1, changed2 and
 * default, then composer and force. This is the same reordering seen with Y and i.
 */
external fun q(
    contentState: HomeContentState,
    isDetailLoading: Boolean,
    isRefreshingHome: Boolean,
    modifier: Modifier,
    onClickAnime: Function1<*, *>,
    onClickContinueWatching: Function1<*, *>,
    onRetry: Function0<*>,
    onGlobalSearchClick: Function0<*>,
    isTvLayout: Boolean,
    onPushContinueWatching: Function1<*, *>,
    onDismissRecommendedAnnouncement: Function1<*, *>,
    onClearHistory: Function1<*, *>,
    onSectionClick: Function1<*, *>,
    onScheduleClick: Function1<*, *>,
    onRefreshHome: Function0<*>,
    onOpenSchedule: Function0<*>,
    serviceStatusUiState: HomeServiceStatusUiState,
    onRetryServiceStatus: Function0<*>,
    diagnostics: XfdmErrorDiagnostics,
    buttonStyle: ButtonStyle,
    contentPadding: PaddingValues,
    changed: Int,
    changed1: Int,
    changed2: Int,
    default: Int,
    composer: Composer,
    force: Int,
): Unit?

external fun q0(entry: WatchHistoryEntry): PlaybackTarget

/**
 * r and w0 share the (onSectionClick, section) pair. u0, F and v0 also take both a section
 * callback and a HomeSection.
 */
external fun r(onSectionClick: Function1<*, *>, section: HomeSection): Unit?

external fun r0(feed: HomeFeed, includeHistory: Boolean): List<*>

/**
 * s has the same five parameters as E, N, Q, R and z: a HomeFeed, an anime click callback, a
 * LazyItemScope, the Composer and one changed Int.
 */
external fun s(
    feed: HomeFeed,
    onClickAnime: Function1<*, *>,
    itemScope: LazyItemScope,
    composer: Composer,
    changed: Int,
): Unit?

external fun s0(entry: WatchHistoryEntry): Float

/**
 * t and P each take only an onClick callback.
 */
external fun t(onClick: Function1<*, *>): Unit?

external fun t0(modifier: Modifier, fraction: Float): Modifier

/**
 * u, A, a0 and b0 each take a single Long animeId.
 */
external fun u(animeId: Long): Unit?

external fun u0(
    listScope: LazyListScope,
    title: String,
    subtitle: String,
    sectionKey: String,
    section: HomeSection,
    items: List<*>,
    totalCount: Int,
    onItemClick: Function1<*, *>,
    onSectionClick: Function1<*, *>,
)

/**
 * v and j0 each take one HomeSection and nothing else.
 */
external fun v(section: HomeSection): Unit?

external fun v0(
    title: String,
    sectionKey: String,
    onSectionClick: Function1<*, *>,
    subtitle: String,
    items: List<*>,
    totalCount: Int,
    onItemClick: Function1<*, *>,
    section: HomeSection,
    itemScope: LazyItemScope,
    composer: Composer,
    changed: Int,
): Unit?

external fun w(entry: WatchHistoryEntry): Any?

external fun w0(onSectionClick: Function1<*, *>, section: HomeSection): Unit?

external fun x(
    announcements: List<*>,
    continueWatching: List<*>,
    serviceStatusUiState: HomeServiceStatusUiState,
    state: HomeContentState.Content,
    isDetailLoading: Boolean,
    feed: HomeFeed,
    todayScheduleTotalCount: Int,
    onClickAnime: Function1<*, *>,
    onClickContinueWatching: Function1<*, *>,
    onPushContinueWatching: Function1<*, *>,
    onDismissRecommendedAnnouncement: Function1<*, *>,
    hasRecentHistory: Boolean,
    onClearHistory: Function1<*, *>,
    onSectionClick: Function1<*, *>,
    onRetryServiceStatus: Function0<*>,
    onScheduleClick: Function1<*, *>,
    listScope: LazyListScope,
): Unit?

external fun x0(
    items: List<*>,
    totalCount: Int,
    onItemClick: Function1<*, *>,
    sectionKey: String,
    columnCount: Int,
    itemScope: LazyItemScope,
    composer: Composer,
    changed: Int,
): Unit?

external fun y(
    announcements: List<*>,
    onDismissRecommendedAnnouncement: Function1<*, *>,
    onClickAnnouncement: Function1<*, *>,
    enabled: Boolean,
    itemScope: LazyItemScope,
    composer: Composer,
    changed: Int,
): Unit?

external fun y0(entry: WatchHistoryEntry): PlaybackTarget

/**
 * Because six functions share this signature, calling the wrong one still compiles, so only the
 * name decides which implementation runs.
 */
external fun z(
    feed: HomeFeed,
    onClickAnime: Function1<*, *>,
    itemScope: LazyItemScope,
    composer: Composer,
    changed: Int,
): Unit?
