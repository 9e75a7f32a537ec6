package com.velrarel.vpn

import com.velrarel.vpn.data.Account
import com.velrarel.vpn.data.Api
import com.velrarel.vpn.data.ConfigBuilder
import com.velrarel.vpn.data.Features
import com.velrarel.vpn.data.SecurityOptions
import com.velrarel.vpn.data.Store
import com.velrarel.vpn.ui.MainViewModel
import java.util.Locale
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the jobs rest on. */
class RulesTest : AppTest() {
    private fun acc(json: String) = Account.parse(json)

    @Test fun accountParseDefaultsAndThrows() {
        val a = acc("""{"servers": [{"id": 3, "kind": " ", "tags": ["p2p", ""], "hops": [{"country": "AT"}]}], "ref": {"code": "X"}}""")
        val s = a.servers.single()
        assertEquals(443, s.port)
        assertFalse(s.isChain)
        assertEquals(listOf("p2p"), s.tags)
        assertEquals(listOf("AT" to ""), s.hops)
        assertEquals(1, a.devices)
        assertEquals("€", a.currencySign)
        assertEquals(7, a.ref!!.days)
        assertFalse(a.canConnect || a.isTrial)
        assertThrows(JSONException::class.java) { acc("""{"servers": [{"name": "no id"}]}""") }
        assertThrows(JSONException::class.java) { acc("""{"servers": [1]}""") }
        assertThrows(JSONException::class.java) { acc("""{"history": ["x"]}""") }
    }

    @Test fun featuresParseKeepsEverythingVisibleByDefault() {
        assertEquals(Features(), Features.parse(null))
        val f = Features.parse(org.json.JSONObject("""{"dns": false, "lang_default": " ", "min_android": 26, "dns_filters": ["ads", ""]}"""))
        assertFalse(f.dns)
        assertTrue(f.webrtc && f.split && f.updates)
        assertEquals("auto", f.langDefault)
        assertEquals(26, f.minAndroid)
        assertEquals(listOf("ads"), f.dnsFilters)
    }

    @Test fun securityOptionsCombineFeaturesAndChoices() {
        val off = acc("""{"features": {"dns": false, "ipleak": false, "webrtc": false, "split": false}}""")
        Store.dnsProtect = false; Store.ipLeak = true; Store.webrtc = true
        Store.splitOn = true; Store.splitApps = setOf("a.b")
        assertEquals(SecurityOptions(true, false, false, emptySet()), SecurityOptions.from(off))
        assertEquals(SecurityOptions(false, true, true, setOf("a.b")), SecurityOptions.from(acc("{}")))
        Store.ipLeak = null
        Store.splitOn = false
        assertEquals(SecurityOptions(false, false, true, emptySet()),
            SecurityOptions.from(acc("""{"features": {"ipleak_default": false}}""")))
    }

    @Test fun outboundForPicksTheProtocolThenVlessThenFirst() {
        val s = acc("""{"servers": [{"id": 1, "outbounds": [{"type": "trojan"}, {"type": "vless"}, {"type": "shadowsocks"}]}]}""").servers[0]
        assertEquals("shadowsocks", ConfigBuilder.outboundFor(s, "shadowsocks").getString("type"))
        assertEquals("vless", ConfigBuilder.outboundFor(s, "auto").getString("type"))
        assertEquals("proxy", ConfigBuilder.outboundFor(s, "vless").getString("tag"))
        assertFalse(s.outbounds.getJSONObject(1).has("tag"))
        val trojan = acc("""{"servers": [{"id": 1, "outbounds": [{"type": "trojan"}]}]}""").servers[0]
        assertEquals("trojan", ConfigBuilder.outboundFor(trojan, "shadowsocks").getString("type"))
        val none = acc("""{"servers": [{"id": 1}]}""").servers[0]
        assertThrows(NoSuchElementException::class.java) { ConfigBuilder.outboundFor(none, "auto") }
    }

    @Test fun normalizeFindsTheAccessLink() {
        assertEquals("https://p.example/s/abcd1234", Api.normalize("  link: https://p.example/s/abcd1234 \n"))
        assertEquals("http://h/s/Ab_-12345", Api.normalize("velrarel://open?url=http://h/s/Ab_-12345"))
        assertNull(Api.normalize("https://p.example/s/short"))
        assertNull(Api.normalize("velrarel://open"))
    }

    @Test fun currentServerPrefersTheChoiceThenTheFastestPlainServer() {
        Store.accountJson = """{"servers": [{"id": 1}, {"id": 2}, {"id": 3}, {"id": 4, "kind": "double"}]}"""
        val vm = MainViewModel()
        vm.pings.value = mapOf(1 to 80, 2 to -1, 4 to 5)
        assertEquals(1, vm.currentServer()!!.id)
        vm.selected.value = 4
        assertEquals(4, vm.currentServer()!!.id)
        vm.selected.value = 9
        vm.pings.value = mapOf(1 to -1, 2 to -1, 3 to -1)
        assertEquals(1, vm.currentServer()!!.id)
        vm.account.value = acc("""{"servers": [{"id": 7, "kind": "multihop"}]}""")
        assertEquals(7, vm.currentServer()!!.id)
    }

    @Test fun bosnianFollowsTheLockThenTheChoiceThenThePhone() {
        Store.adminLang = "bs"
        Store.lang = "en"
        assertFalse(Store.bosnian())
        Store.langLocked = true
        assertTrue(Store.bosnian())
        Store.langLocked = false
        Store.lang = "auto"
        assertTrue(Store.bosnian())
        Store.adminLang = "auto"
        Locale.setDefault(Locale("hr"))
        try { assertTrue(Store.bosnian()) } finally { Locale.setDefault(Locale.US) }
        assertFalse(Store.bosnian())
    }
}
