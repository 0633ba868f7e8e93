package com.talveno.internal

import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import com.talveno.dittoffi.Language
import com.talveno.internal.android.InternalDittoInitializer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun startupOpensAnInstanceAndReportsItsInfo() {
        // The host starts the manifest's providers; androidx.startup then runs InternalDittoInitializer
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        assertSame(ApplicationProvider.getApplicationContext(), InternalDittoInitializer.appContext)

        val dir = folder.newFolder("ditto")
        val config = InternalDittoConfig(
            databaseId = "start-test",
            connect = InternalDittoConfig.Connect.SmallPeersOnly(),
            persistenceDirectoryPath = dir.path,
        )
        val platform = object : InternalDitto.PlatformDependencies {
            override val defaultRootDirectory = folder.root.path
        }
        val ditto = InternalDittoFactory.getInstance(Language.Kotlin)
            .create(config, platform, TestErrorFactory, CoroutineScope(SupervisorJob() + Dispatchers.IO))

        assertEquals("5.1.0-dev-weekly.20260714.1", InternalDitto.VERSION)
        assertEquals(config, ditto.config)
        assertEquals(File(dir.path).canonicalPath, File(ditto.absolutePersistenceDirectory).canonicalPath)
        assertFalse(ditto.activated)
        assertEquals(android.os.Build.MODEL, ditto.deviceName)
        ditto.refreshPermissions()

        ditto.close()
        assertEquals("<invalid>", ditto.absolutePersistenceDirectory)
    }
}
