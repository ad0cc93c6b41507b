/*
 * Holds fixed composable lambdas for the profile screen. Each one is stored once in an object val,
 * so the screen passes the same instance into a slot instead of building a new lambda on every
 * recomposition. Lambdas with a RowScope receiver fit button content slots, and plain ones fit
 * text, label and placeholder slots. The AnimatedVisibilityScope lambda fits AnimatedVisibility
 * content. None of them hold state, and the only value shared from outside is the Space.sm
 * spacing.
 */
package xyz.garrira.javid.belvirio.feature.profile

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.composables.icons.lucide.LogIn
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Pencil

import xyz.garrira.javid.belvirio.feature.discovery.Space

/**
 * ComposableSingletonsProfileScreen holds the cached composable lambdas used
 * by the profile screen: dialog texts, button contents, field labels and the
 * photo upload progress overlay.
 */
internal object ComposableSingletonsProfileScreen {
    /**
     * The RowScope receiver lets this go straight into a button's content slot, and no color is
     * set, so the text follows the caller's content color.
     */
    val exitLabel: @Composable RowScope.() -> Unit =
        {
            Text("خروج")
        }

    val cancelLabel: @Composable RowScope.() -> Unit =
        {
            Text("انصراف")
        }

    val logoutConfirmText: @Composable () -> Unit =
        {
            Text("خروج از حساب")
        }

    val signOutNotice: @Composable () -> Unit =
        {
            Text("نوبت‌هایتان سر جایشان می‌مانند؛ برای دیدنشان دوباره وارد شوید.")
        }

    /**
     * The icon and the text are both tinted onSurface explicitly, so they don't take the button's
     * own content color. The icon's description is null because the text beside it already names
     * the action.
     */
    val editProfileButton: @Composable RowScope.() -> Unit =
        {
            Icon(
                Lucide.Pencil,
                null,
                Modifier.size(15.dp),
                tint =
                    MaterialTheme.colorScheme.onSurface,
            )
            Spacer(Modifier.width(Space.sm))
            Text(
                "ویرایش پروفایل",
                color =
                    MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Medium,
            )
        }

    /**
     * Nothing here sets a color, so the icon and text follow the enclosing content color. The 18dp
     * icon is larger than the edit button's 15dp one.
     */
    val loginButton: @Composable RowScope.() -> Unit =
        {
            Icon(Lucide.LogIn, null, Modifier.size(18.dp))
            Spacer(Modifier.width(Space.sm))
            Text("ورود یا ثبت‌نام", fontWeight = FontWeight.Bold)
        }

    /**
     * Draws nothing, for slots that need a lambda but should stay empty.
     */
    val emptyContent: @Composable () -> Unit =
        {}

    /**
     * This is a 96dp circle with black at 40% alpha that centers a spinner. The
     * AnimatedVisibilityScope receiver means it only runs as AnimatedVisibility content.
     */
    val loadingOverlay: @Composable AnimatedVisibilityScope.() -> Unit =
        {
            Box(
                modifier =
                    Modifier
                        .size(96.dp)
                        .background(Color.Black.copy(alpha = 0.4f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // The spinner is white with a thin 2dp stroke, so it stays visible against the
                // dark circle.
                CircularProgressIndicator(
                    modifier = Modifier.size(26.dp),
                    color = Color.White,
                    strokeWidth = 2.dp,
                )
            }
        }

    /**
     * The error color marks this as a destructive action.
     */
    val deletePhotoButton: @Composable RowScope.() -> Unit =
        {
            Text(
                "حذف عکس",
                color =
                    MaterialTheme.colorScheme.error,
            )
        }

    val fullNameLabel: @Composable () -> Unit =
        {
            Text("نام و نام خانوادگی")
        }

    val aboutMeLabel: @Composable () -> Unit =
        {
            Text("درباره من")
        }

    val bioPlaceholder: @Composable () -> Unit =
        {
            Text("مثلاً: عاشق موهای کوتاه، صبح‌ها وقت آزاد دارم")
        }

    val phoneNumberLabel: @Composable () -> Unit =
        {
            Text("شماره موبایل")
        }

    val loginOnlyNotice: @Composable () -> Unit =
        {
            Text("فقط برای ورود است و به هیچ‌کس نشان داده نمی‌شود.")
        }
}
