/*
 * Renders the list element at an index as a video participant card with the shared world and local
 * username.
 */
package com.example.squarechatmobile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class VideoParticipantItemContent(
    private val items: List<Any?>,
    private val world: World,
    private val localUsername: String,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Elements must be VideoParticipantUi, or this cast throws.
        val participant = items[index] as VideoParticipantUi
        VideoParticipantCard(
            world = world,
            participant = participant,
            localUsername = localUsername
        )
    }
}
