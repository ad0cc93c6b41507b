/*
 * Builds the app's screen navigation: one NavHost holding every route, with a bottom tab bar below
 * it that appears only while the current destination matches one of the four tab routes.
 * Navigation lambdas are defined once near the top and handed to the screens, so every screen
 * moves through the same controller with the same back-stack rules. Booking is gated on a visitor
 * token; without one the user goes to Login carrying the business id, date and slot, and a
 * successful sign-in replaces Login with Booking. Two startup effects run beside the UI: a delayed
 * map tile prefetch near the most recent city, and a collector that opens a business whenever
 * StoryCenter emits an id.
 */
package xyz.garrira.javid.belvirio.core.navigation.navHost

import androidx.compose.animation.Crossfade
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.CompositionLocalProvider
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.toRoute
import androidx.navigation.NavHostController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import org.koin.compose.viewmodel.koinViewModel
import org.koin.compose.koinInject
import xyz.garrira.javid.belvirio.core.location.IranCities
import xyz.garrira.javid.belvirio.core.navigation.AppScreens
import xyz.garrira.javid.belvirio.core.navigation.MainTab
import xyz.garrira.javid.belvirio.core.prefs.ALL_IRAN
import xyz.garrira.javid.belvirio.core.prefs.PreferencesManager
import xyz.garrira.javid.belvirio.core.ui.components.map.GeoPoint
import xyz.garrira.javid.belvirio.core.ui.components.map.MapTiles
import xyz.garrira.javid.belvirio.feature.aboutUs.AboutUsScreen
import xyz.garrira.javid.belvirio.feature.appointments.AppointmentDetailScreen
import xyz.garrira.javid.belvirio.feature.appointments.MyAppointmentsScreen
import xyz.garrira.javid.belvirio.feature.auth.LoginScreen
import xyz.garrira.javid.belvirio.feature.booking.BookingScreen
import xyz.garrira.javid.belvirio.feature.businessDetail.BusinessMapScreen
import xyz.garrira.javid.belvirio.feature.businessDetail.ClientBusinessDetailScreen
import xyz.garrira.javid.belvirio.feature.discovery.Hairline
import xyz.garrira.javid.belvirio.feature.discovery.LocalMyInsuranceSlug
import xyz.garrira.javid.belvirio.feature.explore.ExploreScreen
import xyz.garrira.javid.belvirio.feature.following.FollowingScreen
import xyz.garrira.javid.belvirio.feature.profile.ProfileTabIcon
import xyz.garrira.javid.belvirio.feature.profile.ProfileScreen
import xyz.garrira.javid.belvirio.feature.profile.ProfileViewModel
import xyz.garrira.javid.belvirio.feature.reviews.ReviewPrompt
import xyz.garrira.javid.belvirio.feature.saved.SavedScreen
import xyz.garrira.javid.belvirio.feature.stories.StoryCenter

/**
 * Owns the navigation controller, collects the preference and profile state, and wires every
 * destination's callbacks; the rest of the UI receives only lambdas and values from here.
 */
@Composable
fun MainNavHost() {

    // Remembered across recompositions; every navigation lambda below captures this one instance.
    val controller: NavHostController = rememberNavController()
    // Starts as null until the preference flow emits; it is provided to all destinations through
    // LocalMyInsuranceSlug further down.
    val myInsuranceSlug by PreferencesManager.myInsuranceSlug.collectAsState(null)
    // Recomposes on every back-stack change; it is null before the graph is set, which leaves
    // activeTab null on the first frame.
    val current = controller.currentBackStackEntryAsState()?.value?.destination
    // Matches the destination or any of its parent graphs against each tab's route class and takes
    // the first hit in tabs order; on a route that is not a tab route, such as Booking or Login,
    // nothing matches and activeTab is null.
    val activeTab = current?.let { dest -> tabs.firstOrNull { tab -> dest.hierarchy.any { it.hasRoute(tab.route::class) } } }

    // Prepare the map around the most recent city (or the default center) once startup has settled.
    val recentCity by remember { PreferencesManager.recentCityCodes.map { it.firstOrNull() } }.collectAsState(null)
    // Keyed on the city code, so a new value cancels a run still in its delay; the first null
    // emission starts a run too, which is replaced if a real code arrives within the 3 seconds.
    LaunchedEffect(recentCity) {
        delay(3_000)
        // ALL_IRAN counts as "no specific city", so it falls through to the default center like a
        // missing code.
        val cityCode = recentCity?.takeIf { it != ALL_IRAN }
        // An unknown code makes IranCities.city return null, which also ends at
        // MapTiles.DEFAULT_CENTER on the next line.
        val chosen = cityCode?.let { IranCities.city(it)?.first }
        val point = chosen?.let { GeoPoint(it.lat, it.lng) } ?: MapTiles.DEFAULT_CENTER
        // Moves the prefetch off the main thread so tile work does not stall composition.
        withContext(Dispatchers.Default) { MapTiles.prefetch(point) }
    }

    // Obtained once here so the same instance drives both ProfileScreen and the avatar in the tab
    // bar.
    val profileViewModel = koinViewModel<ProfileViewModel>()
    val profileState by profileViewModel.state.collectAsState()


    // Standard tab switch: pops back to the start destination while saving the current tab's
    // stack, avoids a duplicate on top, and restores the target tab's saved stack; leaving Saved
    // with a detail open and coming back shows that detail again.
    val openTab: (MainTab) -> Unit = { tab ->
        controller.navigate(tab.route) {
            popUpTo(controller.graph.findStartDestination().id) { saveState = true }
            launchSingleTop = true
            restoreState = true
        }
    }

    // Pushes a detail on top of whatever is showing, with no popUpTo, so opening businesses from a
    // detail or map stacks further entries.
    val openDetail: (Long) -> Unit = { id ->
        controller.navigate(AppScreens.ClientBusinessDetail(id))
    }

    // Passes no booking arguments, so Login's onSignedIn just pops back unless bookBusinessId is
    // above zero.
    val openLogin: () -> Unit = { controller.navigate(AppScreens.Login()) }

    val story = koinInject<StoryCenter>()

    // Keyed on Unit, so the collector starts once and lives as long as MainNavHost; each emitted
    // business id pushes a detail screen.
    LaunchedEffect(Unit) {
        story.openBusiness.collect { id ->
            openDetail(id)
        }
    }

    // The token is read on each tap rather than at composition, so a sign-in made earlier takes
    // effect at once; with no token the business id goes to Login so booking can resume.
    val openBooking: (Long) -> Unit = { id ->
        if (PreferencesManager.getVisitorToken() != null) controller.navigate(AppScreens.Booking(id))
        else controller.navigate(AppScreens.Login(bookBusinessId = id))
    }
    // Opens booking with a pre-selected date and slot.
    val openBookingWithDate: (Long, String, Long) -> Unit = { id, date, slotAt ->
        if (PreferencesManager.getVisitorToken() != null) controller.navigate(AppScreens.Booking(id, date = date, slotAt = slotAt))
        else controller.navigate(AppScreens.Login(bookBusinessId = id, date = date, slotAt = slotAt))
    }

    // Everything inside, including every NavHost destination, can read the insurance slug through
    // the composition local.
    CompositionLocalProvider(LocalMyInsuranceSlug provides myInsuranceSlug) {
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // The column stacks the NavHost over the tab bar, which is why the tab screens pass a
        // bottom padding of zero.
        Column(modifier = Modifier.fillMaxSize()) {
            NavHost(
                navController = controller,
                startDestination = AppScreens.Explore,
                modifier = Modifier.weight(1f)   // fill the space above the tab bar
            ) {
                composable<AppScreens.Explore> {
                    // No extra bottom padding is needed because the tab bar sits below the NavHost
                    // rather than over it.
                    ExploreScreen(onNavigateToDetail = openDetail, bottomPadding = 0.dp)
                }
                composable<AppScreens.Saved> {
                    SavedScreen(onNavigateToDetail = openDetail, bottomPadding = 0.dp)
                }
                composable<AppScreens.More> {
                    // Appointments and Saved are reached through openTab so they act as tab
                    // switches, while About Us and Following are pushed onto the current stack.
                    ProfileScreen(
                        viewModel = profileViewModel,
                        onAboutUs = { controller.navigate(AppScreens.AboutUs) },
                        onOpenAppointments = { openTab(MainTab.Appointments) },
                        onOpenSaved = { openTab(MainTab.Saved) },
                        onOpenFollowing = { controller.navigate(AppScreens.Following) },
                        onOpenLogin = openLogin
                    )
                }
                composable<AppScreens.ClientBusinessDetail> { entry ->
                    val r = entry.toRoute<AppScreens.ClientBusinessDetail>()
                    // Both onBook and onBookSlot go through the token check, so a signed-out tap
                    // lands on Login with the booking intent attached.
                    ClientBusinessDetailScreen(
                        businessId = r.businessId,
                        onNavigateBack = { controller.popBackStack() },
                        onBook = openBooking,
                        onOpenMap = { id -> controller.navigate(AppScreens.BusinessMap(id)) },
                        onSignIn = openLogin,
                        onBookSlot = openBookingWithDate,
                        openReviewWith = r.rate,
                    )
                }

                composable<AppScreens.BusinessMap> { entry ->
                    val r = entry.toRoute<AppScreens.BusinessMap>()
                    // Positional arguments are the business id, the back action and openDetail, so
                    // choosing a business on the map pushes another detail above the map.
                    BusinessMapScreen(r.businessId, { controller.popBackStack() }, openDetail)
                }

                composable<AppScreens.Booking> { entry ->
                    val r = entry.toRoute<AppScreens.Booking>()
                    // A resumeAppointmentId continues an existing appointment, as sent by the
                    // appointment list and detail screens; date and slotAt pre-select a slot.
                    BookingScreen(
                        businessId = r.businessId,
                        onBack = { controller.popBackStack() },
                        onDone = {
                            // Pop Booking off, then switch to the Appointments tab,
                            // so the back button from there goes home instead of into the calendar.
                            controller.popBackStack()
                            controller.navigate(AppScreens.MyAppointments) {
                                // Unlike openTab there is no restoreState, so Appointments
                                // opens fresh rather than restoring a saved stack for that tab.
                                popUpTo(controller.graph.findStartDestination().id) { saveState = true }
                                launchSingleTop = true
                            }
                        },
                        resumeAppointmentId = r.resumeAppointmentId,
                        date = r.date,
                        slotAt = r.slotAt,
                        )
                }

                composable<AppScreens.Login> { entry ->
                    val r = entry.toRoute<AppScreens.Login>()
                    // The route arguments read above decide where a successful sign-in leads.
                    LoginScreen(
                        onNavigateBack = { controller.popBackStack() },
                        onSignedIn = {
                            // Resume into the booking calendar if the visit came from "book now".
                            if (r.bookBusinessId > 0L) {
                                // Removing Login inclusively means back from Booking returns to
                                // the screen that asked for it: a stack of Explore, Detail(5),
                                // Login(5) becomes Explore, Detail(5), Booking(5).
                                controller.navigate(AppScreens.Booking(r.bookBusinessId, date = r.date, slotAt = r.slotAt)) {
                                    popUpTo<AppScreens.Login> { inclusive = true }
                                }
                            } else {
                                // A plain sign-in returns to whichever screen opened Login.
                                controller.popBackStack()
                            }
                        },
                    )
                }

                composable<AppScreens.MyAppointments> {
                    // Unfinished payments reopen Booking with the appointment id so the booking
                    // flow resumes instead of starting over.
                    MyAppointmentsScreen(
                        onOpenBusiness = openDetail,
                        bottomPadding = 0.dp,
                        onSignIn = openLogin,
                        onOpenAppointment = { id -> controller.navigate(AppScreens.AppointmentDetail(id)) },
                        onCompletePayment = { businessId, appointmentId ->
                            controller.navigate(AppScreens.Booking(businessId = businessId, resumeAppointmentId = appointmentId))
                        },
                    )
                }
                composable<AppScreens.AppointmentDetail> { entry ->
                    val r = entry.toRoute<AppScreens.AppointmentDetail>()
                    // Resuming from here pushes Booking above the appointment detail, so back from
                    // Booking returns to this screen.
                    AppointmentDetailScreen(
                        appointmentId = r.appointmentId,
                        onBack = { controller.popBackStack() },
                        onOpenBusiness = openDetail,
                        onResumeBooking = { businessId, appointmentId ->
                            controller.navigate(AppScreens.Booking(businessId = businessId, resumeAppointmentId = appointmentId))
                        },
                    )
                }
                composable<AppScreens.Following> {
                    FollowingScreen(
                        onNavigateBack = { controller.popBackStack() },
                        onOpenBusiness = openDetail,
                    )
                }
                composable<AppScreens.AboutUs> {
                    AboutUsScreen(onNavigateBack = { controller.popBackStack() })
                }
            }

            // ReviewPrompt and the bar exist only on tab destinations; on pushed screens such as
            // detail or booking neither is composed.
            if (activeTab != null) {
                // The rating travels as the second route argument and arrives in the detail screen
                // as openReviewWith.
                ReviewPrompt { businessId, rating ->
                    controller.navigate(AppScreens.ClientBusinessDetail(businessId, rating))
                }
                // Tapping the already active tab is ignored, so it never pops that tab's stack
                // back to its root.
                TabBar(activeTab, profileState.me?.avatar, { if (it != activeTab) openTab(it) })
            }
        }
    }
    }
}


/**
 * The order sets both the left-to-right order of the bar and the match priority in activeTab's
 * firstOrNull.
 */
private val tabs = listOf(MainTab.Explore, MainTab.Appointments, MainTab.Saved, MainTab.More)

/**
 * Draws one equal-width cell per tab; only the active tab, the avatar URL and the selection
 * callback come in from outside.
 */
@Composable
private fun TabBar(active: MainTab, avatarUrl: String?, onSelect: (MainTab) -> Unit,) {
    Surface(color = MaterialTheme.colorScheme.background) {
        // Pad the bar itself so its background fills the navigation-bar inset; the row below keeps a fixed height.
        Column(modifier = Modifier.navigationBarsPadding()) {
            Hairline()
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(60.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top,
            ) {
                // Each cell has its own remembered animation state, kept per tab because the list
                // order never changes.
                tabs.forEach { tab ->
                    val selected = tab == active
                    // The 180 ms colour animation feeds the icon tint, the solid icon and the
                    // label, so all three change together.
                    val color by animateColorAsState(
                        targetValue = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                        animationSpec = tween(180),
                    )
                    Surface(
                        onClick = { onSelect(tab) },
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight(),   // tappable/backed across the whole column ...
                        color = MaterialTheme.colorScheme.background,        // ... in the same surface color as the bar
                    ) {
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Center,
                        ) {
                            // A quick pop on selection: scale the icon a touch up
                            // then back down as the tab becomes active.
                            val popScale = remember { Animatable(1f) }
                            // It starts false, so a tab that is already selected at first
                            // composition also pops once on launch.
                            var wasSelected by remember { mutableStateOf(false) }
                            LaunchedEffect(selected) {
                                // The pop runs only on a change from unselected to selected, not
                                // when recomposition repeats an already selected state.
                                if (selected && !wasSelected) {
                                    // Up to 1.25x, then back to 1x with the same bouncy spring. If
                                    // selected flips mid-animation the effect is cancelled here,
                                    // before wasSelected is updated.
                                    popScale.animateTo(1.25f, spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessMedium))
                                    popScale.animateTo(1f, spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessMedium))
                                }
                                // A deselected tab resets this to false, so selecting it again
                                // gives a fresh pop.
                                wasSelected = selected
                            }
                            // Reading popScale inside the graphicsLayer block updates only the
                            // layer on each animation frame, without recomposing the cell.
                            val iconModifier = Modifier.graphicsLayer {
                                scaleX = popScale.value
                                scaleY = popScale.value
                            }
                            // With an avatar the More tab shows ProfileTabIcon with the same scale
                            // modifier and skips the crossfade; other tabs crossfade between the
                            // outline icon and a solid icon drawn in the animated colour over the
                            // background colour.
                            if (tab == MainTab.More && avatarUrl != null) ProfileTabIcon(avatarUrl, selected, iconModifier)
                            else Crossfade(
                                targetState = selected,
                                modifier = iconModifier,
                                animationSpec = tween(160),
                                label = "tab-icon",
                            ) { isSelected ->
                                if (isSelected) SolidTabIcon(
                                    tab,
                                    color,
                                    MaterialTheme.colorScheme.background,
                                )
                                else Icon(imageVector = tab.iconUnSelected, contentDescription = null, modifier = Modifier.size(24.dp), tint = color,)
                            }
                            Spacer(Modifier.height(4.dp))
                            // The label shares the animated colour and turns bold only while its
                            // tab is selected.
                            Text(
                                text = tab.title,
                                color = color,
                                fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                }
            }
        }
    }
}
