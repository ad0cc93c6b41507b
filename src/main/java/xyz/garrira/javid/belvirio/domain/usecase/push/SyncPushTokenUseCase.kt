package xyz.garrira.javid.belvirio.domain.usecase.push

import xyz.garrira.javid.belvirio.core.network.ApiResponse
import xyz.garrira.javid.belvirio.core.prefs.PreferencesManager
import xyz.garrira.javid.belvirio.core.utils.AppInfo
import xyz.garrira.javid.belvirio.data.remoteDataSource.device.DeviceApiService
import xyz.garrira.javid.belvirio.data.remoteDataSource.device.RegisterDeviceRequestDto

/**
 * Registers this install with the backend for the signed-in visitor. The app has no push provider,
 * so the push token sent is null; the device id is read on every call.
 */
class SyncPushTokenUseCase(
    private val deviceApi: DeviceApiService,
    private val deviceId: () -> String = { PreferencesManager.deviceId() },
) {

    /** Without a visitor token DeviceApiService sends nothing and answers 401. */
    suspend operator fun invoke(): ApiResponse<Unit> = deviceApi.register(
        RegisterDeviceRequestDto(
            deviceId = deviceId(),
            platform = "ANDROID",
            pushToken = null,
            appVersion = AppInfo.versionCode,
        )
    )
}
