/*
 * Checks how AngConfigManager.importBatchConfig parses share links into stored server configs, how
 * MainViewModel stores custom JSON configs, and which servers MainActivity lists after the splash
 * flow. Results are read back through stored(), which maps the stored guid list to configs in list
 * order. The import returns the number of configs it stored. Its last argument appends when true
 * and replaces the stored list when false.
 */
package com.elrara.soren

import android.util.Base64
import com.elrara.soren.dto.ServerConfig
import com.elrara.soren.util.AngConfigManager
import com.elrara.soren.util.MmkvManager
import com.elrara.soren.util.V2rayConfigUtil
import com.elrara.soren.viewmodel.MainViewModel
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigImportTest : AppTest() {
    private val uuid = "a3482e88-686a-4a58-8126-99c9df64b7bf"
    /**
     * NO_WRAP gives a single line. Base64.DEFAULT adds line breaks, which the block import must
     * still decode.
     */
    private fun b64(text: String, flags: Int = Base64.NO_WRAP) = Base64.encodeToString(text.toByteArray(), flags)
    private fun vless(name: String) = "vless://$uuid@127.0.0.1:1?type=tcp#$name"
    /**
     * The !! makes the test fail if a listed guid has no config stored.
     */
    private fun stored(): List<ServerConfig> = MmkvManager.decodeServerList().map { MmkvManager.decodeServerConfig(it)!! }

    @Test
    fun parsesVmessAndVlessLinksAndSkipsInvalidOnes() {
        val vmess = """{"v":"2","ps":"VM One","add":"vm.example.com","port":"443","id":"$uuid","aid":"2","net":"ws","tls":"tls","sni":"sni.example.com","scy":"aes-128-gcm"}"""
        // Only the first two lines are valid. The rest are a vless link without a port, one
        // without an id, vmess text that is not base64, vmess JSON without an id or port, an ss
        // link, a blank line and plain text.
        val text = listOf(
            "vmess://" + b64(vmess),
            "vless://$uuid@[2001:db8::1]:8443?type=grpc&security=reality&sni=s.example.com&flow=xtls-rprx-vision#My%20Server",
            "vless://$uuid@host.example.com#No Port", "vless://@host.example.com:443#No Id",
            "vmess://%%%", "vmess://" + b64("""{"ps":"No Port","add":"h.example.com"}"""),
            "ss://YWVzOnB3@h.example.com:1#ss", "", "just text"
        ).joinToString("\n")
        assertEquals(2, AngConfigManager.importBatchConfig(text, "", true))
        // Destructuring takes the first two stored entries, so the stored order has to follow the
        // input order: vmess first, then vless.
        val (vm, vl) = stored()
        assertEquals(listOf("vmess", "VM One", "vm.example.com", 443), listOf(vm.configType, vm.remarks, vm.outboundBean!!.settings!!.vnext!![0].address, vm.outboundBean!!.settings!!.vnext!![0].port))
        // The string "aid":"2" becomes the number 2 and "scy" becomes the user's security field.
        assertEquals(ServerConfig.UsersBean(uuid, 2, "aes-128-gcm"), vm.outboundBean!!.settings!!.vnext!![0].users[0])
        assertEquals(mapOf("network" to "ws", "security" to "tls", "serverName" to "sni.example.com"), vm.outboundBean!!.streamSettings)
        // The fragment is URL-decoded, so %20 becomes a space, and the IPv6 host keeps its
        // brackets when joined with the port.
        assertEquals(listOf("vless", "My Server", "[2001:db8::1]:8443"), listOf(vl.configType, vl.remarks, vl.getV2rayPointDomainAndPort()))
        assertEquals(ServerConfig.UsersBean(uuid, encryption = "none", flow = "xtls-rprx-vision"), vl.outboundBean!!.settings!!.vnext!![0].users[0])
        assertEquals(mapOf("network" to "grpc", "security" to "reality", "serverName" to "s.example.com"), vl.outboundBean!!.streamSettings)
        // Index 1 is the vless entry, and its generated config must carry 8443 as a number taken
        // apart from the bracketed host.
        val v2ray = JsonParser.parseString(V2rayConfigUtil.getV2rayConfig(app, MmkvManager.decodeServerList()[1]).content).asJsonObject
        val vnext = v2ray["outbounds"].asJsonArray[0].asJsonObject["settings"].asJsonObject["vnext"].asJsonArray[0].asJsonObject
        assertEquals(8443, vnext["port"].asInt)
    }

    @Test
    fun importsBase64BlockAndReplacesUnlessAppending() {
        assertEquals(2, AngConfigManager.importBatchConfig(b64(vless("A") + "\n" + vless("B"), Base64.DEFAULT), "", true))
        // Text with no links stores nothing and returns 0; the next line shows that A and B are
        // untouched.
        assertEquals(0, AngConfigManager.importBatchConfig("no links\nhere", "", true))
        assertEquals(listOf("A", "B"), stored().map { it.remarks })
        // With append off, the existing A and B are replaced, so only C remains, tagged with
        // sub-1.
        assertEquals(1, AngConfigManager.importBatchConfig(vless("C"), "sub-1", false))
        assertEquals(listOf("C" to "sub-1"), stored().map { it.remarks to it.subscriptionId })
    }

    @Test
    fun customConfigIsStoredAsItsOwnJsonAndNonJsonRefused() {
        val vm = MainViewModel(app)
        val json = """{"remarks":"Custom A","outbounds":[{"protocol":"vless","settings":{"vnext":[{"address":"127.0.0.1","port":1}]}}]}"""
        assertTrue(vm.appendCustomConfigServer(json))
        // JSON without remarks is still accepted and is listed as "custom". Text that is not an
        // object, whether "not json" or an array, is refused.
        assertTrue(vm.appendCustomConfigServer("""{"outbounds":[]}"""))
        assertFalse(vm.appendCustomConfigServer("not json"))
        assertFalse(vm.appendCustomConfigServer("[1]"))
        vm.reloadServerList()
        assertEquals(listOf("Custom A", "custom"), vm.serversCache.map { it.config.remarks })
        // The generated config is exactly the text that was passed in, not a reserialized copy.
        assertEquals(json, V2rayConfigUtil.getV2rayConfig(app, vm.serversCache[0].guid).content)
    }

    @Test
    fun mainLoadsStoredConfigsAndCustomConfigsOnly() {
        val custom = """[{"remarks":"Custom A","outbounds":[{"protocol":"freedom"}]}]"""
        // customConfig is the base64 of a JSON array, and each element becomes one listed server.
        editImport { it.addProperty("customConfig", b64(custom)) }
        AngConfigManager.importBatchConfig(vless("Old"), "", true)
        val main = launchMain()
        // "Old" was stored before launch but is absent after the splash flow: the list holds the
        // three served servers followed by the custom one.
        assertEquals(listOf("Live Server", "V-VIP Live", "P-Dead Server", "Custom A"), main.mainViewModel.serversCache.map { it.config.remarks })
    }
}
