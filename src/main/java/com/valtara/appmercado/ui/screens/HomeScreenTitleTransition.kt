/*
 * Supplies a cross-fade for AnimatedContent on a Boolean target: the incoming content rises from
 * alpha 0 while the outgoing content drops to 0, and both start at once with no delay.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.animation.togetherWith

/**
 * Transição de fade (180 ms) usada pelo [androidx.compose.animation.AnimatedContent]
 * do `HomeScreen`.
 */
internal object HomeScreenTitleTransition : (
    androidx.compose.animation.AnimatedContentTransitionScope<Boolean>
) -> androidx.compose.animation.ContentTransform {
    /**
     * transitionScope is not read, so the same transform applies both from false to true and from
     * true to false. togetherWith joins the enter and exit into one ContentTransform.
     */
    override fun invoke(
        transitionScope: androidx.compose.animation.AnimatedContentTransitionScope<Boolean>
    ): androidx.compose.animation.ContentTransform =
        (androidx.compose.animation.fadeIn(
            animationSpec = androidx.compose.animation.core.tween(
                durationMillis = 180,
                delayMillis = 0
            ),
            initialAlpha = 0f
        ) togetherWith androidx.compose.animation.fadeOut(
            animationSpec = androidx.compose.animation.core.tween(
                durationMillis = 180,
                delayMillis = 0
            ),
            targetAlpha = 0f
        ))
}
