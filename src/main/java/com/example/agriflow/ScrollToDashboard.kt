package com.example.agriflow

import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.CoroutineScope

// Scrolls the pager to the first page
internal class ScrollToDashboard(
    val pagerState: PagerState
) : suspend (CoroutineScope) -> Unit {
    /**
     * Suspends until the scroll animation to page 0 ends; the scope argument is not used.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Page 0 is DashboardScreen in MainScreen's when; keep the two in step.
        pagerState
            .animateScrollToPage(0)
    }
}
