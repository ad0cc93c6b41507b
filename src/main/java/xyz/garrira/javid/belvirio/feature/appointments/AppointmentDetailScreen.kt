package xyz.garrira.javid.belvirio.feature.appointments

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.composables.icons.lucide.Clock
import com.composables.icons.lucide.Lucide
import kotlin.time.Clock as KotlinClock
import org.koin.compose.viewmodel.koinViewModel
import xyz.garrira.javid.belvirio.core.ui.components.ToastyHost
import xyz.garrira.javid.belvirio.feature.appointments.ComposableSingletonsAppointmentDetailScreenKt as Labels
import xyz.garrira.javid.belvirio.feature.discovery.Space
import xyz.garrira.javid.belvirio.feature.discovery.toPersianDigits

/** One appointment of the visitor: its status and time, cancel, resume payment, open the business. */
@Composable
fun AppointmentDetailScreen(
    appointmentId: Long,
    onBack: () -> Unit,
    onOpenBusiness: (Long) -> Unit,
    onResumeBooking: (businessId: Long, appointmentId: Long) -> Unit,
    viewModel: AppointmentDetailViewModel = koinViewModel(),
) {
    val state by viewModel.state.collectAsState()
    val snackbar = remember { SnackbarHostState() }
    var askCancel by remember { mutableStateOf(false) }
    LaunchedEffect(appointmentId) { viewModel.load(appointmentId) }
    LaunchedEffect(Unit) { viewModel.messages.collect(AppointmentDetailMessageCollector(snackbar)) }

    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.statusBars)) {
            Row(Modifier.height(56.dp).padding(horizontal = Space.xs), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = "بازگشت")
                }
                Text("جزئیات نوبت", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            }
            val dto = state.appointment
            when {
                dto == null && state.isLoading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
                dto == null -> Message(state.errorMessage.orEmpty())
                else -> Column(
                    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(Space.page),
                    verticalArrangement = Arrangement.spacedBy(Space.md),
                ) {
                    Text(dto.business.title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                    StatusChip(dto.status)
                    Line("زمان نوبت", dto.dateLine())
                    if (showsCountdown(dto.status)) {
                        InfoChip(Lucide.Clock, timeLeftLabel(KotlinClock.System.now().toEpochMilliseconds(), dto.appointmentDate))
                    }
                    dto.queuePosition?.let { Line("نوبت در صف", it.toPersianDigits()) }
                    if (dto.selectedServices.isNotEmpty()) Line("خدمت", dto.selectedServices.joinToString("، "))
                    dto.description?.takeIf { it.isNotBlank() }?.let { Line("توضیح", it) }
                    depositMethodLabel(dto.depositPaymentMethod)?.let { Line("پرداخت بیعانه", it) }
                    dto.paymentReference?.takeIf { it.isNotBlank() }?.let { Line("شماره پیگیری", it.toPersianDigits()) }
                    if (dto.status == "LOCKED") {
                        Button(
                            onClick = { onResumeBooking(dto.business.id, dto.id) },
                            modifier = Modifier.fillMaxWidth(),
                            content = Labels.completePaymentLabel,
                        )
                    }
                    OutlinedButton(
                        onClick = { onOpenBusiness(dto.business.id) },
                        modifier = Modifier.fillMaxWidth(),
                        content = Labels.businessPageLabel,
                    )
                    if (dto.canCancelAt(KotlinClock.System.now().toEpochMilliseconds())) {
                        TextButton(onClick = { askCancel = true }, enabled = !state.cancelling, modifier = Modifier.fillMaxWidth()) {
                            if (state.cancelling) CircularProgressIndicator(Modifier.padding(2.dp)) else Text("لغو نوبت", color = MaterialTheme.colorScheme.error)
                        }
                    }
                }
            }
        }
        ToastyHost(snackbar, Modifier.align(Alignment.TopCenter))
    }
    if (askCancel) {
        AlertDialog(
            onDismissRequest = { askCancel = false },
            title = Labels.cancelDialogTitle,
            text = Labels.cancelDialogText,
            confirmButton = {
                TextButton(onClick = { askCancel = false; viewModel.cancel() }, content = Labels.confirmCancelLabel)
            },
            dismissButton = {
                TextButton(onClick = { askCancel = false }, content = Labels.dismissCancelLabel)
            },
        )
    }
}

@Composable
private fun Line(label: String, value: String) {
    Column {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        Text(value, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
    }
}
