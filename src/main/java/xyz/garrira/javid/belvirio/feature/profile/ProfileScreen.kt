/*
 * Builds the visitor's profile page from ProfileViewModel's state, with local flags (editing,
 * askSignOut, cropping) that open the edit sheet, the sign-out dialog and the cropper, all drawn
 * after the main Box. A picked photo is decoded, held with its bytes in cropping, shown in
 * ImageCropperDialog, and the cropped JPEG goes to setPhoto. The view model's messages reach the
 * screen through the snackbar state that ToastyHost draws, and refresh runs on every resume. Theme
 * and insurance rows read their own holders, and the edit sheet closes through the callback it
 * gives to save.
 */
package xyz.garrira.javid.belvirio.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import kotlinx.coroutines.launch
import org.koin.compose.viewmodel.koinViewModel
import xyz.garrira.javid.belvirio.core.state.AppThemeMode
import xyz.garrira.javid.belvirio.core.state.ThemeStateHolder
import xyz.garrira.javid.belvirio.core.ui.components.ImageCropperDialog
import xyz.garrira.javid.belvirio.core.ui.components.ToastyHost
import xyz.garrira.javid.belvirio.core.utils.rememberImagePicker
import xyz.garrira.javid.belvirio.core.utils.toImageBitmapOrNull
import xyz.garrira.javid.belvirio.data.remoteDataSource.profile.BIO_MAX_LENGTH
import xyz.garrira.javid.belvirio.feature.booking.PrimaryAction
import xyz.garrira.javid.belvirio.feature.discovery.Space
import xyz.garrira.javid.belvirio.feature.discovery.toPersianDigits
import xyz.garrira.javid.belvirio.feature.more.MyInsuranceViewModel
import xyz.garrira.javid.belvirio.feature.profile.ComposableSingletonsProfileScreen as Labels

/** The visitor's own page: who they are, their counts, appearance, insurance, links, sign-out. */
@Composable
fun ProfileScreen(
    viewModel: ProfileViewModel,
    onAboutUs: () -> Unit,
    onOpenAppointments: () -> Unit,
    onOpenSaved: () -> Unit,
    onOpenFollowing: () -> Unit,
    onOpenLogin: () -> Unit,
    insuranceViewModel: MyInsuranceViewModel = koinViewModel(),
) {
    val state by viewModel.state.collectAsState()
    val snackbar = remember { SnackbarHostState() }
    // rememberSaveable keeps an open edit sheet across activity recreation, while askSignOut and
    // cropping use plain remember and reset then.
    var editing by rememberSaveable { mutableStateOf(false) }
    var askSignOut by remember { mutableStateOf(false) }
    // Holds the original bytes next to the decoded bitmap because the cropper takes both; null
    // means no cropper is shown.
    var cropping by remember { mutableStateOf<Pair<ByteArray, ImageBitmap>?>(null) }
    // Bytes that fail to decode leave cropping null, so nothing opens.
    val picker = rememberImagePicker { bytes ->
        bytes.toImageBitmapOrNull()?.let { cropping = bytes to it }
    }
    // Keyed on Unit, so collection starts once for as long as the screen stays composed; each
    // message goes to the shared snackbar state.
    LaunchedEffect(Unit) { viewModel.messages.collect(profileMessageCollector(snackbar)) }
    // Counts change on other screens (a booking, a follow), so they are read again on each return.
    LifecycleResumeEffect(Unit) {
        // Also runs on the first resume, so opening the screen loads it; onPauseOrDispose is
        // required by the API and has nothing to undo here.
        viewModel.refresh()
        onPauseOrDispose {}
    }

    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // The inset padding sits outside verticalScroll and stays fixed, while the page padding is
        // inside it and scrolls with the content.
        Column(
            Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.statusBars)
                .verticalScroll(rememberScrollState()).padding(Space.page),
            verticalArrangement = Arrangement.spacedBy(Space.lg),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // me can be null while signedIn is true, hence the null-safe reads and the edit button
            // that stays disabled until it is loaded.
            val me = state.me
            // Signed-out visitors see only this prompt plus the rows after the if: saved,
            // appearance, insurance and about.
            if (!state.signedIn) {
                Text("با ورود، نوبت‌ها و پروفایل خود را ببینید", style = MaterialTheme.typography.bodyLarge)
                Button(onClick = onOpenLogin, content = Labels.loginButton)
            } else {
                Box(contentAlignment = Alignment.Center) {
                    RingedAvatar(me?.avatar, 96.dp)
                    // The Box sits in a Column; the plain overload is named so the Column one is not picked.
                    androidx.compose.animation.AnimatedVisibility(visible = state.isUploadingPhoto, content = Labels.loadingOverlay)
                }
                Text(me?.fullName.orEmpty(), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                if (!me?.bio.isNullOrBlank()) Text(me?.bio.orEmpty(), style = MaterialTheme.typography.bodyMedium)
                Row(horizontalArrangement = Arrangement.spacedBy(Space.sm)) {
                    // The sheet at the bottom needs me's fields, so editing cannot be switched on
                    // without them.
                    OutlinedButton(onClick = { editing = true }, enabled = me != null, content = Labels.editProfileButton)
                    // While an upload runs, both photo buttons are disabled and the avatar shows
                    // the loading overlay.
                    TextButton(onClick = { picker.launch() }, enabled = !state.isUploadingPhoto) { Text("تغییر عکس") }
                    // Removal is offered only when an avatar exists.
                    if (me?.avatar != null) {
                        TextButton(onClick = viewModel::removePhoto, enabled = !state.isUploadingPhoto, content = Labels.deletePhotoButton)
                    }
                }
                // LinkRow shows the count only when it is non-null.
                LinkRow("نوبت‌های من", state.appointmentCount, onOpenAppointments)
                LinkRow("دنبال‌شده‌ها", state.followingCount, onOpenFollowing)
            }
            LinkRow("نشان‌شده‌ها", state.savedCount, onOpenSaved)
            ThemeChooser()
            InsuranceChooser(insuranceViewModel)
            // A null count gives a row with no number.
            LinkRow("درباره ما", null, onAboutUs)
            if (state.signedIn) {
                TextButton(onClick = { askSignOut = true }) {
                    Text("خروج از حساب", color = MaterialTheme.colorScheme.error)
                }
            }
        }
        // Drawn after the Column inside the Box, so toasts overlay the top of the page.
        ToastyHost(snackbar, Modifier.align(Alignment.TopCenter))
    }

    // Needs both a loaded profile and the editing flag; the current name, bio and phone seed the
    // sheet's fields only when it opens.
    state.me?.let { me -> if (editing) EditProfileSheet(state, me.fullName, me.bio, me.phoneNumber, viewModel) { editing = false } }
    cropping?.let { (source, bitmap) ->
        ImageCropperDialog(source, bitmap, onDismiss = { cropping = null }) { jpeg ->
            cropping = null
            // cropping is cleared first, so the dialog closes as soon as the cropped JPEG is
            // handed to setPhoto.
            viewModel.setPhoto(jpeg)
        }
    }
    // Cancel, dismissal and confirm all clear the flag; only confirm also calls signOut.
    if (askSignOut) {
        AlertDialog(
            onDismissRequest = { askSignOut = false },
            title = Labels.logoutConfirmText,
            text = Labels.signOutNotice,
            confirmButton = {
                TextButton(onClick = { askSignOut = false; viewModel.signOut() }, content = Labels.exitLabel)
            },
            dismissButton = { TextButton(onClick = { askSignOut = false }, content = Labels.cancelLabel) },
        )
    }
}

/** A tappable row with a label and, when known, a count in Persian digits. */
@Composable
private fun LinkRow(label: String, count: Int?, onClick: () -> Unit) {
    // padding comes after clickable, so the touch area includes the vertical padding.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = Space.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        // E.g. 12 is drawn as "۱۲".
        if (count != null) Text(count.toPersianDigits(), fontWeight = FontWeight.Bold)
    }
}

/** Light, dark or system appearance; the choice is stored and the app applies the stored mode. */
@Composable
private fun ThemeChooser() {
    // Theme mode comes from a global holder, so a chip shows as selected from the stored value,
    // not from local state.
    val mode by ThemeStateHolder.themeMode.collectAsState()
    val scope = rememberCoroutineScope()
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(Space.sm), verticalAlignment = Alignment.CenterVertically) {
        Text("ظاهر", Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        // Each chip calls applyThemeMode in a coroutine scope tied to this composition; the
        // selection moves once the holder emits the new mode.
        listOf(AppThemeMode.LIGHT to "روشن", AppThemeMode.DARK to "تیره", AppThemeMode.SYSTEM to "سیستم").forEach { (option, label) ->
            FilterChip(
                selected = mode == option,
                onClick = { scope.launch { applyThemeMode(option) } },
                label = { Text(label) },
            )
        }
    }
}

/** The visitor's own insurance, offered first in the explore filter. */
@Composable
private fun InsuranceChooser(model: MyInsuranceViewModel) {
    val state by model.state.collectAsState()
    var open by remember { mutableStateOf(false) }
    Box(Modifier.fillMaxWidth()) {
        // With no chosen insurer the row reads "انتخاب نشده".
        LinkRowText("بیمهٔ من", state.mine?.name ?: "انتخاب نشده") { open = true }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Selecting null clears the visitor's insurance; each other item selects by slug.
            DropdownMenuItem(text = { Text("بدون بیمه") }, onClick = { open = false; model.select(null) })
            state.insurances.forEach { insurance ->
                DropdownMenuItem(text = { Text(insurance.name) }, onClick = { open = false; model.select(insurance.slug) })
            }
        }
    }
}

/**
 * Like LinkRow but with a text value instead of a count, and its children are not vertically
 * centred.
 */
@Composable
private fun LinkRowText(label: String, value: String, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = Space.md)) {
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        Text(value, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** Name and bio editing; the phone number is shown read-only. Closes once the save succeeds. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun EditProfileSheet(
    state: ProfileState,
    fullName: String,
    bio: String,
    phone: String,
    model: ProfileViewModel,
    onClose: () -> Unit,
) {
    // skipPartiallyExpanded makes the sheet open fully at once.
    val sheet = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scope = rememberCoroutineScope()
    // Unkeyed rememberSaveable, so profile updates while the sheet is open do not overwrite what
    // the visitor is typing.
    var name by rememberSaveable { mutableStateOf(fullName) }
    var about by rememberSaveable { mutableStateOf(bio) }
    ModalBottomSheet(onDismissRequest = onClose, sheetState = sheet) {
        Column(Modifier.padding(Space.page), verticalArrangement = Arrangement.spacedBy(Space.md)) {
            OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = Labels.fullNameLabel, singleLine = true)
            // take trims any input, pasted text included, to BIO_MAX_LENGTH characters, so the
            // field can never hold more.
            OutlinedTextField(
                about,
                { about = it.take(BIO_MAX_LENGTH) },
                Modifier.fillMaxWidth(),
                label = Labels.aboutMeLabel,
                placeholder = Labels.bioPlaceholder,
                minLines = 2,
            )
            // Read-only with a no-op onValueChange, so the phone number is displayed in Persian
            // digits but never sent to save.
            OutlinedTextField(
                phone.toPersianDigits(),
                {},
                Modifier.fillMaxWidth(),
                readOnly = true,
                label = Labels.phoneNumberLabel,
                supportingText = Labels.loginOnlyNotice,
            )
            // Enabled only for a non-blank name; isSaving drives the button's busy state.
            PrimaryAction("ذخیره", name.isNotBlank(), state.isSaving, {
                // The lambda passed to save hides and closes the sheet.
                model.save(name, about) {
                    scope.launch {
                        // hideEditProfileSheet is awaited before onClose, so editing turns false
                        // only after it returns.
                        hideEditProfileSheet(sheet)
                        onClose()
                    }
                }
            }, Modifier.fillMaxWidth())
        }
    }
}
