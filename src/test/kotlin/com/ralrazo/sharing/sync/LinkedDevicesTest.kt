/*
 * Tests the device records linked devices keep about themselves and the retiring of entries left
 * behind by a reinstall. Each device writes info and seen fields into a record named by its device
 * id, another device can write a lock request into it, and reconcile brings these records to the
 * phone. The phone also keeps notes of when each member was linked and with which install id;
 * joined with the seen times from the records, these become ReplacedDevices.Linked entries that
 * toRetire judges. A last test checks how browser, version and system are named from a user agent
 * and browser hints.
 */
package com.ralrazo.sharing.sync

import com.ralrazo.sharing.TestDevices
import com.ralrazo.sharing.TestDevices.memberId
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class LinkedDevicesTest {
    private val windowsChrome =
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Safari/537.36"

    @Test
    fun `linked devices report themselves, and a reinstalled one retires its old entry`(): Unit = runBlocking {
        val (phone, browser, oldApp) = TestDevices.group(3)
        val phoneEngine = TestDevices.engine(phone)
        val browserEngine = TestDevices.engine(browser)
        val oldEngine = TestDevices.engine(oldApp)
        // Traced: the developer build adds "dev.", "Team Blue!" becomes "team-blue" with the space
        // turned into a hyphen and the "!" dropped, a dot follows, and the test appends "7f3a".
        val install = InstallIds.prefix(developerBuild = true, instance = "Team Blue!") + "7f3a"
        assertEquals("dev.team-blue.7f3a", install)

        // Each device writes its own record; the phone asks the old app to lock.
        val browserRecord = DeviceRecords.recordId(browserEngine.deviceId)
        val oldRecord = DeviceRecords.recordId(oldEngine.deviceId)
        browserEngine.edit(browserRecord, DeviceRecords.infoFields(DeviceInfo.ofBrowser(windowsChrome, "2026-07-01", true, 15, installId = install)))
        // The seen time goes into the same record in a separate edit, next to the info fields.
        browserEngine.edit(browserRecord, DeviceRecords.seenFields(5_000))
        oldEngine.edit(oldRecord, DeviceRecords.infoFields(DeviceInfo.ofDesktopApp("Calendite", "3.1", "macOS", false, null, install)))
        // The phone writes a lock request into the old app's record, not into its own.
        phoneEngine.edit(oldRecord, DeviceRecords.lockFields(6_000))
        phoneEngine.reconcile(InMemoryTransport(browserEngine))
        phoneEngine.reconcile(InMemoryTransport(oldEngine))

        val devices = DeviceRecords.readAll(phoneEngine.getState())
        val browserInfo = devices.getValue(browserEngine.deviceId).info!!
        // Browser, major version and system are taken from the Windows Chrome user agent; the
        // install id is kept as given.
        assertEquals(listOf("Chrome", "126", "Windows", install), listOf(browserInfo.browser, browserInfo.browserVersion, browserInfo.system, browserInfo.installId))
        assertEquals(5_000L, devices.getValue(browserEngine.deviceId).seenAtMillis)
        assertEquals(DeviceInfo.KIND_DESKTOP_APP, devices.getValue(oldEngine.deviceId).info!!.kind)
        assertEquals(6_000L, devices.getValue(oldEngine.deviceId).lockRequestedAtMillis)
        // Clearing the lock removes the request time from the record.
        phoneEngine.edit(oldRecord, DeviceRecords.unlockedFields())
        assertNull(DeviceRecords.readAll(phoneEngine.getState()).getValue(oldEngine.deviceId).lockRequestedAtMillis)

        // The same install linked twice: the older entry, unseen since, is retired. An entry whose
        // install is unknown is never retired.
        phone.noteLinked(memberId(oldApp), install, atMillis = 1_000)
        phone.noteLinked(memberId(browser), install, atMillis = 4_000)
        phone.noteLinked("unknown-install", atMillis = 10)
        val entries = phone.linkedDeviceNotes().map { (id, note) ->
            ReplacedDevices.Linked(id, note.installId, note.linkedAtMillis, devices[DeviceIds.fromPublicKeyHex(id)]?.seenAtMillis)
        }
        assertEquals(setOf(memberId(oldApp)), ReplacedDevices.toRetire(entries))
    }

    @Test
    fun `only copies not seen since the newest was linked are retired, unless it is vouched for`() {
        fun linked(id: String, at: Long?, seen: Long? = null, install: String? = "i", vouched: Boolean = false) =
            ReplacedDevices.Linked(id, install, at, seen, vouched)
        val newest = linked("new", 1_000)
        // Traced against the newest link at 1 000: seen at 1 200 stays, seen at 900 is retired,
        // and the copy with no link time stays.
        val copies = listOf(newest, linked("seen-after", 100, 1_200), linked("seen-before", 100, 900), linked("no-time", null))
        assertEquals(setOf("seen-before"), ReplacedDevices.toRetire(copies))
        // When the newest entry is vouched for, the copy seen after its link is retired as well.
        assertEquals(setOf("seen-after", "seen-before"), ReplacedDevices.toRetire(copies - newest + linked("new", 1_000, vouched = true)))
        // Entries with no install id are never grouped, so nothing is retired.
        assertTrue(ReplacedDevices.toRetire(listOf(linked("a", 1, install = null), linked("b", 2, install = null))).isEmpty())
        // A device seen again after the move is linked at the same moment stays too.
        assertTrue(ReplacedDevices.toRetire(listOf(newest, linked("same-moment", 100, 1_000))).isEmpty())
    }

    @Test
    fun `browsers and systems are named from the user agent and the hints`() {
        fun named(ua: String, hints: BrowserHints = BrowserHints()) =
            DeviceInfo.ofBrowser(ua, null, false, null, hints).let { Triple(it.browser, it.browserVersion, it.system) }
        val mac = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/605.1.15 (KHTML, like Gecko)"
        // An "Edg/" token names Edge even though the rest of the string is Chrome's.
        assertEquals(Triple("Edge", "125", "Windows"), named(windowsChrome.replace("Safari/537.36", "Safari/537.36 Edg/125.0")))
        // The Brave hint renames a Chrome user agent while its version stays 126.
        assertEquals(Triple("Brave", "126", "Windows"), named(windowsChrome, BrowserHints(isBrave = true)))
        assertEquals(Triple("Vivaldi", "6.7", "Windows"), named(windowsChrome, BrowserHints(mapOf("Vivaldi" to "6.7"))))
        // A brand hint supplies name and version; the "Not.A/Brand" entry is passed over.
        assertEquals(Triple("Chromium", "124", "Windows"), named(windowsChrome, BrowserHints(mapOf("Chromium" to "124", "Not.A/Brand" to "8"))))
        // Safari's version comes from the "Version/" token, cut to its major number.
        assertEquals(Triple("Safari", "17", "macOS"), named("$mac Version/17.4 Safari/605.1.15"))
        assertEquals(Triple("Safari", "17", "iOS"), named("Mozilla/5.0 (iPhone; CPU iPhone OS 17_4 like Mac OS X) Version/17.4 Safari/604.1"))
        assertEquals(Triple("Firefox", "126", "Linux"), named("Mozilla/5.0 (X11; Linux x86_64; rv:126.0) Gecko/20100101 Firefox/126.0"))
        // A user agent with no browser or system pattern leaves all three null.
        assertEquals(Triple(null, null, null), named("curl/8.0"))
    }
}
