/*
 * Keeps reusable composable lambdas as fixed values in nested objects, so the same instances can
 * be passed as slot content. The RowScope lambdas fit slots that take row content, and the plain
 * ones fit icons or bodies. Texts and sizes are fixed, and colors come from MaterialTheme at
 * composition.
 */
package com.example.squarechatmobile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

object ComposableSingletons {

    object MainActivityKt {

        /**
         * The RowScope receiver means this can only run as row content. The label uses the smaller
         * labelMedium style.
         */
        val deelAppText: @Composable (RowScope.() -> Unit) = {
            Text(
                    "Deel app",
                    style = MaterialTheme.typography.labelMedium,
                )
        }

        /**
         * Same receiver as deelAppText, but with the default text style.
         */
        val deelLinkText: @Composable (RowScope.() -> Unit) = {
            Text("Deel link")
        }

        /**
         * An unsized, untinted arrow. "Back" is the description given to accessibility services.
         */
        val backIcon:@Composable (() -> Unit) = {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
        }

        /**
         * A centered column with a small spinner above the app name and a dimmed status line.
         */
        val sessionCheckContent: @Composable () -> Unit = {
            Column(
                modifier =
                    Modifier.padding(
                        horizontal = 20.dp,
                        vertical = 18.dp,
                    ),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(22.dp),
                    strokeWidth = 2.5.dp,
                )
                Spacer(modifier = Modifier.height(10.dp))
                Text(
                    text = "SquareChat Mobile",
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelLarge,
                )
                Spacer(modifier = Modifier.height(4.dp))
                // Alpha 0.75 on onSurface makes this line secondary to the title above.
                Text(
                    text = "Session check...",
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.75f),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        /**
         * A variant of backIcon, enlarged to 32 dp and tinted with the theme's primary color.
         */
        val backIconSized: @Composable (() -> Unit) = {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Back",
                modifier = Modifier.size(32.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
        }
    }
}
