/*
 * Drives editing and deleting prescriptions through the details, update and date-list screens,
 * then checks the rows left in the local prescriptions, prescription_drugs and drugs tables. Tests
 * seed rows directly, walk between screens with next, and answer the confirmation dialogs the
 * screens raise. An isSaved of 0 marks a prescription that was never synced, and a seeded isSaved
 * equal to its ID marks a synced one. Editing a prescription from today changes it in place, while
 * editing one from an earlier day asks first and, on yes, saves a copy under a new autoID.
 * Deleting a synced prescription goes to the backend first and needs a network connection.
 */
package com.talrira.opsonineh

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.talrira.opsonineh.activities.PrescriptionDetails
import com.talrira.opsonineh.activities.PrescriptionListActivity
import com.talrira.opsonineh.activities.PrescriptionUpdateActivity
import com.talrira.opsonineh.adapters.PrescriptionAdapter
import com.talrira.opsonineh.database.queries.DBInsert
import com.talrira.opsonineh.utils.getCurrentDate
import com.talrira.opsonineh.utils.getCurrentDateTime
import com.talrira.opsonineh.utils.getCurrentMonth
import com.talrira.opsonineh.utils.getCurrentYear
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Edit and delete prescriptions. */
class PrescriptionEditTest : PrescriptionScreens() {

    /**
     * Same form as the month column of seeded rows, for example "May 2024".
     */
    private val today = "${getCurrentMonth()} ${getCurrentYear()}"
    /**
     * One drug row: brand ID, brand, generic, form, strength, dose, meal timing and duration.
     */
    private val contopara = arrayOf("1001", "Contopara", "Paracetamol", "Tablet", "500 mg", "1+0+1", "After Meal", "5 days")

    @Test
    fun editTodaysPrescriptionWithASearchedDrug() {
        // isSaved 0: never synced, with two drugs attached.
        seed(701, "Karim", "01711000009", getCurrentDateTime(), today, 0, "CBC", "Drink water", contopara,
            arrayOf("1004", "Moxicon", "Amoxicillin", "Capsule", "500 mg", "1+1+1", "Before Meal", ""))
        // var, because adding a drug brings up a new update screen.
        var edit = edit(701)
        // Remove tapped twice before the rows are laid out again takes one drug.
        row(edit.findViewById(R.id.rv_drugs_edit), 0).findViewById<View>(R.id.iv_brand_remove).apply { performClick(); performClick() }
        // Removal is written to the table at once, and the second tap on the stale row does not
        // take the next drug.
        assertEquals(listOf("Moxicon"), table("select * from prescription_drugs").map { it["brandName"] })
        assertEquals("Karim", edit.text(R.id.et_name_patient_edit))
        assertEquals("01711000009", edit.text(R.id.et_phone_add_edit))
        // The chief complaint comes from the seeded row, not from any argument given here.
        assertEquals("Fever", edit.text(R.id.et_cc_edit))
        assertEquals("CBC", edit.text(R.id.et_investigation_edit))
        assertEquals("Drink water", edit.text(R.id.et_notes_edit))
        edit.type(R.id.et_name_patient_edit, "Karim Uddin")
        edit.type(R.id.et_notes_edit, "Rest well")
        edit = searchDrug(edit, "Omecon")
        // The update screen is restarted by the search, and the typed name and notes must survive
        // that restart.
        assertEquals("Search", edit.intent.getStringExtra("From"))
        assertEquals("Karim Uddin", edit.text(R.id.et_name_patient_edit))
        assertEquals("Rest well", edit.text(R.id.et_notes_edit))
        edit.click(R.id.iv_save)

        val row = table("select * from prescriptions").single()
        // An unsynced prescription keeps its ID and isSaved 0 when it is saved in place.
        assertEquals(listOf("701", "Karim Uddin", "Rest well", "0"), listOf(row["id"], row["name"], row["advice"], row["isSaved"]))
        assertEquals(listOf("Moxicon", "Omecon"),
            table("select * from prescription_drugs where prescriptionID = 701 order by brandName").map { it["brandName"] })
        // Saving leaves no rows in drugs.
        assertEquals(0, table("select * from drugs").size)
        // After saving, the details screen opens for the same ID.
        assertEquals("701", next(edit, PrescriptionDetails::class.java).intent.getStringExtra("P_Details"))
    }

    @Test
    fun editingASyncedPrescriptionMarksItEdited() {
        seed(702, "Karim", "01711000009", getCurrentDateTime(), today, 702, "CBC", "Drink water", contopara)
        val edit = edit(702)
        edit.type(R.id.et_cc_edit, "Cough")
        edit.click(R.id.iv_save)
        val row = table("select * from prescriptions").single()
        // The complaint changes and isSaved takes this fixed value once a synced prescription is
        // edited; its single drug row stays.
        assertEquals(listOf("Cough", "704153"), listOf(row["cc"], row["isSaved"]))
        assertEquals(1, table("select * from prescription_drugs where prescriptionID = 702").size)
    }

    @Test
    fun editingAnEarlierDaysPrescriptionAsksThenSavesANewOne() {
        seed(703, "Karim", "01711000009", "2024-05-03 10:15:00", "May 2024", 703, "CBC", "Drink water", contopara)
        val id = prefs.autoID
        val edit = edit(703)
        // The update screen receives only the date part of the stored date and time.
        assertEquals("2024-05-03", edit.intent.getStringExtra("Date"))
        edit.type(R.id.et_cc_edit, "Cough")
        edit.click(R.id.iv_save)
        // Answering no stores nothing, so the save is repeated and then confirmed.
        answer(yes = false)
        assertEquals(1, table("select * from prescriptions").size)
        edit.click(R.id.iv_save)
        answer(yes = true)

        val old = table("select * from prescriptions where id = 703").single()
        // The earlier prescription is left exactly as it was seeded.
        assertEquals(listOf("Fever", "2024-05-03 10:15:00", "703"), listOf(old["cc"], old["date"], old["isSaved"]))
        val new = table("select * from prescriptions where id = ?", id).single()
        // The copy carries the edit, today's date and month, and isSaved 0.
        assertEquals(listOf("Cough", getCurrentDate(), today, "0"), listOf(new["cc"], new["date"], new["month"], new["isSaved"]))
        // The copy gets its own drug rows, while the original's row stays in place.
        assertEquals(listOf("Contopara"), table("select * from prescription_drugs where prescriptionID = ?", id).map { it["brandName"] })
        assertEquals(1, table("select * from prescription_drugs where prescriptionID = 703").size)
        assertEquals(id + 1, prefs.autoID)
        assertEquals(id.toString(), next(edit, PrescriptionDetails::class.java).intent.getStringExtra("P_Details"))
    }

    @Test
    fun aDrugWithEmptyFieldsIsStoredOnce() {
        DBInsert(app).run {
            open()
            // The same drug with null fields is inserted twice.
            repeat(2) { insertPrescribedDrugs(704, null, "1+0+1", "5 days", null, "Contopara", "Paracetamol", null, "Tablet", 0) }
            close()
        }
        // Only one row is kept, so a duplicate is recognised even when fields are null.
        assertEquals(1, table("select * from prescription_drugs").size)
    }

    @Test
    fun deleteAnUnsyncedPrescriptionFromTheDateList() {
        seed(801, "Karim", "01711000001", "2024-05-03 10:15:00", "May 2024", 0, "CBC", "", contopara)
        seed(802, "Rahim", "01711000002", "2024-05-03 11:15:00", "May 2024")
        val list = dateList("2024-05-03")
        // Row 0 of this list is prescription 801, the one with a drug.
        tapRow(list.findViewById(R.id.rv_prescriptions), 0, R.id.iv_del)
        answer(yes = true)
        assertEquals(listOf("802"), table("select * from prescriptions").map { it["id"] })
        assertEquals(0, table("select * from prescription_drugs").size)
        // The list drops the deleted row on screen as well.
        assertEquals(listOf("Rahim"), list.rows(R.id.rv_prescriptions))
    }

    @Test
    fun deleteASyncedPrescriptionOnTheBackendThenLocally() {
        val token = loggedIn()["api_token"].asString
        // The prescription is created on the backend first, so the delete request has an ID the
        // backend knows; seed then stores it locally as synced under that ID.
        val saved = Backend.post("prescription/save", mapOf("date" to "2024-05-03", "name" to "Karim", "phone" to "01711000001",
            "age" to "35", "sex" to "1", "cc" to "Fever"), token)["id"].asInt
        seed(saved, "Karim", "01711000001", "2024-05-03 10:15:00", "May 2024", saved, "CBC", "", contopara)
        // Twenty more rows make the list long enough to scroll.
        for (i in 1..20) seed(900 + i, "Patient $i", "0190000000$i", "2024-05-03 09:00:00", "May 2024", 900 + i, "CBC", "", contopara)
        val list = dateList("2024-05-03")
        val rows = list.findViewById<RecyclerView>(R.id.rv_prescriptions)
        tapRow(rows, 0, R.id.iv_del)
        (latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // A screen of a few rows is scrolled to its end while the backend answers: the row's holder
        // is reused.
        rows.scrollToPosition(20)
        // Measuring and laying out at 1080 by 400 applies the scroll, so later rows are bound into
        // the recycled holders.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY))
        rows.layout(0, 0, 1080, 400)
        // The local delete only happens after the backend answers, which arrives on the main
        // looper.
        waitFor("local delete") { table("select * from prescriptions where id = ?", saved).isEmpty() }
        assertEquals(20, table("select * from prescriptions").size)
        assertEquals(20, table("select * from prescription_drugs").size)
        // The adapter has dropped the deleted prescription and kept the other twenty, even though
        // the tapped holder now shows a different row.
        assertEquals((1..20).map { "Patient $it" }.sorted(), (rows.adapter as PrescriptionAdapter).list.map { it.name!! }.sorted())
        // A second delete of the same ID is refused, so the first one removed it on the backend.
        assertEquals("false", Backend.post("prescription/delete", mapOf("id" to saved), token)["success"].asString)
    }

    @Test
    fun deleteASyncedPrescriptionOfflineOnlyToasts() {
        seed(803, "Karim", "01711000001", "2024-05-03 10:15:00", "May 2024", 803, "CBC", "", contopara)
        // With no active network the delete must stop before any request is made.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        val list = dateList("2024-05-03")
        tapRow(list.findViewById(R.id.rv_prescriptions), 0, R.id.iv_del)
        answer(yes = true)
        assertEquals("Internet connection needed to delete prescription", ShadowToast.getTextOfLatestToast())
        // Neither the prescription nor its drug is removed.
        assertEquals(1, table("select * from prescriptions").size)
        assertEquals(1, table("select * from prescription_drugs").size)
    }

    /** PrescriptionDetails of [id], then its Edit button. */
    private fun edit(id: Int): PrescriptionUpdateActivity {
        // The details screen takes the ID as a string extra.
        val details = start(PrescriptionDetails::class.java, Intent(app, PrescriptionDetails::class.java).putExtra("P_Details", id.toString()))
        details.withText("Edit").performClick()
        return next(details, PrescriptionUpdateActivity::class.java)
    }

    /** Adds [brand] through the update screen's FAB and search; the screen comes back. */
    private fun searchDrug(edit: PrescriptionUpdateActivity, brand: String): PrescriptionUpdateActivity {
        edit.click(R.id.fab_add_edit)
        val search = latestDialog()
        search.findViewById<SearchView>(R.id.sv_drug).setQuery(brand, false)
        tapRow(search.findViewById<RecyclerView>(R.id.rv_searched_items), 0)
        // Sets the dose, meal timing and duration for the picked drug; the update screen is then
        // started again.
        instruction("0+0+1", "Before Meal", "7")
        return next(edit, PrescriptionUpdateActivity::class.java)
    }

    /**
     * The list of prescriptions for one date, given as yyyy-MM-dd.
     */
    private fun dateList(date: String) =
        start(PrescriptionListActivity::class.java, Intent(app, PrescriptionListActivity::class.java).putExtra("DATE", date))
}
