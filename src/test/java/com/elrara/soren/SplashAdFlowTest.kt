/*
 * Checks what SplashActivity leaves behind once its ad path has run: the servers imported and
 * selected, whether the VPN service was started, and how far the two interstitial ads got. Each
 * test edits the import answer, runs whole splashes through adSplash, then reads FileManager, MMKV
 * and the shadow application's start queues.
 */
package com.elrara.soren

import android.content.Intent
import android.os.Looper
import com.elrara.soren.service.V2RayVpnService
import com.elrara.soren.ui.MainActivity
import com.elrara.soren.ui.SplashActivity
import com.elrara.soren.util.AngConfigManager
import com.elrara.soren.util.MmkvManager
import com.elrara.soren.utils.FileManager
import com.google.gson.Gson
import java.time.Duration
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashAdFlowTest : AppTest() {

    /** Runs one splash with the ad flow due (appOpenCount = timeForActivateAds) to its end. */
    private fun adSplash(settings: Map<String, Any> = emptyMap(), intent: Intent? = null): SplashActivity {
        // Each setting is converted by Gson and added under settings in the import answer,
        // replacing any value of the same name.
        editImport { json -> settings.forEach { (k, v) -> json.getAsJsonObject("settings").add(k, Gson().toJsonTree(v)) } }
        FileManager.set("appOpenCount", 3)
        // Drops a second ad left by an earlier run, so secondAdPending reflects only this run.
        AdManager.interstitialAd2 = null
        val controller = Robolectric.buildActivity(SplashActivity::class.java, intent ?: Intent(app, SplashActivity::class.java)).setup()
        val splash = controller.get()
        waitFor { splash.isFinishing }
        // The InterstitialAd on the test classpath posts its loads and shows to the main looper,
        // so two seconds of looper time let them finish after the splash has closed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // Drains every queued start and requires exactly one MainActivity, so a run that opens
        // main twice or never fails here.
        assertEquals(1, generateSequence { shadowOf(app).nextStartedActivity }
            .count { it.component?.className == MainActivity::class.java.name })
        controller.pause().stop().destroy()
        return splash
    }

    private fun countryMatches() = writeData("ipapi.json", """{"country_code":"gb"}""")

    /** The first ad's handled dismissal (FirstAdFullScreenCallback) counts "theme". */
    private val firstAdsShown get() = FileManager.getInt("theme")
    private val secondAdPending get() = AdManager.interstitialAd2 != null && FileManager.getBoolean("isSecondAdLoaded")

    @Test
    fun adFlowConnectsToBestAdServerShowsBothAdsThenMain() {
        val custom = """[{"remarks":"Custom Ad","outbounds":[{"protocol":"vless","settings":{"vnext":[{"address":"127.0.0.1","port":9}]}}]}]"""
        editImport { it.addProperty("adsCustomConfig", Base64.getEncoder().encodeToString(custom.toByteArray())) }
        // Old is imported beforehand; since only Ad Server and Custom Ad remain afterwards, the ad
        // flow replaces the earlier servers.
        AngConfigManager.importBatchConfig("vless://0b1e7c52-3f5a-4c3e-9a51-6b2f1d2c4e10@127.0.0.1:9?type=tcp#Old", "", true)
        val splash = adSplash()
        val servers = splash.mainViewModel.serversCache
        assertEquals(setOf("Ad Server", "Custom Ad"), servers.map { it.config.remarks }.toSet())
        assertEquals(2, servers.size)
        val start = shadowOf(app).nextStartedService
        assertEquals(V2RayVpnService::class.java.name, start.component?.className)
        assertEquals("splash", start.getStringExtra("activity"))
        assertEquals(servers.first { it.config.remarks == "Ad Server" }.guid,
            MmkvManager.mainStorageInit().decodeString("SELECTED_SERVER"))
        assertEquals(1, firstAdsShown)
        assertTrue(secondAdPending)
    }

    @Test
    fun countryInTopCountriesLoadsAdWithoutConnecting() {
        countryMatches()
        // gb from ipapi.json matches despite the spaces around the list entries; a match still
        // loads both ads but starts no VPN and selects no server.
        adSplash(mapOf("topCountries" to " us, gb "))
        assertNull(shadowOf(app).nextStartedService)
        assertNull(MmkvManager.mainStorageInit().decodeString("SELECTED_SERVER"))
        assertEquals(1, firstAdsShown)
        assertTrue(secondAdPending)
    }

    @Test
    fun noAdServersOrRestartOpensMainWithoutAds() {
        countryMatches()
        val ads = server.base().replace("http://", "vless://0b1e7c52-3f5a-4c3e-9a51-6b2f1d2c4e10@") + "?type=tcp#Ad"
        editImport { it.addProperty("adsNormalConfig", "") }
        adSplash()
        editImport { it.addProperty("adsNormalConfig", ads) }
        // The restart extra skips the ad flow even with an ad server set, so the count stays 0
        // over both runs.
        adSplash(intent = Intent(app, SplashActivity::class.java).putExtra("restart", true))
        assertNull(shadowOf(app).nextStartedService)
        assertEquals(0, firstAdsShown)
        assertNull(AdManager.interstitialAd2)
    }

    @Test
    fun firstAdFailingOrLateFallsBackToSecondAd() {
        countryMatches()
        // A blank unit id makes the first load fail at once with a no-fill error, yet the second
        // ad still loads.
        adSplash(mapOf("splashToken" to ""))
        assertEquals(0, firstAdsShown)
        assertTrue(secondAdPending)
        // A timeout of 0 ends FirstAdTimer before the stand-in answers; the late answer is dropped.
        adSplash(mapOf("splashToken" to "ca-app-pub-1/1", "firstAdTimeout" to 0))
        assertEquals(0, firstAdsShown)
        assertTrue(secondAdPending)
    }

    @Test
    fun secondAdFailingOrTimingOutLeavesNoPendingAd() {
        countryMatches()
        adSplash(mapOf("bcToken" to ""))
        assertEquals(1, firstAdsShown)
        assertEquals(false, secondAdPending)
        adSplash(mapOf("bcToken" to "ca-app-pub-1/2", "secondAdTimeout" to 0))
        // The second run adds one shown first ad to the first run's 1; the zero timeout again
        // leaves no second ad.
        assertEquals(2, firstAdsShown)
        assertEquals(false, secondAdPending)
    }
}
