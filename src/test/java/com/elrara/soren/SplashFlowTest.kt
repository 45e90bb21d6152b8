/*
 * Exercises SplashActivity's start flow against the local API server: VPN consent, terms, token
 * and device id, the data request with its update and maintenance answers, the import request and
 * its stored settings, and retry after failure or network loss. Each test launches a splash,
 * answers its dialogs through AppTest's helpers and checks what it started and persisted. The
 * process-wide state that the tests change, the https proxy properties and the default night mode,
 * is put back after each test.
 */
package com.elrara.soren

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import androidx.appcompat.app.AppCompatDelegate
import apiserver.ApiServer
import com.elrara.soren.ui.MainActivity
import com.elrara.soren.ui.SplashActivity
import com.elrara.soren.util.FirebaseToken
import com.elrara.soren.utils.FileManager
import com.google.gson.JsonParser
import com.tencent.mmkv.MMKV
import java.net.ServerSocket
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicReference
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class SplashFlowTest : AppTest() {

    /**
     * Captured when the test instance is built, before any test sets them, so resetGlobals can
     * restore the earlier values; a property that was unset is cleared again.
     */
    private val proxy = listOf("https.proxyHost", "https.proxyPort").associateWith { System.getProperty(it) }

    @After
    fun resetGlobals() {
        proxy.forEach { (k, v) -> if (v == null) System.clearProperty(k) else System.setProperty(k, v) }
        // savedThemeSetsNightMode changes this process-wide mode, which would otherwise carry into
        // later tests.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    }

    /**
     * Without an argument a fresh splash is launched; either way the call waits until the activity
     * is finishing.
     */
    private fun finished(s: SplashActivity = launchSplash()): SplashActivity = s.also { waitFor { it.isFinishing } }

    private fun opensMain(s: SplashActivity) =
        assertEquals(MainActivity::class.java.name, nextStarted(s)?.component?.className)

    private fun retryShown(s: SplashActivity) = s.binding.tryagainBtn.visibility == View.VISIBLE

    /**
     * Version 20251225 is one above the App-Version-Code 20251224 that the app sends, so it counts
     * as newer; optionalUpdate decides whether a Later button is offered.
     */
    private fun update(version: Long, optional: Boolean) = writeData("data.json",
        """{"type":"hasUpdate","version":$version,"message":"Faster","appUrl":"https://example.com/new","optionalUpdate":$optional}""")

    private fun waitDialog(text: String) = waitFor { latestDialogText().contains(text) }

    @Test
    fun consentAllowPromptsGrantGoesOnAndExitFinishes() {
        val prompt = Intent("vpn.prompt")
        // A non-null prepare result means consent is still missing, so the splash first asks with
        // its own dialog.
        ShadowVpnService.setPrepareResult(prompt)
        val s = launchSplash()
        waitDialog("VPN permission")
        clickDialogButton(R.id.btnGood)
        assertEquals("", latestDialogText())
        assertEquals("vpn.prompt", nextStarted(s)?.action)
        // Cancelling the system prompt brings the splash's dialog back rather than ending the
        // flow.
        shadowOf(s).receiveResult(prompt, Activity.RESULT_CANCELED, null)
        waitDialog("VPN permission")
        clickDialogButton(R.id.btnGood)
        // Cleared before the OK result arrives, so VpnService.prepare now reports that consent was
        // given.
        ShadowVpnService.setPrepareResult(null)
        shadowOf(s).receiveResult(nextStarted(s), Activity.RESULT_OK, null)
        opensMain(finished(s))

        ShadowVpnService.setPrepareResult(prompt)
        val exit = launchSplash()
        waitDialog("VPN permission")
        clickDialogButton(R.id.btnBad)
        assertTrue(exit.isFinishing)
        assertNull(nextStarted(exit))
    }

    @Test
    fun termsShowUntilAgreedAndExitFinishes() {
        FileManager.set("AGREED", false)
        val exit = launchSplash()
        waitDialog(app.getString(R.string.agreement_title))
        clickDialogButton(R.id.btnBad)
        assertTrue(exit.isFinishing)
        assertNull(nextStarted(exit))
        assertFalse(FileManager.getBoolean("AGREED"))

        val first = launchSplash()
        waitDialog(app.getString(R.string.agreement_title))
        clickDialogButton(R.id.btnGood)
        assertEquals("", latestDialogText())
        opensMain(finished(first))
        assertTrue(FileManager.getBoolean("AGREED"))
        // A later start goes on without the dialog.
        opensMain(finished())
    }

    @Test
    fun startStoresTokenAndFirstRunUuidAndTokenFailureShowsRetry() {
        opensMain(finished())
        // The e field of the token JSON is stored under e and later goes out as the serial header.
        assertEquals(JSONObject(FirebaseToken.fetchTokenJson(app)).getString("e"), FileManager.getString("e"))
        val uuid = FileManager.getString("uuid")
        // 36 is the length of a hyphenated UUID string; FIRSTRUN reads as true until the first run
        // has set it to false.
        assertTrue(uuid.length == 36 && !FileManager.getBoolean("FIRSTRUN", true))
        val second = finished()
        // The uuid is made only on the first run, and a later run keeps it.
        assertEquals(uuid, FileManager.getString("uuid"))

        second.handleFirebaseFailure(second)
        // A token failure shows the retry button and clears isProcessingRequest.
        assertTrue(retryShown(second) && !second.isProcessingRequest.get())
    }

    @Test
    fun requestTriesAddressesInOrderWithHeadersAndSkipsFailures() {
        val s = finished()
        // Port 0 takes a free port; with an empty data folder this server is reachable but answers
        // /sub with 404.
        val empty = ApiServer.start(0, Files.createTempDirectory("soren-empty"))
        val seen = mutableListOf<Request>()
        // Records every request in order; the lock guards the list because OkHttp may run
        // interceptors on its own threads.
        val client = OkHttpClient.Builder().addInterceptor { synchronized(seen) { seen += it.request() }; it.proceed(it.request()) }.build()
        val body = AtomicReference<String?>()
        try {
            // Addresses are tried in list order, each with /sub appended, and a failed connection
            // or a 404 moves on to the next, so only the third answers.
            s.tryRequestRecursively(client, listOf("http://127.0.0.1:9", empty.base(), server.base()), 0, true) { body.set(it) }
            waitFor { body.get() != null }
        } finally {
            empty.stop()
        }
        assertEquals(Files.readString(dataDir.resolve("data.json")), body.get())
        assertEquals(listOf("http://127.0.0.1:9/sub", empty.base() + "/sub", server.base() + "/sub"), seen.map { it.url.toString() })
        // The headers of the successful request carry the device identity stored by the earlier
        // run.
        val h = seen.last().headers
        assertEquals("data", h["Type"])
        assertEquals(FileManager.getString("e"), h["serial"])
        assertEquals(FileManager.getString("uuid"), h["Device-ID"])
        assertEquals("5f0c2a9e31d7b846", h["android"])
        assertEquals(app.packageName, h["Package-Name"])
        assertEquals("20251224", h["App-Version-Code"])
    }

    @Test
    fun updateOpensAppUrlOrLaterRunsMainRequest() {
        update(20251225, false)
        val s = launchSplash()
        waitDialog("Update available")
        // A mandatory update shows its message but offers no Later button.
        assertTrue(latestDialogText().contains("Faster") && !latestDialogText().contains("Later"))
        clickDialogButton(R.id.btnGood)
        // Updating opens appUrl as the intent data and finishes the splash.
        assertEquals("https://example.com/new", nextStarted(s)?.dataString)
        assertTrue(s.isFinishing)

        update(20251225, true)
        val later = launchSplash()
        waitDialog("Later")
        // On an optional update btnBad is Later: the dialog closes and the flow goes on to main.
        clickDialogButton(R.id.btnBad)
        assertEquals("", latestDialogText())
        opensMain(finished(later))
    }

    @Test
    fun updateAnswersWithoutNewVersionGoOnToMainRequest() {
        // The same version as the app, text that is not JSON and an empty body each count as no
        // update.
        for (answer in listOf("""{"type":"hasUpdate","version":20251224,"optionalUpdate":true}""", "not json", "")) {
            writeData("data.json", answer)
            opensMain(finished())
        }
    }

    @Test
    fun maintenanceOkFinishes() {
        writeData("data.json", """{"type":"maintenance"}""")
        val s = launchSplash()
        waitDialog("Maintenance")
        // Maintenance offers no way past it: OK only finishes the splash.
        assertFalse(latestDialogText().contains("Later"))
        clickDialogButton(R.id.btnGood)
        assertTrue(s.isFinishing)
        assertNull(nextStarted(s))
    }

    @Test
    fun mainRequestStoresSettingsAndOpensMain() {
        opensMain(finished())
        // Applies the same placeholder replacement as ApiServer, so the expected values equal what
        // the app received.
        val answer = JsonParser.parseString(Files.readString(dataDir.resolve("import.json"))
            .replace("\${api}", server.base()).replace("\${host}", "127.0.0.1:${server.port()}")).asJsonObject
        assertEquals(answer["config"].asString, FileManager.getString("configs"))
        assertEquals(answer["adsNormalConfig"].asString, FileManager.getString("adsNormalConfig"))
        assertEquals("Welcome to Soren", FileManager.getString("message"))
        // Settings that the app stores under another key; names in unused are not checked.
        val renamed = mapOf("appConfig" to "config", "defaultServerType" to "server_type", "defaultSplashServerType" to "splash_server_type")
        val unused = setOf("establishConnectionAd", "defaultType", "flag", "isShowDisconnectNotifButton")
        for ((name, value) in answer["settings"].asJsonObject.entrySet()) {
            if (name in unused) continue
            val key = renamed[name] ?: name
            assertTrue(key, MMKV.defaultMMKV().containsKey(key))
            val p = value.asJsonPrimitive
            // The JSON type picks the reader: booleans and strings as such, any number as a Long,
            // e.g. 5000 is compared as 5000L.
            val stored: Any = when {
                p.isBoolean -> FileManager.getBoolean(key)
                p.isString -> FileManager.getString(key)
                else -> FileManager.getLong(key)
            }
            assertEquals(key, if (p.isNumber) p.asLong else if (p.isBoolean) p.asBoolean else p.asString, stored)
        }
        assertEquals(5000, FileManager.getInt("secondAdTimeout"))
    }

    @Test
    fun retryAfterEveryAddressFailsRunsTheFlowAgain() {
        // Takes a free port and closes it at once, so nothing listens there until ApiServer starts
        // on it below.
        val port = ServerSocket(0).use { it.localPort }
        System.setProperty("soren.api", "http://127.0.0.1:$port")
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", "9")
        val s = launchSplash()
        waitFor { retryShown(s) }
        assertEquals(app.getString(R.string.failed_to_get_data), s.binding.failedFetch.text.toString())
        assertNull(nextStarted(s))
        val again = ApiServer.start(port, dataDir)
        try {
            // The retry runs the whole flow again, now reaching the server on the reused port.
            s.binding.tryagainBtn.performClick()
            opensMain(finished(s))
        } finally {
            again.stop()
        }
    }

    @Test
    fun networkLossDuringFlowShowsRetry() {
        update(20251225, true)
        val s = launchSplash()
        waitDialog("Later")
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        waitFor { true }
        assertFalse(SplashActivity.isNeedToStop)
        // Only a broadcast with EXTRA_NO_CONNECTIVITY set to true raises isNeedToStop.
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true))
        waitFor { SplashActivity.isNeedToStop }
        // With the flag raised, choosing Later shows retry instead of opening main, and the flag
        // is cleared.
        clickDialogButton(R.id.btnBad)
        waitFor { retryShown(s) }
        assertNull(nextStarted(s))
        assertFalse(SplashActivity.isNeedToStop)
    }

    @Test
    fun savedThemeSetsNightMode() {
        for ((saved, mode) in listOf(1 to AppCompatDelegate.MODE_NIGHT_YES, 2 to AppCompatDelegate.MODE_NIGHT_NO)) {
            // checktheme in the theme preferences selects the mode, 1 for night and 2 for day, and
            // create alone applies it.
            app.getSharedPreferences("theme", Context.MODE_PRIVATE).edit().putInt("checktheme", saved).commit()
            Robolectric.buildActivity(SplashActivity::class.java, Intent(app, SplashActivity::class.java)).create()
            assertEquals(mode, AppCompatDelegate.getDefaultNightMode())
        }
    }

    @Test
    fun completionTrackerReportsOnceEveryTaskIsDone() {
        val results = mutableListOf<Boolean>()
        // The callback fires once, after the given number of tasks have reported, and passes true
        // only if all succeeded: true then false gives false, and true twice gives true.
        val mixed = SplashActivity.ServerLoadCompletionTracker(2) { results += it }
        mixed.markCompleted(true)
        assertEquals(emptyList<Boolean>(), results)
        mixed.markCompleted(false)
        val good = SplashActivity.ServerLoadCompletionTracker(2) { results += it }
        good.markCompleted(true)
        good.markCompleted(true)
        assertEquals(listOf(false, true), results)
    }
}
