package xyz.garrira.javid.belvirio.testing

import java.lang.reflect.Method
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox

/**
 * RobolectricTestRunner that also creates the ContentProviders declared in the merged manifest before
 * the Application starts, as Android does (Robolectric 4.18 has the switch but leaves it off). Needed for
 * org.jetbrains.compose.resources.AndroidContextProvider (Compose Multiplatform resources read through it)
 * and androidx.startup's InitializationProvider.
 * Used by @RunWith(AndroidJUnit4::class) through the system property android.junit.runner (see pom.xml).
 * Robolectric makes a new Application for every test in the same class loader, so the Koin that
 * BelviRioApp starts is stopped after each test, and the activities the test opened are closed, as the end
 * of the process would.
 */
class ManifestProvidersTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val env = (sandbox as AndroidSandbox).testEnvironment
        env.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType).invoke(env, true)
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }

    override fun afterTest(method: FrameworkMethod, bootstrappedMethod: Method) {
        val loader = bootstrappedMethod.declaringClass.classLoader
        loader.loadClass("xyz.garrira.javid.belvirio.testing.AppUnderTestKt").getMethod("closeApps").invoke(null)
        super.afterTest(method, bootstrappedMethod)
        val koin = loader.loadClass("org.koin.core.context.GlobalContext")
        koin.getMethod("stopKoin").invoke(koin.getField("INSTANCE").get(null))
    }
}
