/*
 * Shows one saved prescription, picked by the string passed in the P_Details extra, and turns it
 * into a plain-text message that can be shared or sent by SMS. Each time the screen resumes, it
 * reads the patient row and the prescribed drugs through DBSelect. It shortens each dosage form,
 * numbers the drugs into one text block, and splits the stored date into day, month and year. The
 * same pass fills the views and builds the message in text, choosing a layout by which of
 * investigation, advice and drugs are non-empty. The share, SMS and edit handlers only read fields
 * set there, so they depend on onResume having run first.
 */
package com.talrira.opsonineh.activities

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.talrira.opsonineh.R
import com.talrira.opsonineh.adapters.PrescribedDrugAdapter
import com.talrira.opsonineh.database.dbModels.Prescription
import com.talrira.opsonineh.database.queries.DBSelect
import com.talrira.opsonineh.utils.PrefManager
import com.talrira.opsonineh.utils.printLog
import com.talrira.opsonineh.utils.showToast
import kotlinx.android.synthetic.main.activity_prescription_details.*

class PrescriptionDetails : AppCompatActivity() {
    // Supplies the name, details and email shown in the header and put into the outgoing message.
    private lateinit var prefManager: PrefManager
    private var receiver: BroadcastReceiver? = null

    // Set from the first three dash-separated parts of the date, then shown in day.month.year
    // order in both the view and the message.
    var year = ""
    var month = ""
    var day = ""

    // presList holds the patient rows and presDrugList the drug rows used for the text and the
    // adapter; all three lists are reloaded on every resume.
    private var presList: ArrayList<Prescription>? = null
    private var list: ArrayList<Prescription>? = null
    private var presDrugList: ArrayList<Prescription>? = null
    private lateinit var dbSelect: DBSelect

    // Key from the P_Details extra; it is passed to every query and forwarded unchanged to the
    // edit screen.
    private var presObj: String? = null

    // The numbered drug block, kept between the drug loop and the message builder; an empty value
    // leaves out the Rx section.
    private var drugs = ""
    // The full message that onShareClicked, onSendClicked and shareA send; it stays empty until
    // onResume has built it.
    private var text = ""
    private var phone = ""
    private var name = ""
    private var date = ""
    private var age = ""
    private var investigation = ""
    private var note = ""
    private var cc = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A status bar colour can only be set from Lollipop onward, so older devices keep their
        // default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = Color.WHITE
        }

        setContentView(R.layout.activity_prescription_details)
        prefManager = PrefManager(this)
        dbSelect = DBSelect(this)

        // Only the key is read here; the data itself is loaded in onResume, so changes saved while
        // this screen was in the background show up when it returns.
        presObj = intent.getStringExtra("P_Details")

        rv_prescribed_drug.layoutManager = LinearLayoutManager(this)
        rv_prescribed_drug.setHasFixedSize(true)
    }

    // Rebuilds every derived field from the database on each resume, so that leaving and coming
    // back never shows stale text.
    override fun onResume() {
        super.onResume()
        // The database is opened only around the three queries and closed before any string work,
        // so it is never left open while the screen is shown.
        dbSelect.open()
        list = dbSelect.getPrescriptionDrug(presObj.toString())
        presList = dbSelect.getPrescriptionInfo(presObj.toString())
        presDrugList = dbSelect.getPrescriptionDrugInfo(presObj.toString())
        dbSelect.close()

        // Each drug with a brand adds a numbered entry. For example, the first row with form
        // Tablet, brand X, strength 10 mg and dose D gives "1. Tab. X 10 mg (D)", followed by an
        // indented line with its instruction.
        var drugList = ""
        for (i in presDrugList!!.indices) {
            // The branches are checked in order and the first match wins. Tablet and Syrup must
            // match exactly, while the later forms match as a substring, ignoring case, so "Eye
            // Drops" becomes "Drop".
            val form: String? = when {
                presDrugList!![i].form == "Tablet" -> {
                    "Tab"
                }
                presDrugList!![i].form == "Syrup" -> {
                    "Syp"
                }
                presDrugList!![i].form!!.contains("Drop", true) -> {
                    "Drop"
                }
                presDrugList!![i].form!!.contains("Capsule", true) -> {
                    "Cap"
                }
                presDrugList!![i].form!!.contains("Suppository", true) -> {
                    "Supp"
                }
                presDrugList!![i].form!!.contains("Cream", true) -> {
                    "Cream"
                }
                presDrugList!![i].form!!.contains("Ointment", true) -> {
                    "Oint"
                }
                presDrugList!![i].form!!.contains("Injection", true) -> {
                    "Inj"
                }
                presDrugList!![i].form!!.contains("Lotion", true) -> {
                    "Lotion"
                }
                presDrugList!![i].form!!.contains("Shampoo", true) -> {
                    "Shampoo"
                }
                presDrugList!![i].form!!.contains("Gel", true) -> {
                    "Gel"
                }
                presDrugList!![i].form!!.contains("Solution", true) -> {
                    "Sol"
                }
                presDrugList!![i].form!!.contains("Inhaler", true) -> {
                    "Inhaler"
                }
                presDrugList!![i].form!!.contains("Nasal Spray", true) -> {
                    "Nasal Spray"
                }
                presDrugList!![i].form!!.contains("Mouth Wash", true) -> {
                    "Mouth Wash"
                }
                else -> {
                    // Any form not listed is shown exactly as stored.
                    presDrugList!![i].form
                }
            }

            // The notes and duration are joined with a dash, for example "After meal-7 days"; with
            // no duration, only the notes are shown.
            val instruction: String = if (presDrugList!![i].duration != "") {
                presDrugList!![i].notes + "-" + presDrugList!![i].duration
            } else {
                "${presDrugList!![i].notes}"
            }

            // An entry without a brand clears the list built so far
            if (presDrugList!![i].brandID != null) {
                // Only entries after the first start with a line break, so the block has no
                // leading blank line. The number is the row index plus one, so it counts every
                // row, not just the rows that have a brand.
                drugList += if (i != 0) {
                    "\n${i + 1}. $form" + ". ${presDrugList!![i].brandName} ${presDrugList!![i].strength} (${presDrugList!![i].dose})" +
                            "\n   $instruction"
                } else {
                    "${i + 1}. $form" + ". ${presDrugList!![i].brandName} ${presDrugList!![i].strength} (${presDrugList!![i].dose})" +
                            "\n   $instruction"
                }
            } else {
                drugList = ""
            }
            // drugs is overwritten on every pass, so after the loop it holds the block as it stood
            // at the last row.
            drugs = drugList

        }

        // Each row overwrites the same fields, so if several rows come back, only the last one is
        // shown. If no rows come back, the fields keep their earlier values.
        for (i in presList!!.indices) {

            phone = presList!![i].phone!!
            name = presList!![i].name!!

            // A stored value such as "a-b-c time" keeps only the part before the first space, and
            // that part is also what onEditClicked sends on.
            date = if (presList!![i].date!!.contains(" ")) {
                val arr = presList!![i].date!!.split(" ".toRegex()).dropLastWhile { it.isEmpty() }
                arr[0]
            } else {
                presList!![i].date!!
            }

            age = presList!![i].age!!
            investigation = presList!![i].investigation ?: ""
            note = presList!![i].advice ?: ""
            cc = presList!![i].cc!!

            // The date is expected in year-month-day order with at least three dash-separated
            // parts, taken as year, month and day.
            if (date.isNotEmpty() || date.contains("-")) {
                val dividedDate = date.split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                year = dividedDate[0]
                month = dividedDate[1]
                day = dividedDate[2]
            }

            // An age that already names months or years is kept as it is; a bare number such as
            // "5" becomes "5 years".
            val age1 = when {
                age.contains("Month", ignoreCase = true) || age.contains("Months", ignoreCase = true) -> {
                    age
                }
                age.contains("Year", ignoreCase = true) || age.contains("Years", ignoreCase = true) -> {
                    age
                }
                else -> {
                    "$age years"
                }
            }

            when {
                // Each message layout has the same header (doctor name, details, date, patient and
                // age) and the same closing line with the app name. Only the Investigation, Rx and
                // Advice sections differ, and each appears only when its value is non-empty. This
                // first branch includes all three.
                investigation != "" && note != "" && drugs != "" -> {
                    text = prefManager.name + "\n" +
                            prefManager.details + "\n" +
                            "\n" +
                            "$day.$month.$year\n" +
                            presList!![i].name + " ($age1)" +
                            "\n" +
                            "\nComplaints: $cc" +
                            "\nInvestigation: ${presList!![i].investigation}" +
                            "\n" +
                            "\nRx" +
                            "\n$drugs" +
                            "\n" +
                            "\nAdvice: $note" +
                            "\n" +
                            "\nBy ${resources.getString(R.string.app_name)}"

                }
                // With nothing but complaints, the message goes straight from Complaints to the
                // closing line.
                investigation == "" && note == "" && drugs == "" -> {
                    text = prefManager.name + "\n" +
                            prefManager.details + "\n" +
                            "\n" +
                            "$day.$month.$year\n" +
                            presList!![i].name + " ($age1)" +
                            "\n" +
                            "\nComplaints: $cc" +
                            "\n" +
                            "\nBy ${resources.getString(R.string.app_name)}"

                }
                // Because the earlier branches have already handled the all-empty case, reaching
                // this one means drugs is non-empty, so only the Rx section is added.
                investigation == "" && note == "" -> {
                    text = prefManager.name + "\n" +
                            prefManager.details + "\n" +
                            "\n" +
                            "$day.$month.$year\n" +
                            presList!![i].name + " ($age1)" +
                            "\n" +
                            "\nComplaints: $cc" +
                            "\n" +
                            "\nRx" +
                            "\n$drugs" +
                            "\n" +
                            "\nBy ${resources.getString(R.string.app_name)}"

                }
                investigation == "" && drugs == "" -> {
                    text = prefManager.name + "\n" +
                            prefManager.details + "\n" +
                            "\n" +
                            "$day.$month.$year\n" +
                            presList!![i].name + " ($age1)" +
                            "\n" +
                            "\nComplaints: $cc" +
                            "\n" +
                            "\nAdvice: $note" +
                            "\n" +
                            "\nBy ${resources.getString(R.string.app_name)}"

                }
                note == "" && drugs == "" -> {
                    text = prefManager.name + "\n" +
                            prefManager.details + "\n" +
                            "\n" +
                            "$day.$month.$year\n" +
                            presList!![i].name + " ($age1)" +
                            "\n" +
                            "\nComplaints: $cc" +
                            "\nInvestigation: ${presList!![i].investigation}" +
                            "\n" +
                            "\nBy ${resources.getString(R.string.app_name)}"

                }
                investigation == "" && note != "" && drugs != "" -> {
                    text = prefManager.name + "\n" +
                            prefManager.details + "\n" +
                            "\n" +
                            "$day.$month.$year\n" +
                            presList!![i].name + " ($age1)" +
                            "\n" +
                            "\nComplaints: $cc" +
                            "\n" +
                            "\nRx" +
                            "\n$drugs" +
                            "\n" +
                            "\nAdvice: $note" +
                            "\n" +
                            "\nBy ${resources.getString(R.string.app_name)}"

                }
                drugs == "" && investigation != "" && note != "" -> {
                    text = prefManager.name + "\n" +
                            prefManager.details + "\n" +
                            "\n" +
                            "$day.$month.$year\n" +
                            presList!![i].name + " ($age1)" +
                            "\n" +
                            "\nComplaints: $cc" +
                            "\nInvestigation: ${presList!![i].investigation}" +
                            "\n" +
                            "\nAdvice: $note" +
                            "\n" +
                            "\nBy ${resources.getString(R.string.app_name)}"

                }
                note == "" && investigation != "" && drugs != "" -> {
                    text = prefManager.name + "\n" +
                            prefManager.details + "\n" +
                            "\n" +
                            "$day.$month.$year\n" +
                            presList!![i].name + " ($age1)" +
                            "\n" +
                            "\nComplaints: $cc" +
                            "\nInvestigation: ${presList!![i].investigation}" +
                            "\n" +
                            "\nRx" +
                            "\n$drugs" +
                            "\n" +
                            "\nBy ${resources.getString(R.string.app_name)}"

                }
                investigation != "" && note == "" && drugs == "" -> {
                    text = prefManager.name + "\n" +
                            prefManager.details + "\n" +
                            "\n" +
                            "$day.$month.$year\n" +
                            presList!![i].name + " ($age1)" +
                            "\n" +
                            "\nComplaints: $cc" +
                            "\nInvestigation: ${presList!![i].investigation}" +
                            "\n" +
                            "\nBy ${resources.getString(R.string.app_name)}"

                }
                note != "" && investigation == "" && drugs == "" -> {
                    text = prefManager.name + "\n" +
                            prefManager.details + "\n" +
                            "\n" +
                            "$day.$month.$year\n" +
                            presList!![i].name + " ($age1)" +
                            "\n" +
                            "\nComplaints: $cc" +
                            "\n" +
                            "\nAdvice: $note" +
                            "\n" +
                            "\nBy ${resources.getString(R.string.app_name)}"

                }
                drugs != "" && investigation == "" && note == "" -> {
                    text = prefManager.name + "\n" +
                            prefManager.details + "\n" +
                            "\n" +
                            "$day.$month.$year\n" +
                            presList!![i].name + " ($age1)" +
                            "\n" +
                            "\nComplaints: $cc" +
                            "\n" +
                            "\nRx" +
                            "\n$drugs" +
                            "\n" +
                            "\nBy ${resources.getString(R.string.app_name)}"

                }
            }
        }



        // The age line uses the same unit rule as the message, so a plain number shows as "Age: N
        // years".
        tv_patient_name.text = "Name: $name"
        when {
            age.contains("Month", ignoreCase = true) || age.contains("Months", ignoreCase = true) -> {
                tv_phone_ap.text = "Age: $age"
            }
            age.contains("Year", ignoreCase = true) || age.contains("Years", ignoreCase = true) -> {
                tv_phone_ap.text = "Age: $age"
            }
            else -> {
                tv_phone_ap.text = "Age: $age years"
            }
        }
        tv_name_doc.text = prefManager.name
        tv_specialty_doc.text = prefManager.details
        tv_chief_complain.text = cc
        tv_phone_patient.text = "Phone: $phone"
        tv_date_ap.text = "Date: $day.$month.$year"

        // The Rx heading and the drug text are shown or hidden together, so the heading never
        // appears without a list under it.
        if (drugs != "") {
            tv_rx.visibility = View.VISIBLE
            tv_drugs.visibility = View.VISIBLE
            tv_drugs.text = drugs
        } else {
            tv_rx.visibility = View.GONE
            tv_drugs.visibility = View.GONE
        }

        // This view pair shows the investigation text and is hidden when that text is empty or
        // equals the literal compared here.
        if (investigation.isNotEmpty() && investigation != "" && investigation != "tst") {
            tv_ad.visibility = View.VISIBLE
            tv_advice.visibility = View.VISIBLE
            tv_advice.text = investigation
        } else {
            tv_ad.visibility = View.GONE
            tv_advice.visibility = View.GONE
        }

        // The advice note is shown with a leading asterisk and hidden when it is empty.
        if (note.isNotEmpty() && note != "") {
            tv_notes.text = "* $note"
            tv_notes.visibility = View.VISIBLE
        } else {
            tv_notes.visibility = View.GONE
        }

        // A new adapter is attached on every resume so that the list shows the drug rows just
        // loaded.
        val adapter = PrescribedDrugAdapter(this, presDrugList!!)
        rv_prescribed_drug.adapter = adapter
        adapter.notifyDataSetChanged()
    }

    // The back key closes this screen through onBackPressed and finish before the event is still
    // passed to the superclass.
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed()
            finish()
        }
        return super.onKeyDown(keyCode, event)
    }

    // Builds a share chooser limited to apps whose package name contains one of a fixed set of
    // fragments. Each matching app gets an explicit intent that carries the message text, the
    // doctor's email and the app name as subject.
    private fun shareA() {
        val intents = ArrayList<Intent>()
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.type = "text/plain"

        val pManager = packageManager
        // Asks the package manager for every activity that can take a text/plain ACTION_SEND; if
        // there are none, the method returns without any message.
        val activities = pManager.queryIntentActivities(intent, 0)

        if (activities.isNotEmpty()) {
            println("Have package")
        } else {
            return
        }

        for (ri in activities) {
            val packageName = ri.activityInfo.packageName
            Log.i("Package Name", packageName)

            // The match is a substring test, so any package whose name contains a listed fragment
            // is included.
            if (packageName.contains("com.twitter.android") ||
                packageName.contains("com.facebook.katana") ||
                packageName.contains("com.whatsapp") ||
                packageName.contains("com.google.android.apps.plus") ||
                packageName.contains("com.google.android.talk") ||
                packageName.contains("com.slack") ||
                packageName.contains("com.google.android.gm") ||
                packageName.contains("com.facebook.orca") ||
                packageName.contains("com.yahoo.mobile") ||
                packageName.contains("com.skype.raider") ||
                packageName.contains("com.android.mms") ||
                packageName.contains("com.linkedin.android") ||
                packageName.contains("com.google.android.apps.messaging") ||
                packageName.contains("viber") ||
                packageName.contains("com.jb.gosms") ||
                packageName.contains("com.concentriclivers.mms.com.android.mms") ||
                packageName.contains("fr.slvn.mms") ||
                packageName.contains("com.sonyericsson.conversations") ||
                packageName.contains("com.samsung.android.messaging")
            ) {
                val sendIntent = Intent()
                sendIntent.component = ComponentName(packageName, ri.activityInfo.name)
                // The app's visible label is stored so that the list can be sorted by it below.
                sendIntent.putExtra("AppName", ri.loadLabel(pManager).toString())
                sendIntent.action = Intent.ACTION_SEND
                sendIntent.type = "text/plain"
                sendIntent.putExtra(Intent.EXTRA_TEXT, text)
                sendIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(prefManager.email))
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, this.getString(R.string.app_name))
                sendIntent.setPackage(packageName)
                intents.add(sendIntent)
            }
        }

        if (intents.isNotEmpty()) {
            // The intents are sorted by label so the apps appear in alphabetical order. The first
            // intent becomes the chooser's main target, and the rest are added as extra choices.
            intents.sortWith(Comparator { intent1, intent2 ->
                val string1 = intent1.getStringExtra("AppName")!!
                val string2 = intent2.getStringExtra("AppName")!!
                string1.compareTo(string2)
            })
            val appSelection = Intent.createChooser(intents.removeAt(0), "Select app to share")
            appSelection.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toTypedArray())
            startActivity(appSelection)
        } else {
            Toast.makeText(this, "No app to share.", Toast.LENGTH_LONG).show()
        }
    }

    fun onBackClicked(view: View) {
        onBackPressed()
        finish()
    }

    // Uses the system chooser with no app filter and shares the same text, email and subject that
    // shareA uses.
    fun onShareClicked(view: View) {
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        shareIntent.putExtra(Intent.EXTRA_TEXT, text)
        shareIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(prefManager.email))
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, this.getString(R.string.app_name))
        startActivity(Intent.createChooser(shareIntent, "Share Via"))
    }

    // Hands the key and the date part of the stored date to the update screen, then closes this
    // one so that it is not left underneath.
    fun onEditClicked(view: View) {
        val intent = Intent(this, PrescriptionUpdateActivity::class.java)
                .putExtra("Details", presObj)
                .putExtra("Date", date)
        startActivity(intent)
        finish()
    }

    // Asks for confirmation before opening an SMS app. The dialog cannot be dismissed from
    // outside, so the user has to pick Yes or No.
    fun onSendClicked(view: View) {
        val builder = AlertDialog.Builder(this, R.style.AlertDialogStyle)
        builder.setTitle("Sending Text Message")
        builder.setMessage("Standard charges apply")
        builder.setIcon(R.drawable.ic_textsms)
        builder.setPositiveButton("Yes") { dialog, _ ->
            composeSmsMessage(text, phone)
            dialog.dismiss()
        }

        builder.setNegativeButton("No") { dialog, _ ->
            dialog.dismiss()
        }

        val dialog = builder.create()
        dialog.setCancelable(false)
        dialog.show()
    }

    // Opens a messaging view with the phone number and message as extras; any failure to start it
    // is only logged.
    private fun sendSMS() {
        val sendIntent = Intent(Intent.ACTION_VIEW)
        sendIntent.data = Uri.parse("smsto:")
        sendIntent.type = "vnd.android-dir/mms-sms"
        sendIntent.putExtra("address", phone)
        sendIntent.putExtra("sms_body", text)
        try {
            startActivity(sendIntent)
        } catch (e: Exception) {
            printLog("tag", "SMS: ${e.localizedMessage}")
        }
    }

    // The smsto URI carries the recipient and sms_body carries the message, so the SMS app opens
    // with both filled in.
    private fun composeSmsMessage(message: String, phone: String) {
        val intent = Intent(Intent.ACTION_SENDTO).apply {
            data = Uri.parse("smsto:$phone")
            putExtra("sms_body", message)
        }
        // Checking for a matching activity first avoids a crash when no SMS app is installed; in
        // that case a toast is shown instead.
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent)
        } else showToast(this, "No app found to send sms")
    }
}
