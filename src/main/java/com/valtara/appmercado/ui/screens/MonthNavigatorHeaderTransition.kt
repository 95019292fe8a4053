/*
 * Supplies the AnimatedContent transition for a String-keyed header. Each time the string changes,
 * the new text fades in while the old text fades out at the same time, using the default fade
 * specs.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith

internal object MonthNavigatorHeaderTransition :
    (AnimatedContentTransitionScope<String>) -> ContentTransform {
    override fun invoke(scope: AnimatedContentTransitionScope<String>): ContentTransform {
        return fadeIn() togetherWith fadeOut()
    }
}
