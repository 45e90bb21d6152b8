package com.elrara.soren

import com.elrara.soren.ui.MainActivity
import com.elrara.soren.utils.FileManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SplashFlowTest : AppTest() {

    @Test
    fun mainRequestStoresSettingsAndOpensMain() {
        val splash = launchSplash()
        waitFor { splash.isFinishing }
        assertEquals(MainActivity::class.java.name, nextStarted(splash)?.component?.className)
        assertEquals(5000, FileManager.getInt("secondAdTimeout"))
        assertEquals("Welcome to Soren", FileManager.getString("message"))
        assertTrue(FileManager.getString("configs").contains("#Live Server"))
    }
}
