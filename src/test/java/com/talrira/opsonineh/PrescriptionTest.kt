/*
 * Drives the prescription screens under Robolectric and checks what they leave in the app's own
 * SQLite tables. Each test starts activities, types into fields and picks from dialogs, spinners
 * and lists, then reads rows back through table() or looks at the activity that was started next.
 * PrescriptionScreens holds the shared helpers, and most of them call settle() after a tap so that
 * posted work and layout run before the next assertion. seed() writes prescriptions through
 * DBInsert so that the browsing and details tests start from known rows. addDrug chains the FAB,
 * the search dialog and the instruction dialog in the order a user would.
 */
package com.talrira.opsonineh

import android.app.Activity
import android.app.Dialog
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.talrira.opsonineh.activities.DateByMonthActivity
import com.talrira.opsonineh.activities.MainActivity
import com.talrira.opsonineh.activities.PrescribedDateActivity
import com.talrira.opsonineh.activities.PrescriptionDetails
import com.talrira.opsonineh.activities.PrescriptionListActivity
import com.talrira.opsonineh.adapters.BrandListAdapter
import com.talrira.opsonineh.database.helper.InternalDBHelper
import com.talrira.opsonineh.database.queries.DBInsert
import com.talrira.opsonineh.utils.getCurrentDate
import com.talrira.opsonineh.utils.getCurrentMonth
import com.talrira.opsonineh.utils.getCurrentYear
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date

/** Browse, write, read/share/SMS prescriptions. */
class PrescriptionTest : PrescriptionScreens() {

    @Test
    fun writeAPrescriptionFromTheDashboard() {
        // userID is set before any screen opens. The id is read from prefs.autoID up front because
        // the test later expects the saved prescription, its drugs and the details screen's
        // P_Details extra all to use exactly this value.
        prefs.userID = "7"
        val id = prefs.autoID
        // main is a var because addDrug hands back the MainActivity it gets through next() after
        // each drug, and later steps work on that one.
        var main = next(start(PrescribedDateActivity::class.java).apply { click(R.id.fab_add_pres2) }, MainActivity::class.java)
        main.type(R.id.et_name_patient, "rahim uddin")
        main.type(R.id.et_age_patient, "35")
        main.type(R.id.et_phone_add, "01711223344")
        main.type(R.id.et_weight_add, "70")
        main = addDrug(main, "Cetri", "Cetricon", dose = "0+0+1", food = "At Bedtime", days = "10")
        // add_other opens a second search dialog, which replaces the first before the Generic tab
        // is selected. The brand is then found by name in the adapter's list, not by a fixed row.
        main = addDrug(main, "Amoxi", "Amoxiwell", other = true, generic = true, dose = "1+1+1", food = "After Meal", days = "7")
        assertEquals("rahim uddin", main.text(R.id.et_name_patient))
        val drugs = main.findViewById<RecyclerView>(R.id.rv_drugs)
        // Until the prescription is saved, added drugs live in the separate drugs table, which the
        // list shows as 2 rows here.
        assertEquals(2, drugs.adapter!!.itemCount)
        // Tapped twice before the rows are laid out again, remove still takes one drug.
        row(drugs, 0).findViewById<View>(R.id.iv_brand_remove).apply { performClick(); performClick() }
        // Removal is checked in the table rather than in the list. Only row 0 (Cetricon) is gone,
        // even though it was clicked twice.
        assertEquals(listOf("Amoxiwell"), table("select * from drugs").map { it["dName"] })
        // Cetricon is added back so that the save carries two drugs, which sort by brandName as
        // Amoxiwell, Cetricon.
        main = addDrug(main, "Cetri", "Cetricon", dose = "0+0+1", food = "At Bedtime", days = "10")
        // listButton takes the field's sibling at index 1. Rows in its dialog are chosen by
        // position: row 1 fills the field with Fever here, and row 4 fills the investigation field
        // with CBC below.
        main.listButton(R.id.et_cc).performClick()
        tapRow(latestDialog().findViewById(R.id.rv_call_log), 1)
        assertEquals("Fever", main.text(R.id.et_cc))
        main.listButton(R.id.et_investigation).performClick()
        tapRow(latestDialog().findViewById(R.id.rv_call_log), 4)
        assertEquals("CBC", main.text(R.id.et_investigation))
        main.click(R.id.iv_save)

        val saved = table("select * from prescriptions where id = ?", id)
        // The name was typed as "rahim uddin" and comes back as "Rahim uddin", so the save
        // capitalises only the first letter.
        assertEquals(listOf("Rahim uddin", "Fever", "CBC"), listOf("name", "cc", "investigation").map { saved.single()[it] })
        assertEquals("${getCurrentMonth()} ${getCurrentYear()}", saved.single()["month"])
        // The date column holds today's date, a space and then more text, so only its prefix is
        // compared.
        assertTrue(saved.single()["date"]!!.startsWith(getCurrentDate() + " "))
        val rx = table("select * from prescription_drugs where prescriptionID = ? order by brandName", id)
        assertEquals(listOf("Amoxiwell", "Cetricon"), rx.map { it["brandName"] })
        // After ordering, rx[0] is Amoxiwell. Its days "7" are stored as "7 days", and its food
        // instruction goes into the notes column.
        assertEquals(listOf("1+1+1", "After Meal", "7 days"), listOf("dose", "notes", "duration").map { rx[0][it] })
        // Saving empties the temporary drugs table.
        assertEquals(0, table("select * from drugs").size)
        // The details screen receives the prescription id as a string extra.
        assertEquals(id.toString(), next(main, PrescriptionDetails::class.java).intent.getStringExtra("P_Details"))
    }

    @Test
    fun instructionDialogRefusesAnUnselectedDoseOrFoodInstruction() {
        val main = start(MainActivity::class.java)
        // A search dialog left on its Generic tab: the next one searches brands again.
        main.click(R.id.fab_add)
        // Tab 1 (Generic) is selected and the dialog is dismissed. The next dialog must search
        // brands again, because Contopara is then found at row 0.
        latestDialog().apply { findViewById<TabLayout>(R.id.tab_search).getTabAt(1)!!.select() }.findViewById<View>(R.id.dismiss).performClick()
        main.click(R.id.fab_add)
        val search = latestDialog()
        search.findViewById<SearchView>(R.id.sv_drug).setQuery("Contopara", false)
        tapRow(search.findViewById(R.id.rv_searched_items), 0)
        val dialog = latestDialog()
        dialog.findViewById<EditText>(R.id.et_duration).setText("5")
        // A duration is typed but no dose is chosen, so the first save only shows a toast. The
        // second save, after a dose is chosen, complains about the meal instruction instead.
        dialog.findViewById<Button>(R.id.btn_save).performClick()
        assertEquals("Please select dose", ShadowToast.getTextOfLatestToast())
        dialog.findViewById<Spinner>(R.id.sp_dosage).choose("1+0+1")
        dialog.findViewById<Button>(R.id.btn_save).performClick()
        assertEquals("Please select a meal instruction", ShadowToast.getTextOfLatestToast())
        // Both refusals keep the dialog open, store no drug and start no activity.
        assertTrue(dialog.isShowing)
        assertEquals(0, table("select * from drugs").size)
        assertNull(shadowOf(main).nextStartedActivity)

        // A dose typed under "Others" is saved with the first tap.
        dialog.findViewById<Spinner>(R.id.sp_dosage).choose("Others")
        // With "Others" chosen, the dose comes from the et_dose text, not from the spinner.
        dialog.findViewById<EditText>(R.id.et_dose).setText("1/2+0+1/2")
        dialog.findViewById<Spinner>(R.id.sp_fi).choose("After Meal")
        dialog.findViewById<Button>(R.id.btn_save).performClick()
        assertEquals(listOf("1/2+0+1/2"), table("select * from drugs").map { it["dose"] })
    }

    @Test
    fun saveRefusesAnEmptyNameAndTheSamePhoneWithinTheHour() {
        val first = start(MainActivity::class.java)
        first.type(R.id.et_age_patient, "35")
        first.type(R.id.et_phone_add, "01711223344")
        first.type(R.id.et_cc, "Fever")
        // Saving without a name sets an error on the name field and writes nothing.
        first.click(R.id.iv_save)
        assertEquals("This field is required", first.findViewById<EditText>(R.id.et_name_patient).error)
        assertEquals(0, table("select * from prescriptions").size)
        first.type(R.id.et_name_patient, "Rahim")
        first.click(R.id.iv_save)
        assertEquals(1, table("select * from prescriptions").size)
        // This takes the details start off the started-activity queue, so the check on the second
        // screen below sees only what that screen starts.
        next(first, PrescriptionDetails::class.java)

        val again = start(MainActivity::class.java)
        again.type(R.id.et_name_patient, "Karim")
        again.type(R.id.et_age_patient, "40")
        again.type(R.id.et_phone_add, "01711223344")
        again.type(R.id.et_cc, "Cough")
        // The same phone within the hour is refused with a toast. The table still holds only
        // Rahim, and no screen follows.
        again.click(R.id.iv_save)
        assertEquals("You must wait at least 1 hour to prescribe a new prescription to an already prescribed phone number",
            ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Rahim"), table("select * from prescriptions").map { it["name"] })
        assertNull(shadowOf(again).nextStartedActivity)

        // The wait counts from the earlier date and time: a day ago less half an hour is past it,
        // 59 minutes ago is not.
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        seed(1, "Selim", "01900000001", format.format(Date(System.currentTimeMillis() - 84600000)), "May 2024")
        seed(2, "Salma", "01900000002", format.format(Date(System.currentTimeMillis() - 3540000)), "May 2024")
        // Each phone gets a fresh MainActivity. A save counts as accepted when it starts another
        // activity, and the phone serves as the assertion message.
        for ((phone, saved) in listOf("01900000001" to true, "01900000002" to false)) {
            val main = start(MainActivity::class.java)
            main.type(R.id.et_name_patient, "Jamal")
            main.type(R.id.et_age_patient, "40")
            main.type(R.id.et_phone_add, phone)
            main.type(R.id.et_cc, "Cough")
            main.click(R.id.iv_save)
            assertEquals(phone, saved, shadowOf(main).nextStartedActivity != null)
        }
    }

    @Test
    fun browseMonthsDatesAndPatients() {
        // Three prescriptions fall in May across two dates, and one falls in June.
        seed(501, "Rahim", "01711000001", "2024-05-03 10:15:00", "May 2024")
        seed(502, "Karim", "01711000002", "2024-05-03 11:40:00", "May 2024")
        seed(503, "Salma", "01711000003", "2024-05-04 09:00:00", "May 2024")
        seed(504, "Jamal", "01711000004", "2024-06-01 09:00:00", "June 2024")
        val dashboard = start(PrescribedDateActivity::class.java)
        assertEquals(listOf("May 2024", "June 2024"), dashboard.rows(R.id.rv_dates))
        tapRow(dashboard.findViewById(R.id.rv_dates), 0)
        val month = next(dashboard, DateByMonthActivity::class.java)
        assertEquals("Total Rx: 3", month.text(R.id.tv_quantity))
        // Dates are shown as dd.MM.yyyy with the newest first. Jamal's June row is not counted, so
        // the total is 3.
        assertEquals(listOf("04.05.2024", "03.05.2024"), month.rows(R.id.rv_dates))
        // Row 1 is 03.05.2024, where Karim (11:40) comes before Rahim (10:15), so the later time
        // is listed first and row 1 is Rahim.
        tapRow(month.findViewById(R.id.rv_dates), 1)
        val date = next(month, PrescriptionListActivity::class.java)
        assertEquals(listOf("Karim", "Rahim"), date.rows(R.id.rv_prescriptions))
        tapRow(date.findViewById(R.id.rv_prescriptions), 1)
        assertEquals("Name: Rahim", next(date, PrescriptionDetails::class.java).text(R.id.tv_patient_name))
    }

    @Test
    fun emptyDashboardAndMonthShowTheNoPrescriptionText() {
        val dashboard = start(PrescribedDateActivity::class.java)
        assertEquals(View.VISIBLE, dashboard.findViewById<View>(R.id.tv_no_pres).visibility)
        assertEquals(View.GONE, dashboard.findViewById<View>(R.id.rv_dates).visibility)
        // The DATE extra carries the month text. July 2024 has no rows, so the "no prescription"
        // text shows and the total is hidden.
        val month = start(DateByMonthActivity::class.java, Intent(app, DateByMonthActivity::class.java).putExtra("DATE", "July 2024"))
        assertEquals(View.VISIBLE, month.findViewById<View>(R.id.tv_no_pres).visibility)
        assertEquals(View.GONE, month.findViewById<View>(R.id.tv_quantity).visibility)
    }

    @Test
    fun detailsShowShareAndTextThePrescription() {
        prefs.name = "Dr. Rahim"
        // Each drug array is in the order named above seed's insert call. The second drug has an
        // empty duration.
        seed(601, "Karim", "01711000009", "2024-05-03 10:15:00", "May 2024", 0, "CBC", "Drink water",
            arrayOf("1001", "Contopara", "Paracetamol", "Tablet", "500 mg", "1+0+1", "After Meal", "5 days"),
            arrayOf("1004", "Moxicon", "Amoxicillin", "Capsule", "500 mg", "1+1+1", "Before Meal", ""))
        val details = details(601)
        // The form is shortened to Tab./Cap., the dose follows in brackets, and the second line is
        // the instruction, a dash and the duration. An empty duration drops both the dash and the
        // duration, as with Moxicon.
        val rx = "1. Tab. Contopara 500 mg (1+0+1)\n   After Meal-5 days\n2. Cap. Moxicon 500 mg (1+1+1)\n   Before Meal"
        assertEquals(rx, details.text(R.id.tv_drugs))
        assertEquals("Fever", details.text(R.id.tv_chief_complain))
        assertEquals("CBC", details.text(R.id.tv_advice))
        // The advice is shown with "* " in front of it.
        assertEquals("* Drink water", details.text(R.id.tv_notes))

        details.withText("Share").performClick()
        // Share starts a chooser that wraps the text intent. Its EXTRA_TEXT is read below.
        val chooser = shadowOf(details).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.startsWith("Dr. Rahim\n"))
        // The text begins with prefs.name. "35 years" comes from seed's fixed age.
        assertTrue(text, text.contains("03.05.2024\nKarim (35 years)\n\nComplaints: Fever\nInvestigation: CBC\n\nRx\n$rx\n\nAdvice: Drink water"))

        // Registers a handler for smsto so that the app finds somewhere to send the SMS.
        smsAppInstalled()
        details.withText("Send SMS").performClick()
        // Send SMS only asks first. Nothing starts until the question is answered.
        assertNull(shadowOf(details).nextStartedActivity)
        answer(yes = true)
        val sms = shadowOf(details).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, sms.action)
        assertEquals("smsto:01711000009", sms.dataString)
        // The SMS body is exactly the text that was shared.
        assertEquals(text, sms.getStringExtra("sms_body"))
    }

    @Test
    fun detailsLeaveOutEmptySectionsAndSmsNeedsYesAndAnApp() {
        // Here the investigation and advice are empty, no drugs are given, and the date has no
        // time part.
        seed(602, "Karim", "01711000009", "2024-05-03", "May 2024", 0, "", "")
        val details = details(602)
        // With no drugs or advice, both the headings and the contents of those sections are
        // hidden.
        for (id in listOf(R.id.tv_rx, R.id.tv_drugs, R.id.tv_ad, R.id.tv_advice, R.id.tv_notes))
            assertEquals(View.GONE, details.findViewById<View>(id).visibility)
        details.withText("Share").performClick()
        val text = shadowOf(details).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // With no investigation, a blank line and "By " follow the complaints straight away.
        assertTrue(text, text.contains("Karim (35 years)\n\nComplaints: Fever\n\nBy "))

        details.withText("Send SMS").performClick()
        // Answering No starts nothing.
        answer(yes = false)
        assertNull(shadowOf(details).nextStartedActivity)
        details.withText("Send SMS").performClick()
        answer(yes = true)
        // No SMS app is registered in this test, so Yes only shows a toast.
        assertNull(shadowOf(details).nextStartedActivity)
        assertEquals("No app found to send sms", ShadowToast.getTextOfLatestToast())
    }

    private fun details(id: Int) =
        start(PrescriptionDetails::class.java, Intent(app, PrescriptionDetails::class.java).putExtra("P_Details", id.toString()))

    private fun smsAppInstalled() {
        // The package and class names only need to match between the two registration calls below.
        val sms = ComponentName("com.example.sms", "com.example.sms.Compose")
        shadowOf(app.packageManager).addActivityIfNotPresent(sms)
        // The filter is SENDTO with the DEFAULT category and the smsto scheme, which is the kind
        // of intent the details screen sends.
        shadowOf(app.packageManager).addIntentFilterForActivity(sms,
            IntentFilter(Intent.ACTION_SENDTO).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("smsto") })
    }

    /** Adds a drug through MainActivity's FAB, the search dialog and the instruction dialog. */
    private fun addDrug(main: Activity, query: String, brand: String, other: Boolean = false, generic: Boolean = false,
                        dose: String, food: String, days: String): MainActivity {
        main.click(R.id.fab_add)
        var search = latestDialog()
        if (other) {
            search.findViewById<View>(R.id.add_other).performClick()
            search = latestDialog()
        }
        if (generic) search.findViewById<TabLayout>(R.id.tab_search).getTabAt(1)!!.select()
        search.findViewById<SearchView>(R.id.sv_drug).setQuery(query, false)
        val results = search.findViewById<RecyclerView>(R.id.rv_searched_items)
        // If the brand is not listed, indexOfFirst gives -1 and row() fails with "no row -1".
        tapRow(results, (results.adapter as BrandListAdapter).list.indexOfFirst { it.brandName == brand })
        instruction(dose, food, days)
        // The instruction dialog's save leads to a new MainActivity, which addDrug returns for the
        // next step.
        return next(main, MainActivity::class.java)
    }
}

/** Helpers of the prescription tests: taps, dialogs and the app's own databases. */
abstract class PrescriptionScreens : AppTest() {

    /** The first text of each row the list [id] shows. */
    fun Activity.rows(id: Int): List<String> {
        val list = findViewById<RecyclerView>(id)
        // Each row is taken through row(), which lays the list out first, so rows that were not
        // yet bound are read as well.
        return (0 until list.adapter!!.itemCount).map { row(list, it).findViewById<TextView>(R.id.tv_name_pres).text.toString() }
    }

    /** Picks dose and food instruction in the latest (instruction) dialog, types days and saves. */
    fun instruction(dose: String, food: String, days: String) {
        val dialog = latestDialog()
        dialog.findViewById<Spinner>(R.id.sp_dosage).choose(dose)
        dialog.findViewById<Spinner>(R.id.sp_fi).choose(food)
        dialog.findViewById<EditText>(R.id.et_duration).setText(days)
        dialog.findViewById<Button>(R.id.btn_save).performClick()
        // settle() lets the save's posted work finish before the caller looks for the next screen.
        settle()
    }

    fun Spinner.choose(item: String) {
        // first() throws when the item is not in the spinner. settle() lets the selection listener
        // run, since the selection is delivered later.
        setSelection((0 until adapter.count).first { adapter.getItem(it).toString() == item })
        settle()
    }

    /** Runs the main looper, letting a little time pass so that layout and posted work happen. */
    fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /** Answers the latest (alert) dialog with Yes or No. */
    fun answer(yes: Boolean) {
        (latestDialog() as AlertDialog).getButton(if (yes) DialogInterface.BUTTON_POSITIVE else DialogInterface.BUTTON_NEGATIVE).performClick()
        // Lets the dialog's click handler and whatever it starts run before the caller checks.
        settle()
    }

    /**
     * Returns the dialog shown most recently and then idles the looper, so its views are set up
     * before lookups.
     */
    fun latestDialog(): Dialog = ShadowDialog.getLatestDialog().also { settle() }

    fun Activity.click(id: Int) {
        findViewById<View>(id).performClick()
        // Unlike type(), click() settles, because a click may post work or open a dialog.
        settle()
    }

    fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** The "List" button (android:onClick) next to the field [id]. */
    fun Activity.listButton(id: Int): View = (findViewById<View>(id).parent as ViewGroup).getChildAt(1)

    /** The view in this tree that shows [text], e.g. a button with no id. */
    fun View.withText(text: String): View? = when {
        // The search is depth-first in child order, so the first match found is returned.
        this is TextView && this.text.toString() == text -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).withText(text) }
        else -> null
    }

    /**
     * Throws AssertionError rather than returning null, so a missing button fails with its text.
     */
    fun Activity.withText(text: String): View = window.decorView.withText(text) ?: throw AssertionError("no \"$text\"")

    /** Row [position] of [list], laid out as on a tall screen. */
    fun row(list: RecyclerView, position: Int): View {
        // Settles first so that pending adapter changes are applied before the view holder lookup.
        settle()
        if (list.findViewHolderForAdapterPosition(position) == null) {
            // When the row is not bound, the list is measured and laid out at an exact 1080x4000
            // size so that more rows get view holders.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 4000)
        }
        // A row that still has no holder, such as position -1 or one past the end, fails with
        // AssertionError.
        return list.findViewHolderForAdapterPosition(position)?.itemView ?: throw AssertionError("no row $position")
    }

    /** Taps row [position] of [list] (or the view [viewId] in it) as a user would. */
    fun tapRow(list: RecyclerView, position: Int, viewId: Int? = null) {
        // When viewId is null or not found in the row, the row itself is clicked.
        val row = row(list, position)
        (viewId?.let { row.findViewById<View>(it) } ?: row).performClick()
        settle()
    }

    /** Rows of prescriptionDB, as the app created it, for [sql]. */
    fun table(sql: String, vararg args: Any): List<Map<String, String?>> {
        // A new helper opens the database for each call. It is closed after the cursor, whose use
        // block closes it first.
        val db = InternalDBHelper(app).readableDatabase
        // The arguments are turned into strings for rawQuery, and each row becomes a map from
        // column name to its string value.
        return db.rawQuery(sql, args.map { it.toString() }.toTypedArray()).use { c ->
            generateSequence { if (c.moveToNext()) c.columnNames.associateWith { n -> c.getString(c.getColumnIndexOrThrow(n)) } else null }.toList()
        }.also { db.close() }
    }

    /** Stores a prescription with its drugs through the app's DBInsert. */
    fun seed(id: Int, name: String, phone: String, date: String, month: String, isSaved: Int = 0,
                     investigation: String = "CBC", advice: String = "Drink water", vararg drugs: Array<String>) {
        val insert = DBInsert(app)
        insert.open()
        // Age 35, the chief complaint Fever and weight 70 are fixed here. The details tests rely
        // on these values.
        insert.insertPrescription(id, name, phone, "35", "1", "Fever", investigation, date, "7", advice, isSaved, "70", month)
        // brandID, brand, generic, form, strength, dose, instruction, duration
        for (d in drugs) insert.insertPrescribedDrugs(id, d[0].toInt(), d[5], d[7], d[6], d[1], d[2], d[4], d[3], 0)
        // The insert is closed after the drugs, so all rows go through one open DBInsert.
        insert.close()
    }
}
