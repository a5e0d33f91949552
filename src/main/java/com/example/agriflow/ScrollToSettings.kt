package com.example.agriflow

import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.CoroutineScope

// Scrolls the pager to the third page
internal class ScrollToSettings(
    val pagerState: PagerState
) : suspend (CoroutineScope) -> Unit {
    /**
     * Suspends until the scroll animation to page 2 ends; the scope argument is not used.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Page 2 is SettingsScreen in MainScreen's when; keep the two in step.
        pagerState
            .animateScrollToPage(2)
    }
}
