package xyz.garrira.javid.belvirio.feature.profile

import xyz.garrira.javid.belvirio.data.remoteDataSource.profile.MeDto

/** UI state for the profile screen. */
data class ProfileState(
    val signedIn: Boolean = false,
    val isMeLoading: Boolean = false,
    val me: MeDto? = null,
    /** Appointment count (null until it has loaded). */
    val appointmentCount: Int? = null,
    /** Number of saved items. */
    val savedCount: Int = 0,
    /** Number of follows (null until it has loaded). */
    val followingCount: Int? = null,
    val isSaving: Boolean = false,
    val isUploadingPhoto: Boolean = false,
)
