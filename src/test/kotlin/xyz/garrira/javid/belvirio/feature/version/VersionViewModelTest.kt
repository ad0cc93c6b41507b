/*
 * Checks VersionViewModel through CheckVersionUseCase, with a repository that returns a fixed
 * answer. A failed check leaves no update to show. isForced is true either for the server's force
 * flag or for a minimum above the running version.
 */
package xyz.garrira.javid.belvirio.feature.version

import android.app.Application
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import xyz.garrira.javid.belvirio.core.network.ApiResponse
import xyz.garrira.javid.belvirio.core.utils.AppInfo
import xyz.garrira.javid.belvirio.domain.UserRepository
import xyz.garrira.javid.belvirio.domain.model.VersionInfo
import xyz.garrira.javid.belvirio.domain.usecase.user.CheckVersionUseCase

// Robolectric's main thread runs viewModelScope (Dispatchers.Main.immediate); the answer comes back at once.
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class VersionViewModelTest {
    private fun model(answer: ApiResponse<VersionInfo>) = VersionViewModel(CheckVersionUseCase(object : UserRepository {
        // Fails the test unless the use case passes the running app's own version code.
        override suspend fun checkVersion(versionCode: Int) = answer.also { assertEquals(AppInfo.versionCode, versionCode) }
    }))

    /**
     * By default an answer has no minimum and is not forced, unless a test says otherwise.
     */
    private fun info(latest: Int, min: Int = 0, force: Boolean = false) = VersionInfo(latest, min, force)

    @Test
    fun failedCheckShowsNothing() {
        assertNull(model(ApiResponse.Error("x", 500)).update.value)
    }

    @Test
    fun updateIsForcedByTheServerFlagOrBelowTheMinimum() {
        val vm = model(ApiResponse.Success(info(AppInfo.versionCode + 1)))
        assertTrue(vm.isForced(info(AppInfo.versionCode + 1, force = true)))
        // The flag is off here, so only the minimum, one above the running version, forces the
        // update.
        assertTrue(vm.isForced(info(AppInfo.versionCode + 1, min = AppInfo.versionCode + 1)))
    }
}
