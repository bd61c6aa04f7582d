/*
 * Exercises the drug catalogue through the app's own screens: adding brands and generics from the
 * dashboard's drawer, refusing empty forms, and syncing companies, generics and brands with
 * DataDownloadService. Each test drives activities started through AppTest and reads the outcome
 * back with searchBrands, which opens MainActivity's search dialog and returns what its brand
 * adapter lists. OtherBackend launches a separate server process and, while it is open, points
 * BASE_URL and the global apiService at it. Its close restores both, so a sync against it must run
 * inside its use block.
 */
package com.talrira.opsonineh

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson
import com.talrira.opsonineh.activities.AddBrandActivity
import com.talrira.opsonineh.activities.AddGenericActivity
import com.talrira.opsonineh.activities.MainActivity
import com.talrira.opsonineh.activities.PrescribedDateActivity
import com.talrira.opsonineh.adapters.BrandListAdapter
import com.talrira.opsonineh.backgroundFlow.DataDownloadService
import com.talrira.opsonineh.database.dbModels.BrandSearch
import com.talrira.opsonineh.networkflow.api.APIService
import com.talrira.opsonineh.networkflow.api.ApiClient
import com.talrira.opsonineh.networkflow.api.apiService
import com.talrira.opsonineh.utils.BASE_URL
import com.talrira.opsonineh.utils.getCurrentDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.Closeable
import java.io.File
import java.lang.reflect.Proxy
import java.util.Collections

class DrugDatabaseTest : AppTest() {

    @Test
    fun addedBrandIsStoredWithItsGenericAndCompanyAndFoundBySearch() {
        loggedIn()
        // Read before adding, so the end of the test can check that the new brand takes exactly
        // this ID and that the counter advances by one.
        val id = prefs.autoID
        // Reaching the screen through the drawer also checks the menu wiring, since next fails if
        // a different activity was started.
        val addBrand = fromDrawer(R.id.drugs_nav, AddBrandActivity::class.java)
        val generics = addBrand.findViewById<Spinner>(R.id.sp_generics)
        val companies = addBrand.findViewById<Spinner>(R.id.sp_companies)
        // Pins how many generics and companies the spinners offer a freshly logged-in account.
        assertEquals(14, generics.adapter.count)
        assertEquals(6, companies.adapter.count)
        // Selects by the text each adapter shows rather than by a fixed position, so reordering
        // the lists does not break the test.
        generics.setSelection(items(generics).indexOf("Ceftriaxone"))
        companies.setSelection(items(companies).indexOf("Contoso"))
        // Lets the selection callbacks posted to the main looper run before the form is submitted.
        shadowOf(Looper.getMainLooper()).idle()
        addBrand.findViewById<EditText>(R.id.tv_brand_name).setText("Cefzone")
        addBrand.findViewById<EditText>(R.id.tv_brand_form_c).setText("Injection")
        addBrand.findViewById<EditText>(R.id.tv_brand_strength_c).setText("1 g")
        addBrand.findViewById<View>(R.id.btn_add_brands).performClick()
        assertEquals("Brand Added", ShadowToast.getTextOfLatestToast())
        assertEquals(id + 1, prefs.autoID)

        // single() fails unless exactly one brand matches, so a duplicate insert is caught as well
        // as a missing one.
        val found = searchBrands("Cefzone").single()
        // The stored brand carries the autoID read earlier as its ID, the IDs and names of the
        // chosen generic and company, and the form and strength as typed.
        assertEquals(listOf("$id", "12", "178", "Ceftriaxone", "Contoso", "Injection", "1 g"),
            listOf(found.brandId, found.genericId, found.companyId, found.genericName, found.companyName,
                found.form, found.strength))
    }

    @Test
    fun addedGenericIsOfferedForNewBrands() {
        loggedIn()
        val addGeneric = fromDrawer(R.id.generic_nav, AddGenericActivity::class.java)
        addGeneric.findViewById<EditText>(R.id.tv_gen_name).setText("Levocetirizine")
        addGeneric.findViewById<View>(R.id.btn_add_gens).performClick()
        assertEquals("Generic Added", ShadowToast.getTextOfLatestToast())

        // A newly started brand screen reloads its generics, so the one just added must be offered
        // without restarting the app.
        val generics = start(AddBrandActivity::class.java).findViewById<Spinner>(R.id.sp_generics)
        assertTrue(items(generics).contains("Levocetirizine"))
    }

    @Test
    fun emptyFieldsAreRefused() {
        // No login is needed, because validation must refuse each form before anything is stored;
        // the unchanged autoID at the end confirms it.
        val id = prefs.autoID
        val addBrand = start(AddBrandActivity::class.java)
        val fields = listOf(R.id.tv_brand_name, R.id.tv_brand_form_c, R.id.tv_brand_strength_c)
            .map { addBrand.findViewById<EditText>(it) }
        // Each pass clicks while the current field is still empty, expects the error on that
        // field, and then fills it, so the next click fails on the following field.
        for (field in fields) {
            addBrand.findViewById<View>(R.id.btn_add_brands).performClick()
            assertNotNull(field.error)
            field.setText("x")
        }
        val addGeneric = start(AddGenericActivity::class.java)
        addGeneric.findViewById<View>(R.id.btn_add_gens).performClick()
        assertNotNull(addGeneric.findViewById<EditText>(R.id.tv_gen_name).error)
        assertEquals(id, prefs.autoID)
    }

    @Test
    fun syncStoresEveryPageAndLaterRenamesWhatChangedSinceTheLastSync() {
        // 45 companies: 3 pages of 20; 501 generics and brands: 2 pages of 500 each
        fun catalogue(prefix: String, updated: String) = File.createTempFile("catalogue", ".json").apply {
            // entry builds one record, and every record in a catalogue shares one updated_at,
            // which decides whether the second sync treats it as changed.
            deleteOnExit()
            fun entry(id: Int, vararg more: Pair<String, Any>) = mapOf("id" to id, "name" to "$prefix $id",
                "created_at" to "2019-01-01 00:00:00", "updated_at" to updated) + more
            writeText(Gson().toJson(mapOf(
                "companies" to (0 until 45).map { entry(6000 + it) },
                "generics" to (0..500).map { entry(7000 + it) },
                "brands" to (0..500).map { entry(8000 + it, "generic_id" to 7000 + it, "company_id" to 6000 + it % 45,
                    "form" to "Tablet", "strength" to "10 mg", "packsize" to "10", "price" to "2.00") })))
        }
        // Logging in first puts this server's token in prefs, which the service uses for every
        // page it downloads.
        OtherBackend("CATALOGUE" to catalogue("Old", "2019-01-01 00:00:00").path).use {
            prefs.authToken = it.logIn()
            runService(DataDownloadService::class.java)
        }
        // Brand 8500 is the 501st entry, so finding it proves the second page was stored; its
        // index 500 links it to generic 7500.
        assertEquals("Old 7500", searchBrands("Old 8500", other = true).single().genericName)
        // Company 6044 is the 45th, the only one on the third page of 20.
        assertTrue(items(start(AddBrandActivity::class.java).findViewById(R.id.sp_companies)).contains("Old 6044"))

        // renamed on the backend since the first sync: the update sets
        OtherBackend("CATALOGUE" to catalogue("New", "${getCurrentDate()} 12:00:00").path).use {
            // A new server process, so the token has to be fetched again.
            prefs.authToken = it.logIn()
            runService(DataDownloadService::class.java)
        }
        // Brand 8500 again: 500 % 45 = 5, so its company is 6005, and both joined names must now
        // read New.
        val renamed = searchBrands("New 8500", other = true).single()
        assertEquals(listOf("New 7500", "New 6005"), listOf(renamed.genericName, renamed.companyName))
        // No brand is still listed under an Old name, so the second sync renamed the existing rows
        // instead of adding new ones beside them.
        assertTrue(searchBrands("Old", other = true).isEmpty())
    }

    @Test
    fun rateLimitedRequestsAreRetried() {
        // The server is started with a tight rate limit, and the log check shows that it really
        // answered at least one request with 429.
        OtherBackend("RATE_LIMIT_PER_MIN" to "1", "RATE_LIMIT_WINDOW_MS" to "300").use {
            prefs.authToken = it.logIn()
            runService(DataDownloadService::class.java)
            assertTrue(it.log.any { line -> line.endsWith(" 429") })
        }
        // The 429 counter in prefs must read 0 again once the sync has finished.
        assertEquals(0, prefs.is429())
        // Data from the server's default catalogue still arrives despite the refused requests.
        assertEquals("Azithromycin", searchBrands("Azimax").single().genericName)
    }

    @Test
    fun syncEndsAsFailedWhenAStageOfTheChainCannotBeReached() {
        loggedIn()
        // Kept so that every call except the one under test can still reach the working server.
        val live = apiService
        BASE_URL = "http://127.0.0.1:1/api/" // nothing listens there
        // Built while BASE_URL points at the closed port, so every call made through it fails to
        // connect.
        val down = ApiClient().apiService
        // Each round breaks one stage only: the proxy sends a call whose method name matches the
        // stage to the unreachable client and every other call to the live one.
        for (stage in listOf("company", "generic", "brands")) {
            apiService = Proxy.newProxyInstance(APIService::class.java.classLoader, arrayOf(APIService::class.java))
                { _, method, args -> method.invoke(if (method.name == stage) down else live, *args) } as APIService
            // the dashboard's loading dialog, which only the sync's failed() closes
            start(PrescribedDateActivity::class.java, Intent(app, PrescribedDateActivity::class.java).putExtra("Load", "YES"))
            // Captured before the sync runs, so the test waits on the dialog this dashboard
            // opened.
            val loading = ShadowDialog.getLatestDialog()
            try {
                runService(DataDownloadService::class.java)
            } finally {
                // Restored in finally, so a failing round cannot leave later rounds or tests on
                // the proxy.
                apiService = live
            }
            // waitFor keeps running the main looper, where the sync's failure callback arrives and
            // closes the dialog.
            waitFor("the loading dialog to close after $stage failed") { !loading.isShowing }
        }
    }

    private fun <T : android.app.Activity> fromDrawer(item: Int, cls: Class<T>): T {
        val dashboard = start(PrescribedDateActivity::class.java)
        // Fires the drawer item as a tap would, then next checks which activity it started.
        dashboard.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(item, 0)
        return next(dashboard, cls)
    }

    /**
     * The spinner's entries as displayed text, in adapter order.
     */
    private fun items(spinner: Spinner) = (0 until spinner.adapter.count).map { spinner.adapter.getItem(it).toString() }
}

/** What the drug search of MainActivity lists for [query] on its Brand tab; [other]: "add other" (all companies). */
fun AppTest.searchBrands(query: String, other: Boolean = false): List<BrandSearch> {
    // The FAB opens the drug search; when other is set, the dialog it shows first is only a
    // chooser, and its add_other entry opens the search itself.
    start(MainActivity::class.java).findViewById<View>(R.id.fab_add).performClick()
    if (other) ShadowDialog.getLatestDialog().findViewById<View>(R.id.add_other).performClick()
    val dialog = ShadowDialog.getLatestDialog()
    dialog.findViewById<SearchView>(R.id.sv_drug).setQuery(query, false)
    val results = dialog.findViewById<RecyclerView>(R.id.rv_searched_items)
    // The results list is hidden when nothing matches, so a hidden list counts as no results
    // rather than reading leftover adapter contents.
    return if (results.visibility == View.VISIBLE) (results.adapter as BrandListAdapter).list else emptyList()
}

/**
 * A second backend stand-in (stubs/backend/server.js) started with its own environment (catalogue,
 * rate limit); the app's requests go to it until it is closed.
 */
class OtherBackend(vararg env: Pair<String, String>) : Closeable {
    /**
     * Port 0 lets the server choose a free port, which it reports on its first line of output.
     */
    private val process = ProcessBuilder("node", "stubs/backend/server.js", "0").redirectErrorStream(true)
        .apply { environment().putAll(env) }.start()
    /**
     * The global service as it was at construction, put back by close.
     */
    private val appService = apiService
    private val url: String
    val log: MutableList<String> = Collections.synchronizedList(ArrayList())

    init {
        val out = process.inputStream.bufferedReader()
        val line = out.readLine() ?: ""
        // The first line must announce the address; everything after it goes into log on a daemon
        // thread, so the server never blocks on a full pipe and tests can search its request
        // lines.
        check(line.startsWith("listening on ")) { line }
        Thread { out.forEachLine { log.add(it) } }.apply { isDaemon = true }.start()
        url = line.removePrefix("listening on ")
        BASE_URL = url
        // A new client is built after BASE_URL changes, so the app's calls go to this server.
        apiService = ApiClient().apiService
    }

    /** Registers a doctor here and logs in: the token. */
    fun logIn(): String {
        val account = mapOf("name" to "Dr. Rahim", "email" to "dr@example.com", "password" to "secret12",
            "phone" to "01711000000")
        Backend.post("register", account, base = url)
        // Registration and login both go to this server's address, not the shared one, and the
        // login reply's api_token is returned.
        return Backend.post("login", account, base = url)["api_token"].asString
    }

    override fun close() {
        // Puts back the service and URL before stopping the process; waitFor makes sure the server
        // has exited before another one is started.
        apiService = appService
        BASE_URL = AppTest.baseUrl
        process.destroy()
        process.waitFor()
    }
}
