package com.example.agriflow

import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.CoroutineScope

// Scrolls the pager to the second page
internal class ScrollToBatches(
    val pagerState: PagerState
) : suspend (CoroutineScope) -> Unit {
    /**
     * Suspends until the scroll animation to page 1 ends; the scope argument is not used.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Page 1 is SlotsScreen in MainScreen's when; keep the two in step.
        pagerState
            .animateScrollToPage(1)
    }
}
