/*
 * Keeps the discovery screen's fixed composable content as stored lambda values: a button label, a
 * three-step guide for business owners, a badge label and an invite row. Each is a val in an
 * object, so every caller gets the same lambda instance to pass into another composable's content
 * slot.
 */
package xyz.garrira.javid.belvirio.feature.discovery

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.composables.icons.lucide.Check
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Search
import com.composables.icons.lucide.Store

internal object ComposableSingletonsDiscoveryUiKt {
    /**
     * The RowScope receiver means this lambda can only be passed to a slot whose content runs
     * inside a row.
     */
    internal val gotItLabel: @Composable (RowScope.() -> Unit) = {
        Text("متوجه شدم", fontWeight = FontWeight.SemiBold)
    }

    /**
     * Renders the steps in order with equal spacing between them and padding around the whole
     * column.
     */
    internal val ownerGuideSteps: @Composable (() -> Unit) = {
        Column(
            Modifier.padding(Space.lg),
            verticalArrangement = Arrangement.spacedBy(Space.md),
        ) {
            OwnerGuideStep(Lucide.Search, "عبارت «نوبت\u200cیار کارفرما» را در مارکت جست\u200cوجو و نصب کنید.")
            OwnerGuideStep(Lucide.Store, "اطلاعات مرکز، خدمات و ساعات کاری خود را ثبت کنید.")
            OwnerGuideStep(Lucide.Check, "مشتریان به صورت آنلاین از شما نوبت می\u200cگیرند.")
        }
    }

    /**
     * onPrimary text colour expects the caller to draw this label on a primary-coloured
     * background.
     */
    internal val bookBadgeLabel: @Composable (() -> Unit) = {
        Text(
            "رزرو",
            Modifier.padding(horizontal = 10.dp, vertical = 3.dp),
            color = MaterialTheme.colorScheme.onPrimary,
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.Bold,
        )
    }

    internal val ownerInviteContent: @Composable (() -> Unit) = {
        Row(Modifier.padding(Space.lg), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the text column all width the icon does not use, so the chevron
            // stays at the row's end.
            Column(Modifier.weight(1f)) {
                Text("صاحب کسب\u200cوکار هستید؟", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(2.dp))
                Text(
                    "مرکزتان را ثبت کنید و آنلاین نوبت بدهید.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Spacer(Modifier.width(Space.sm))
            // A null contentDescription marks the chevron as decorative for accessibility
            // services.
            Icon(chevronIcon, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
