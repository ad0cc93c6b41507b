/*
 * Declares one Koin module that tells the container how to build every app dependency. Long-lived
 * pieces use single, so one instance is built on first request and then reused. These are the HTTP
 * client, network APIs, preferences, city catalog, story state and repositories. Use cases and
 * ViewModels use factory, so each injection builds a new one. Each get() looks up its argument by
 * the constructor parameter's type, so the order of entries here does not matter. Every requested
 * type must still be registered in some loaded module, or lookup fails when the entry is first
 * used.
 */
package xyz.garrira.javid.belvirio.di

import io.ktor.client.HttpClient
import org.koin.core.module.Module
import org.koin.dsl.module
import xyz.garrira.javid.belvirio.core.location.CityCatalog
import xyz.garrira.javid.belvirio.core.location.IranCities
import xyz.garrira.javid.belvirio.core.network.HttpClientFactory
import xyz.garrira.javid.belvirio.core.prefs.ClientPreferences
import xyz.garrira.javid.belvirio.core.prefs.PlatformClientPreferences
import xyz.garrira.javid.belvirio.data.remoteDataSource.booking.BookingApi
import xyz.garrira.javid.belvirio.data.remoteDataSource.booking.KtorBookingApi
import xyz.garrira.javid.belvirio.data.remoteDataSource.business.ClientBusinessApi
import xyz.garrira.javid.belvirio.data.remoteDataSource.business.KtorClientBusinessApi
import xyz.garrira.javid.belvirio.data.remoteDataSource.device.DeviceApiService
import xyz.garrira.javid.belvirio.data.remoteDataSource.profile.KtorProfileApi
import xyz.garrira.javid.belvirio.data.remoteDataSource.profile.ProfileApi
import xyz.garrira.javid.belvirio.data.remoteDataSource.promo.KtorPromoApi
import xyz.garrira.javid.belvirio.data.remoteDataSource.promo.PromoApi
import xyz.garrira.javid.belvirio.data.remoteDataSource.social.BusinessSocialApi
import xyz.garrira.javid.belvirio.data.remoteDataSource.social.KtorBusinessSocialApi
import xyz.garrira.javid.belvirio.data.remoteDataSource.user.UserApiService
import xyz.garrira.javid.belvirio.data.repository.business.BusinessRepositoryImpl
import xyz.garrira.javid.belvirio.data.repository.user.UserRepositoryImpl
import xyz.garrira.javid.belvirio.domain.BusinessRepository
import xyz.garrira.javid.belvirio.domain.UserRepository
import xyz.garrira.javid.belvirio.domain.usecase.push.SyncPushTokenUseCase
import xyz.garrira.javid.belvirio.domain.usecase.user.CheckVersionUseCase
import xyz.garrira.javid.belvirio.feature.appointments.AppointmentDetailViewModel
import xyz.garrira.javid.belvirio.feature.appointments.MyAppointmentsViewModel
import xyz.garrira.javid.belvirio.feature.auth.LoginViewModel
import xyz.garrira.javid.belvirio.feature.booking.BookingViewModel
import xyz.garrira.javid.belvirio.feature.businessDetail.BusinessMapViewModel
import xyz.garrira.javid.belvirio.feature.businessDetail.BusinessSocialViewModel
import xyz.garrira.javid.belvirio.feature.businessDetail.ClientBusinessDetailViewModel
import xyz.garrira.javid.belvirio.feature.explore.ExploreViewModel
import xyz.garrira.javid.belvirio.feature.following.FollowingViewModel
import xyz.garrira.javid.belvirio.feature.more.MyInsuranceViewModel
import xyz.garrira.javid.belvirio.feature.profile.ProfileViewModel
import xyz.garrira.javid.belvirio.feature.promo.PromoViewModel
import xyz.garrira.javid.belvirio.feature.saved.SavedViewModel
import xyz.garrira.javid.belvirio.feature.stories.StoryApi
import xyz.garrira.javid.belvirio.feature.stories.StoryCenter
import xyz.garrira.javid.belvirio.feature.version.VersionViewModel

/**
 * Koin wiring for the app: the shared HttpClient, API services, preferences,
 * repositories and story state as singletons, and use cases and ViewModels
 * as factories.
 */
val appModule: Module = module {
    // ─── Infrastructure ───
    single<HttpClient> { HttpClientFactory.create() }

    // API services — both need the shared HttpClient.
    single<UserApiService> { UserApiService(get()) }
    // Like every single here, nothing is built until something first asks for this type.
    single<DeviceApiService> { DeviceApiService(get()) }

    // Client-business + booking APIs.
    single<ClientBusinessApi> { KtorClientBusinessApi(get()) }
    // The entry is registered under the interface type, so consumers asking for BookingApi get the
    // Ktor implementation. A request for KtorBookingApi itself would find no definition.
    single<BookingApi> { KtorBookingApi(get()) }

    // Business social API.
    single<BusinessSocialApi> { KtorBusinessSocialApi(get()) }

    // Promotions API.
    single<PromoApi> { KtorPromoApi(get()) }

    // Profile API.
    single<ProfileApi> { KtorProfileApi(get()) }

    // Story networking + shared story state.
    single<StoryApi> { StoryApi(get()) }
    // Both arguments are looked up by type on first use. Because StoryCenter is a single, every
    // consumer that injects it gets the same object and so sees the same state.
    single<StoryCenter> { StoryCenter(get(), get()) }

    // Client preferences and the city catalog.
    single<ClientPreferences> { PlatformClientPreferences() }
    // IranCities is an existing object, so this entry just hands that same object out under the
    // CityCatalog type.
    single<CityCatalog> { IranCities }

    // ─── Repositories ───
    single<UserRepository> {
        // As a singleton, one repository instance is shared by every ViewModel and use case that
        // requests UserRepository.
        UserRepositoryImpl(get())
    }
    single<BusinessRepository> {
        BusinessRepositoryImpl(get())
    }

    // ─── Use cases ───
    factory<CheckVersionUseCase> { CheckVersionUseCase(get()) }
    // factory builds a new use case on every injection, so no instance is shared between callers.
    factory<SyncPushTokenUseCase> { SyncPushTokenUseCase(get()) }

    // ─── ViewModels ───
    factory<VersionViewModel> { VersionViewModel(get()) }
    // Each of the three arguments is looked up by the type of the matching constructor parameter.
    factory<ExploreViewModel> { ExploreViewModel(get(), get(), get()) }
    // The named argument binds get() to the parameter called bookingApi wherever it sits in the
    // constructor; the positional get() calls still depend on parameter order.
    factory<ClientBusinessDetailViewModel> { ClientBusinessDetailViewModel(get(), get(), bookingApi = get()) }
    factory<BusinessMapViewModel> { BusinessMapViewModel(get(), get()) }
    factory<PromoViewModel> { PromoViewModel(get()) }
    factory<BusinessSocialViewModel> { BusinessSocialViewModel(get(), get()) }
    factory<SavedViewModel> { SavedViewModel(get(), get()) }
    factory<FollowingViewModel> { FollowingViewModel(get(), get()) }
    // BookingViewModel takes three arguments that Koin resolves by type; a new one is built for
    // each screen that asks for it.
    factory<BookingViewModel> { BookingViewModel(get(), get(), get()) }
    factory<LoginViewModel> { LoginViewModel(get(), get()) }
    factory<MyInsuranceViewModel> {
        MyInsuranceViewModel(get(), get())
    }
    // With no explicit type argument, Koin registers this entry under the lambda's return type,
    // ProfileViewModel. The named businessRepository argument keeps that binding correct wherever
    // the parameter sits.
    factory {
        ProfileViewModel(
            get(),
            get(),
            get(),
            businessRepository = get(),
        )
    }
    factory<MyAppointmentsViewModel> { MyAppointmentsViewModel(get(), get()) }
    // Like the other ViewModels, a new instance is built per request; any lifecycle scoping comes
    // from the place that injects it.
    factory<AppointmentDetailViewModel> { AppointmentDetailViewModel(get(), get()) }
}
