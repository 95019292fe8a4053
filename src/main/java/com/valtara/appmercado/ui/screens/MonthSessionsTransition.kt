/*
 * Gives the animated content, keyed by a Boolean, a cross-fade: the new content fades in while the
 * old content fades out, and both take 180 ms.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween

internal object MonthSessionsTransition : (AnimatedContentTransitionScope<Boolean>) -> ContentTransform {
    override fun invoke(scope: AnimatedContentTransitionScope<Boolean>): ContentTransform =
        fadeIn(tween(180)) togetherWith fadeOut(tween(180))
}
