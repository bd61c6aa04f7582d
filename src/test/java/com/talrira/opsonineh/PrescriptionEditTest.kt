package com.talrira.opsonineh

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.talrira.opsonineh.activities.PrescriptionDetails
import com.talrira.opsonineh.activities.PrescriptionListActivity
import com.talrira.opsonineh.activities.PrescriptionUpdateActivity
import com.talrira.opsonineh.utils.getCurrentDate
import com.talrira.opsonineh.utils.getCurrentDateTime
import com.talrira.opsonineh.utils.getCurrentMonth
import com.talrira.opsonineh.utils.getCurrentYear
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Jobs 8-9: edit and delete prescriptions. */
class PrescriptionEditTest : PrescriptionScreens() {

    private val today = "${getCurrentMonth()} ${getCurrentYear()}"
    private val contopara = arrayOf("1001", "Contopara", "Paracetamol", "Tablet", "500 mg", "1+0+1", "After Meal", "5 days")

    @Test
    fun editTodaysPrescriptionWithASearchedDrug() {
        seed(701, "Karim", "01711000009", getCurrentDateTime(), today, 0, "CBC", "Drink water", contopara)
        var edit = edit(701)
        assertEquals("Karim", edit.text(R.id.et_name_patient_edit))
        assertEquals("01711000009", edit.text(R.id.et_phone_add_edit))
        assertEquals("Fever", edit.text(R.id.et_cc_edit))
        assertEquals("CBC", edit.text(R.id.et_investigation_edit))
        assertEquals("Drink water", edit.text(R.id.et_notes_edit))
        edit.type(R.id.et_name_patient_edit, "Karim Uddin")
        edit.type(R.id.et_notes_edit, "Rest well")
        edit = searchDrug(edit, "Omecon")
        assertEquals("Search", edit.intent.getStringExtra("From"))
        assertEquals("Karim Uddin", edit.text(R.id.et_name_patient_edit))
        assertEquals("Rest well", edit.text(R.id.et_notes_edit))
        edit.click(R.id.iv_save)

        val row = table("select * from prescriptions").single()
        assertEquals(listOf("701", "Karim Uddin", "Rest well", "0"), listOf(row["id"], row["name"], row["advice"], row["isSaved"]))
        assertEquals(listOf("Contopara", "Omecon"),
            table("select * from prescription_drugs where prescriptionID = 701 order by brandName").map { it["brandName"] })
        assertEquals(0, table("select * from drugs").size)
        assertEquals("701", next(edit, PrescriptionDetails::class.java).intent.getStringExtra("P_Details"))
    }

    @Test
    fun editingASyncedPrescriptionMarksItEdited() {
        seed(702, "Karim", "01711000009", getCurrentDateTime(), today, 702, "CBC", "Drink water", contopara)
        val edit = edit(702)
        edit.type(R.id.et_cc_edit, "Cough")
        edit.click(R.id.iv_save)
        val row = table("select * from prescriptions").single()
        assertEquals(listOf("Cough", "704153"), listOf(row["cc"], row["isSaved"]))
        assertEquals(1, table("select * from prescription_drugs where prescriptionID = 702").size)
    }

    @Test
    fun editingAnEarlierDaysPrescriptionAsksThenSavesANewOne() {
        seed(703, "Karim", "01711000009", "2024-05-03 10:15:00", "May 2024", 703, "CBC", "Drink water", contopara)
        val id = prefs.autoID
        val edit = edit(703)
        assertEquals("2024-05-03", edit.intent.getStringExtra("Date"))
        edit.type(R.id.et_cc_edit, "Cough")
        edit.click(R.id.iv_save)
        answer(yes = false)
        assertEquals(1, table("select * from prescriptions").size)
        edit.click(R.id.iv_save)
        answer(yes = true)

        val old = table("select * from prescriptions where id = 703").single()
        assertEquals(listOf("Fever", "2024-05-03 10:15:00", "703"), listOf(old["cc"], old["date"], old["isSaved"]))
        val new = table("select * from prescriptions where id = ?", id).single()
        assertEquals(listOf("Cough", getCurrentDate(), today, "0"), listOf(new["cc"], new["date"], new["month"], new["isSaved"]))
        assertEquals(listOf("Contopara"), table("select * from prescription_drugs where prescriptionID = ?", id).map { it["brandName"] })
        assertEquals(1, table("select * from prescription_drugs where prescriptionID = 703").size)
        assertEquals(id + 1, prefs.autoID)
        assertEquals(id.toString(), next(edit, PrescriptionDetails::class.java).intent.getStringExtra("P_Details"))
    }

    @Test
    fun deleteAnUnsyncedPrescriptionFromTheDateList() {
        seed(801, "Karim", "01711000001", "2024-05-03 10:15:00", "May 2024", 0, "CBC", "", contopara)
        seed(802, "Rahim", "01711000002", "2024-05-03 11:15:00", "May 2024")
        val list = dateList("2024-05-03")
        tapRow(list.findViewById(R.id.rv_prescriptions), 0, R.id.iv_del)
        answer(yes = true)
        assertEquals(listOf("802"), table("select * from prescriptions").map { it["id"] })
        assertEquals(0, table("select * from prescription_drugs").size)
        assertEquals(listOf("Rahim"), list.rows(R.id.rv_prescriptions))
    }

    @Test
    fun deleteASyncedPrescriptionOnTheBackendThenLocally() {
        val token = loggedIn()["api_token"].asString
        val saved = Backend.post("prescription/save", mapOf("date" to "2024-05-03", "name" to "Karim", "phone" to "01711000001",
            "age" to "35", "sex" to "1", "cc" to "Fever"), token)["id"].asInt
        seed(saved, "Karim", "01711000001", "2024-05-03 10:15:00", "May 2024", saved, "CBC", "", contopara)
        val list = dateList("2024-05-03")
        tapRow(list.findViewById(R.id.rv_prescriptions), 0, R.id.iv_del)
        answer(yes = true)
        waitFor("local delete") { table("select * from prescriptions").isEmpty() }
        assertEquals(0, table("select * from prescription_drugs").size)
        assertEquals("false", Backend.post("prescription/delete", mapOf("id" to saved), token)["success"].asString)
    }

    @Test
    fun deleteASyncedPrescriptionOfflineOnlyToasts() {
        seed(803, "Karim", "01711000001", "2024-05-03 10:15:00", "May 2024", 803, "CBC", "", contopara)
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        val list = dateList("2024-05-03")
        tapRow(list.findViewById(R.id.rv_prescriptions), 0, R.id.iv_del)
        answer(yes = true)
        assertEquals("Internet connection needed to delete prescription", ShadowToast.getTextOfLatestToast())
        assertEquals(1, table("select * from prescriptions").size)
        assertEquals(1, table("select * from prescription_drugs").size)
    }

    /** PrescriptionDetails of [id], then its Edit button. */
    private fun edit(id: Int): PrescriptionUpdateActivity {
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
        instruction("0+0+1", "Before Meal", "7")
        return next(edit, PrescriptionUpdateActivity::class.java)
    }

    private fun dateList(date: String) =
        start(PrescriptionListActivity::class.java, Intent(app, PrescriptionListActivity::class.java).putExtra("DATE", date))
}
