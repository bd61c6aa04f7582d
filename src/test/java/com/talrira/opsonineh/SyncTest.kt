/*
 * Checks the sync and first-download services against Backend. Tests store prescriptions locally,
 * start a service through the app (an alarm or the dashboard) or directly, and then compare the
 * server's list with the local tables. runService swaps AsyncTask's executor for a
 * PausedExecutorService and keeps running its tasks until the service stops itself, then drains
 * them together with the main looper. This lets the work the service hands to AsyncTasks finish
 * before any assertion. offline() clears the active network to cover the no-connection paths.
 */
package com.talrira.opsonineh

import android.app.AlarmManager
import android.app.Application
import android.app.Service
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.google.gson.JsonObject
import com.talrira.opsonineh.activities.PrescribedDateActivity
import com.talrira.opsonineh.backgroundFlow.DataDownloadService
import com.talrira.opsonineh.backgroundFlow.DatabaseCopyService
import com.talrira.opsonineh.database.helper.InternalDBHelper
import com.talrira.opsonineh.database.queries.DBInsert
import com.talrira.opsonineh.networkflow.api.WebService
import com.talrira.opsonineh.networkflow.models.bodymodels.PrescriptionBody
import com.talrira.opsonineh.utils.getCurrentDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.util.concurrent.PausedExecutorService
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPausedAsyncTask

class SyncTest : AppTest() {

    @Test
    fun syncIconSendsNewPrescriptionsAndUpdatesTheDrugDatabase() {
        // The token is used only to read back what the server holds.
        val token = loggedIn()["api_token"].asString
        // With isSaved 0 and prefs.autoID as its id, this is a local prescription not yet sent,
        // with two drugs.
        storeLocal(prefs.autoID, "Rahim", getCurrentDate(), 0, "Contopara", "Contopara Extra")
        val dashboard = start(PrescribedDateActivity::class.java)
        val icon = dashboard.findViewById<ImageView>(R.id.iv_sync)
        icon.performClick()
        // The tap starts an animation on the icon and schedules exactly one alarm. Firing that
        // alarm starts the service that runStartedService then runs.
        assertNotNull("spinning", icon.animation)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        runStartedService()

        // sent once with both drugs, then renumbered locally to the server's id
        val sent = serverPrescriptions(token).single()
        assertEquals(2, sent["drugs"].asJsonArray.size())
        val id = sent["id"].asString
        // Both id and isSaved locally become the server's id, and the two drugs move to that id.
        assertEquals(listOf(listOf(id, id)), localRows("select id, isSaved from prescriptions"))
        assertEquals(2, localRows("select * from prescription_drugs where prescriptionID = ?", id).size)
        // a brand new on the backend is found by the drug search
        assertEquals("Azithromycin", searchBrands("Azimax").single().genericName)
        // The animation ends after the drug-database work, so this step polls instead of checking
        // once.
        waitFor("the sync icon to stop") { icon.animation == null }
        val header = dashboard.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
        // The drawer header shows the same time the sync wrote to prefs.lastSyncTime.
        assertEquals("Database Last Updated At: ${prefs.lastSyncTime}",
            header.findViewById<TextView>(R.id.tv_lastSync).text.toString())
    }

    @Test
    fun offlineSyncSendsNothing() {
        val token = loggedIn()["api_token"].asString
        storeLocal(prefs.autoID, "Rahim", getCurrentDate(), 0, "Contopara")
        offline()
        runService(DataDownloadService::class.java)
        assertTrue(serverPrescriptions(token).isEmpty())
        // Offline, the row stays unsent (isSaved "0"), no brand arrives, and lastSyncTime stays
        // empty.
        assertEquals(listOf("0"), localRows("select isSaved from prescriptions").map { it[0] })
        assertTrue(searchBrands("Azimax").isEmpty())
        assertEquals("", prefs.lastSyncTime)
    }

    @Test
    fun editedPrescriptionsAreSentAsEditsAndEarlierOnesOnlyOnce() {
        val token = loggedIn()["api_token"].asString
        // Both prescriptions exist on the server first. The local copies below carry new names so
        // that the test can see which copies were sent.
        val today = Backend.post("prescription/save", prescription("Rahim", getCurrentDate()), token)["id"].asInt
        val earlier = Backend.post("prescription/save", prescription("Karim", "2024-01-10"), token)["id"].asInt
        // Today's row is stored with an isSaved value different from its id, while the earlier
        // row's isSaved equals its id.
        storeLocal(today, "Rahim Uddin", getCurrentDate(), 704153, "Contopara", "Contopara Extra")
        storeLocal(earlier, "Karim Mia", "2024-01-10", earlier, "Contopara", "Contopara Extra")
        runService(DataDownloadService::class.java)

        val onServer = serverPrescriptions(token).associateBy { it["id"].asInt }
        assertEquals(2, onServer.size)
        assertEquals("Rahim Uddin", onServer.getValue(today)["name"].asString)
        assertEquals("Karim Mia", onServer.getValue(earlier)["name"].asString)
        assertTrue(onServer.values.all { it["drugs"].asJsonArray.size() == 2 })
        // After the run, today's isSaved equals its id.
        assertEquals("$today", localRows("select isSaved from prescriptions where id = ?", "$today")[0][0])
        assertTrue(prefs.isPreviousDataUpdated)

        // the earlier ones are not sent again
        InternalDBHelper(app).writableDatabase.use {
            // The earlier row is renamed directly in SQL. The server keeping "Karim Mia" after the
            // second run shows it was not sent again.
            it.execSQL("update prescriptions set name = 'Karim Ali' where id = ?", arrayOf(earlier))
        }
        runService(DataDownloadService::class.java)
        assertEquals("Karim Mia", serverPrescriptions(token).first { it["id"].asInt == earlier }["name"].asString)
    }

    @Test
    fun aRefusedNewPrescriptionLendsNoDrugsToTheNext() {
        val token = loggedIn()["api_token"].asString
        // The first row has an empty name, so the server refuses it. Only Napa from the second row
        // may reach the server.
        storeLocal(prefs.autoID, "", getCurrentDate(), 0, "Contopara", "Contopara Extra") // no name: refused
        storeLocal(prefs.autoID + 1, "Rahim", getCurrentDate(), 0, "Napa")
        runService(DataDownloadService::class.java)
        assertEquals(listOf("Napa"), serverPrescriptions(token).single()["drugs"].asJsonArray
            .map { it.asJsonObject["brand_name"].asString })
    }

    @Test
    fun anEarlierPrescriptionThatFailsIsSentAgainLater() {
        val token = loggedIn()["api_token"].asString
        val earlier = Backend.post("prescription/save", prescription("Karim", "2024-01-10"), token)["id"].asInt
        storeLocal(earlier, "Karim Mia", "2024-01-10", earlier, "Contopara")
        // earlier + 1 is stored locally before the server has that id, so sending it fails and the
        // flag stays false.
        storeLocal(earlier + 1, "Hasan Mia", "2024-01-11", earlier + 1, "Contopara") // not yet on the backend
        runService(DataDownloadService::class.java)
        assertFalse(prefs.isPreviousDataUpdated)

        // The backend hands out ids in sequence, which lets the missing prescription be created
        // under exactly earlier + 1.
        assertEquals(earlier + 1, Backend.post("prescription/save", prescription("Hasan", "2024-01-11"), token)["id"].asInt)
        runService(DataDownloadService::class.java)
        assertEquals("Hasan Mia", serverPrescriptions(token).single { it["id"].asInt == earlier + 1 }["name"].asString)
        assertTrue(prefs.isPreviousDataUpdated)
    }

    @Test
    fun aRefusedPageGivesTheServersMessage() {
        loggedIn()
        var error: String? = null
        // The date is not in yyyy-MM-dd form. The callback's second argument gets the status code
        // and the server's body.
        WebService.presList(PrescriptionBody().apply { date = "3 May 2020" }, 1) { _, e -> error = e }
        assertEquals("422: {\"success\":\"false\",\"message\":{\"date\":[\"The date must be a date like 2020-05-03.\"]}}", error)
    }

    @Test
    fun firstDownloadKeepsItsServiceUntilTheLastPage() {
        loggedIn()
        prefs.loggedInNow = true
        // The executor is swapped by hand instead of through runService, so the service can be
        // inspected between pages.
        val tasks = PausedExecutorService().also { ShadowPausedAsyncTask.overrideExecutor(it) }
        val service = Robolectric.buildService(DatabaseCopyService::class.java).create().startCommand(0, 1).get()
        waitFor("the first page's task") { tasks.hasQueuedTasks() }
        // After the first page's task is queued and some time has passed, the service must still
        // be running.
        Thread.sleep(200)
        assertFalse(shadowOf(service).isStoppedBySelf)
        // Each poll runs all queued page tasks until the service stops itself, which happens after
        // the last page.
        waitFor("the last page") { tasks.runAll(); shadowOf(service).isStoppedBySelf }
        assertTrue(prefs.isCopyCompleted)
    }

    @Test
    fun firstDashboardAfterLoginDownloadsThePrescriptionsPageByPage() {
        val token = loggedIn()["api_token"].asString
        prefs.isCopyCompleted = false
        prefs.loggedInNow = true
        // Twenty-one prescriptions with two drugs each should give 21 local rows and 42 drug rows.
        repeat(21) { Backend.post("prescription/save", prescription("Patient $it", "2021-03-15"), token) }
        val dashboard = start(PrescribedDateActivity::class.java)
        val loading = ShadowDialog.getLatestDialog()
        assertTrue(loading.isShowing)
        runStartedService()

        assertEquals(21, localRows("select * from prescriptions where month = 'March 2021'").size)
        assertEquals(42, localRows("select * from prescription_drugs").size)
        waitFor("the loading dialog to close") { !loading.isShowing }
        assertTrue(prefs.isCopyCompleted)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // No sync alarm is set during the first download. The next dashboard schedules it.
        assertNull(alarms.peekNextScheduledAlarm())
        val home = next(dashboard, PrescribedDateActivity::class.java)
        // All 21 prescriptions share one month, so the list has a single row.
        assertEquals(1, home.findViewById<RecyclerView>(R.id.rv_dates).adapter!!.itemCount)
        assertNotNull("sync alarm", alarms.peekNextScheduledAlarm())
    }

    @Test
    fun firstDownloadOfflineFailsWithoutData() {
        loggedIn()
        prefs.isCopyCompleted = false
        prefs.loggedInNow = true
        offline()
        start(PrescribedDateActivity::class.java)
        val loading = ShadowDialog.getLatestDialog()
        runStartedService()
        waitFor("the loading dialog to close") { !loading.isShowing }
        assertFalse(prefs.isCopyCompleted)
        // Offline, the loading dialog still closes, but nothing is copied and the copy stays
        // incomplete.
        assertTrue(localRows("select * from prescriptions").isEmpty())
    }
}

/** A prescription with two drugs as the backend takes it (`prescription/save`). */
fun prescription(name: String, date: String): Map<String, Any?> = mapOf(
    "date" to date, "name" to name, "phone" to "01711223344", "age" to "40", "sex" to "1",
    "cc" to "Fever", "investigation" to "CBC", "note" to "Rest", "weight" to "60",
    "brand_id" to listOf(1001, 1003), "brand_name" to listOf("Contopara", "Contopara Extra"),
    "generic_name" to listOf("Paracetamol", "Paracetamol"), "form" to listOf("Tablet", "Tablet"),
    "strength" to listOf("500 mg", "665 mg"), "dose" to listOf("1+0+1", "0+0+1"),
    "duration" to listOf("7 days", "3 days"), "notes" to listOf("", ""))

/** The account's prescriptions on the backend. */
fun serverPrescriptions(token: String): List<JsonObject> =
    Backend.post("prescription", mapOf("limit" to 100), token)["insert"].asJsonObject["data"].asJsonArray
        .map { it.asJsonObject }

/** Stores a prescription and its drugs locally, as MainActivity and PrescriptionUpdateActivity do. */
fun AppTest.storeLocal(id: Int, name: String, date: String, isSaved: Int, vararg brands: String) {
    // Opens the app's DBInsert, writes the prescription and then one drug row per brand.
    DBInsert(app).run {
        open()
        insertPrescription(id, name, "01711223344", "40", "1", "Fever", "CBC", date, prefs.userID,
            "Rest", isSaved, "60", "December 2026")
        brands.forEach {
            // Every drug shares brandID 1001, Paracetamol, 500 mg and Tablet. Only the brand name
            // differs between rows.
            insertPrescribedDrugs(id, 1001, "1+0+1", "7 days", "", it, "Paracetamol", "500 mg", "Tablet", null)
        }
        close()
    }
}

/**
 * Values are read by column position as strings. The database and the cursor are closed by their
 * use blocks.
 */
fun AppTest.localRows(sql: String, vararg args: String): List<List<String?>> =
    InternalDBHelper(app).readableDatabase.use { db ->
        db.rawQuery(sql, args).use { c ->
            generateSequence { if (c.moveToNext()) List(c.columnCount) { c.getString(it) } else null }.toList()
        }
    }

/**
 * With no active network info, the app's connectivity checks report offline.
 */
fun AppTest.offline() =
    shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)

/** Runs the service the app started last, as [runService] does. */
fun AppTest.runStartedService() {
    // Idling first lets a startService call still sitting on the main looper be recorded.
    shadowOf(Looper.getMainLooper()).idle()
    val intent = shadowOf(app as Application).nextStartedService ?: throw AssertionError("no service started")
    @Suppress("UNCHECKED_CAST")
    runService(Class.forName(intent.component!!.className) as Class<Service>, intent)
}

/**
 * Runs an IntentService until it stops itself, and the AsyncTasks it queued (the sync's
 * drug-database chain, the copy's pages) meanwhile and after, one after another, as AsyncTask's
 * serial executor does.
 */
fun <T : Service> AppTest.runService(cls: Class<T>, intent: Intent = Intent(app, cls)) {
    val tasks = PausedExecutorService()
    // AsyncTasks the service starts go to this paused executor, and run only when runAll is
    // called.
    ShadowPausedAsyncTask.overrideExecutor(tasks)
    val service = Robolectric.buildService(cls, intent).create().startCommand(0, 1).get()
    // Queued tasks are run on each poll, because the service may wait for them before stopping
    // itself.
    waitFor(cls.simpleName) { tasks.runAll(); shadowOf(service).isStoppedBySelf }
    // Tasks queued by other tasks or by main-looper callbacks are drained until a pass runs none.
    while (tasks.runAll() > 0) shadowOf(Looper.getMainLooper()).idle()
    shadowOf(Looper.getMainLooper()).idle()
}
