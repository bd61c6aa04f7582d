/*
 * Keeps the device's local prescription tables and drug catalogue in step with the server from a
 * background service. Each prescription pass reads header rows through DBSelect and gathers each
 * row's drug fields into eight parallel string lists. It sends them through a blocking APIService
 * call and, on HTTP 200, writes status and ids back through DBUpdate. The catalogue pass then
 * fetches companies, generics and brands page by page through WebService callbacks, each page
 * inside its own AsyncTask, and writes them through dbInsert. PrefManager holds the state these
 * steps share: the page counter, the per-catalogue dates sent with each request, the 429 flag and
 * the sync result flags.
 */
package com.talrira.opsonineh.backgroundFlow

import android.app.IntentService
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Build
import android.os.StrictMode
import android.os.StrictMode.ThreadPolicy
import android.util.Log
import androidx.core.app.NotificationCompat
import com.talrira.opsonineh.database.helper.InternalDBHelper
import com.talrira.opsonineh.database.queries.DBDelete
import com.talrira.opsonineh.database.queries.DBSelect
import com.talrira.opsonineh.database.queries.DBSelectEx
import com.talrira.opsonineh.database.queries.DBUpdate
import com.talrira.opsonineh.networkflow.api.APIService
import com.talrira.opsonineh.networkflow.api.WebService
import com.talrira.opsonineh.networkflow.api.apiService
import com.talrira.opsonineh.networkflow.models.bodymodels.CommonBodyModel
import com.talrira.opsonineh.networkflow.models.bodymodels.PrescriptionBody
import com.talrira.opsonineh.utils.BASE_URL
import com.talrira.opsonineh.utils.PrefManager
import com.talrira.opsonineh.utils.getCurrentDate
import com.talrira.opsonineh.utils.getCurrentDateTime12H
import com.talrira.opsonineh.utils.hideLoadingDialog
import com.talrira.opsonineh.utils.isConnect
import com.talrira.opsonineh.utils.largest
import com.talrira.opsonineh.utils.printLog
import java.io.IOException

/**
 * Pushes locally saved prescriptions to the server in a fixed order. Previously saved ones go
 * first, but only until the pref flag is set. Offline-created ones follow, then edited ones, and
 * then success() runs. company(), generic() and brands() form a paged chain, started after that
 * pass, that ends in success() or failed(). IntentService runs onHandleIntent on one worker
 * thread, one intent at a time.
 */
class DataDownloadService : IntentService("DataDownloadService") {
    private var internalDBHelper: InternalDBHelper? = null
    /**
     * Shared store for everything that must outlive one call: the auth token, the previous-data
     * flag, pageNumber, the company, generic and brand dates, the 429 flag and the sync status
     * fields.
     */
    private lateinit var prefManager: PrefManager
    private var dbDelete: DBDelete? = null
    private lateinit var dbSelect: DBSelect
    private lateinit var prescriptionBody: PrescriptionBody
    /**
     * One instance is reused for every catalogue request across all three chains; its date and
     * limit are overwritten just before each call, so each request sees the values set for it.
     */
    private var bodyModel: CommonBodyModel? = null
    private lateinit var dbUpdate: DBUpdate
    /**
     * Catalogue writes go through this DBSelectEx; each page opens it before writing its rows and
     * closes it after the next step has been started.
     */
    private lateinit var dbInsert: DBSelectEx

    /**
     * IntentService calls onCreate before any onHandleIntent, so every lateinit field is set
     * before the passes read it.
     */
    override fun onCreate() {
        super.onCreate()

        internalDBHelper = InternalDBHelper(this)
        prefManager = PrefManager(this)
        prescriptionBody = PrescriptionBody()
        dbInsert = DBSelectEx(this)
        dbUpdate = DBUpdate(this)
        dbDelete = DBDelete(this)
        dbSelect = DBSelect(this)
        bodyModel = CommonBodyModel()
        // From Android O on, a notification needs a channel, so the channel is registered under
        // the same id the builder names below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                val channel =
                    NotificationChannel(
                        "Prescription",
                        "Data Update progress",
                        NotificationManager.IMPORTANCE_DEFAULT
                    )
                val notificationManager =
                    getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.createNotificationChannel(channel)
                val notification = NotificationCompat.Builder(this, "Prescription")
                    .setContentTitle("")
                    .setContentText("").build()
                // Notification id 10 with empty title and text puts the service in the foreground;
                // any failure here is only printed and the service carries on without it.
                startForeground(10, notification)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        try {
            if (Build.VERSION.SDK_INT > 8) {
                // A policy that permits all operations is set for the thread that runs onCreate.
                val policy = ThreadPolicy.Builder().permitAll().build()
                StrictMode.setThreadPolicy(policy)
            }
        } catch (e: Exception) {

        }
    }

    /**
     * Runs on the IntentService worker thread, so the blocking execute() calls in the prescription
     * passes are made off the main thread; when they return, the catalogue chain is started.
     */
    override fun onHandleIntent(intent: Intent?) {
        prescriptionBody.date = "2020-05-03"
        if (isConnect(this)) {
            // Only one of the two entry points is called, but both paths end by calling
            // saveOfflinePrescriptions and then updatePrescription, so the offline and edited
            // passes run on every connected intent.
            if (!prefManager.isPreviousDataUpdated) {
                updatePreviouslySavedPrescriptions()
            } else {
                saveOfflinePrescriptions()
            }
            // Then the drug database is brought up to date, from page 1 of the companies.
            prefManager.pageNumber = 1
            // The !! holds because onCreate assigns bodyModel before this runs.
            bodyModel!!.date = prefManager.companyDate
            // company() returns as soon as its AsyncTask is started, so onHandleIntent can finish
            // while the chain is still running.
            company(bodyModel!!)
        } else {
            printLog("SYNC", "No network")
        }
    }

    /**
     * Re-sends, through the edit endpoint, the prescriptions that the query returns for dates
     * before today, then sets the previous-data flag from how many requests failed and hands on to
     * saveOfflinePrescriptions.
     */
    private fun updatePreviouslySavedPrescriptions() {
        dbSelect.open()
        // The first query lists the prescriptions; a second query per prescription, by its id,
        // fetches its drug rows.
        val prescriptions = dbSelect.getPrescriptionBeforeDate(getCurrentDate())
        dbSelect.close()
        if (prescriptions.isNotEmpty()) {
            // Each prescription adds its number of drug rows here and each 200 takes one away.
            // Example: two prescriptions with 2 and 1 rows start it at 3; if one request gets a
            // 500, it ends at 1 and the flag stays false.
            var unsent = 0
            for (i in prescriptions.indices) {
                val prescription = prescriptions[i]
                val brandID = ArrayList<String>()
                val brandName = ArrayList<String>()
                val genericName = ArrayList<String>()
                val form = ArrayList<String>()
                val strength = ArrayList<String>()
                val dose = ArrayList<String>()
                val duration = ArrayList<String>()
                val notes = ArrayList<String>()
                dbSelect.open()
                val prescriptionBeforeDate =
                    dbSelect.getPrescriptionBeforeDateByID(
                        getCurrentDate(),
                        prescription.id.toString()
                    )
                dbSelect.close()
                unsent += prescriptionBeforeDate.size
                // The lists grow inside this loop and a request is sent per row, so request k
                // carries the first k+1 drugs: a prescription with three rows sends three edits
                // with 1, 2 and 3 drugs, the last one with all of them.
                for (k in prescriptionBeforeDate.indices) {
                    val prescribedDrugs = prescriptionBeforeDate[k]
                    // A null investigation is sent as empty text, while the other header fields
                    // use !!, so a null among them throws inside the try below and only that row's
                    // request is skipped.
                    val investigation =
                        if (prescribedDrugs.investigation != null) prescribedDrugs.investigation else ""
                    brandID.add(prescribedDrugs.brandID.toString())
                    brandName.add(prescribedDrugs.brandName ?: "")
                    genericName.add(prescribedDrugs.genericName ?: "")
                    form.add(prescribedDrugs.form ?: "")
                    strength.add(prescribedDrugs.strength ?: "")
                    dose.add(prescribedDrugs.dose ?: "")
                    duration.add(prescribedDrugs.duration ?: "")
                    notes.add(prescribedDrugs.notes ?: "")
                    var date = prescribedDrugs.date
                    // keep only the date part of a "date time" value
                    if (date!!.contains(" ")) {
                        // A value with a space keeps only the text before the first space, so a
                        // "yyyy-MM-dd HH:mm" value is sent as its date part.
                        date = date.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0]
                    }
                    Log.d("SYNC", "Update Date: $date")
                    try {
                        // execute() blocks this worker thread until a response arrives or an
                        // exception is thrown.
                        val api: APIService = apiService

                        val response = api.editPrescription(
                            "Bearer " + prefManager.authToken,
                            prescribedDrugs.id.toString(),
                            date,
                            prescribedDrugs.name!!,
                            prescribedDrugs.phone!!,
                            prescribedDrugs.age!!,
                            prescribedDrugs.sex!!,
                            prescribedDrugs.cc!!,
                            investigation,
                            prescribedDrugs.advice!!,
                            prescribedDrugs.weight!!,
                            brandID,
                            brandName,
                            genericName,
                            form,
                            strength,
                            dose,
                            duration,
                            notes
                        ).execute()

                        Log.d("SYNC", "onResponse:Previously Saved " + response.code())
                        Log.d("SYNC", "onResponse:Previously Saved " + response.body())
                        // Only 200 counts as sent; every other code is logged and leaves the local
                        // rows unchanged.
                        if (response.code() == 200) {

                            dbUpdate.open()
                            // On an edit all three arguments are the same local id, unlike the
                            // create pass, which passes the server id twice and then the local id.
                            dbUpdate.updatePrescriptionStatus(
                                prescribedDrugs.id!!,
                                prescribedDrugs.id!!,
                                prescribedDrugs.id!!
                            )
                            dbUpdate.updatePrescribedDrugPrescriptionID(
                                prescribedDrugs.id!!,
                                prescribedDrugs.id!!
                            )
                            dbUpdate.close()
                            // Counted off per accepted row; the pass is skipped on later runs only
                            // when every row got its 200.
                            unsent--
                            Log.d(
                                "Sync",
                                "Previously Saved Prescription updated with Info:-> Date: $date , Name:${prescribedDrugs.name} , Phone: ${prescribedDrugs.phone} , BrandID: $brandID , BrandName: $brandName , Generic: $genericName"
                            )

                        } else if (response.code() == 401) {
                            printLog("SYNC", "${response.code()}: Unauthorized Token")
                        } else if (response.code() == 404) {
                            printLog("SYNC", "${response.code()}: Url Not Found")
                        } else if (response.code() == 500) {
                            printLog("SYNC", "${response.code()}: Internal Server Error")
                        } else {
                            printLog("SYNC", "${response.code()}: ${response.errorBody()}")
                        }
                    } catch (e: Exception) {
                        // A network error or a null field only skips this row; the loop goes on
                        // and unsent is not lowered.
                        e.printStackTrace()
                    }
                }
                brandID.clear()
                brandName.clear()
                genericName.clear()
                form.clear()
                strength.clear()
                dose.clear()
                duration.clear()
                notes.clear()
            }
            // This flag picks onHandleIntent's branch on the next run; while it is false, this
            // whole pass is repeated each time.
            prefManager.isPreviousDataUpdated = unsent == 0
            saveOfflinePrescriptions()
        } else {
            printLog("SYNC", "Offline update list is empty")
            // An empty list also marks previous data as done, so later runs go straight to
            // saveOfflinePrescriptions.
            prefManager.isPreviousDataUpdated=true
            saveOfflinePrescriptions()
        }
    }

    /**
     * Creates on the server the prescriptions saved offline, records the server id against each
     * local one, and then hands on to updatePrescription whatever the outcome.
     */
    private fun saveOfflinePrescriptions() {
        dbSelect.open()
        val prescriptions = dbSelect.getOfflinePrescriptions()
        dbSelect.close()
        // These lists are declared once for all prescriptions and are cleared after each one,
        // whatever its response.
        val brandID = ArrayList<String>()
        val brandName = ArrayList<String>()
        val genericName = ArrayList<String>()
        val form = ArrayList<String>()
        val strength = ArrayList<String>()
        val dose = ArrayList<String>()
        val duration = ArrayList<String>()
        val notes = ArrayList<String>()
        // An empty list skips straight to updatePrescription.
        if (prescriptions.isNotEmpty()) {
            for (i in prescriptions.indices) {
                val prescription = prescriptions[i]
                dbSelect.open()
                val offlinePrescriptionsByID =
                    dbSelect.getOfflinePrescriptionsByID(prescription.id.toString())
                dbSelect.close()

                // Every drug of the prescription is collected before any request is made, so the
                // request for it sends the full lists.
                for (j in offlinePrescriptionsByID.indices) {
                    val prescribedDrugs = offlinePrescriptionsByID[j]
                    brandID.add(prescribedDrugs.brandID.toString())
                    brandName.add(prescribedDrugs.brandName ?: "")
                    genericName.add(prescribedDrugs.genericName ?: "")
                    form.add(prescribedDrugs.form ?: "")
                    strength.add(prescribedDrugs.strength ?: "")
                    dose.add(prescribedDrugs.dose ?: "")
                    duration.add(prescribedDrugs.duration ?: "")
                    notes.add(prescribedDrugs.notes ?: "")
                }

                // Each row repeats the same header fields and sends the full lists; the loop stops
                // at the first 200. So a prescription with three rows is tried at most three
                // times, and only once when the first try succeeds.
                for (k in offlinePrescriptionsByID.indices) {
                    val prescribedDrugs = offlinePrescriptionsByID[k]
                    Log.d("SYNC", "Inv: " + prescribedDrugs.investigation)
                    var date = prescribedDrugs.date
                    if (date!!.contains(" ")) {
                        date = date.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0]
                    }
                    Log.d("SYNC", "Insert Date: $date")
                    try {
                        val api: APIService = apiService
                        // Unlike the edit passes, investigation is passed with !!, so a null
                        // throws, is caught below and counts as one failed try for this
                        // prescription.
                        val response = api.createPrescription(
                            "Bearer " + prefManager.authToken,
                            date,
                            prescribedDrugs.name!!,
                            prescribedDrugs.phone!!,
                            prescribedDrugs.age!!,
                            prescribedDrugs.sex!!,
                            prescribedDrugs.cc!!,
                            prescribedDrugs.investigation!!,
                            prescribedDrugs.advice!!,
                            prescribedDrugs.weight!!,
                            brandID,
                            brandName,
                            genericName,
                            form,
                            strength,
                            dose,
                            duration,
                            notes
                        ).execute()

                        Log.d("SYNC", "onResponse:Create " + response.code())
                        Log.d("SYNC", "onResponse:Create " + response.body())
                        // The new id comes from the response body; a 200 without a body or id
                        // throws at !! and is caught, so the next row tries the create again.
                        if (response.code() == 200) {
                            dbUpdate.open()
                            // Arguments are the server id twice and then the local id;
                            // updatePrescribedDrugPrescriptionID then gets the local id and the
                            // server id, in that order.
                            dbUpdate.updatePrescriptionStatus(
                                response.body()?.id!!,
                                response.body()?.id!!,
                                prescribedDrugs.id!!
                            )
                            dbUpdate.updatePrescribedDrugPrescriptionID(
                                prescribedDrugs.id!!,
                                response.body()?.id!!
                            )
                            dbUpdate.close()
                            Log.d("Sync", "Offline Prescription saved")
                            Log.d(
                                "Sync",
                                "Offline Prescription saved Info:-> Date: $date , Name:${prescribedDrugs.name} , Phone: ${prescribedDrugs.phone} , BrandID: $brandID , BrandName: $brandName , Generic: $genericName"
                            )
                            // Leaving the row loop here means no second create is sent once the
                            // server has accepted one.
                            break
                        } else if (response.code() == 401) {

                            printLog("SYNC", "${response.code()}: Unauthorized Token")
                        } else if (response.code() == 404) {
                            printLog("SYNC", "${response.code()}: Url Not Found")
                        } else if (response.code() == 500) {

                            printLog("SYNC", "${response.code()}: Internal Server Error")
                        } else {
                            printLog("SYNC", "${response.code()}: ${response.errorBody()}")
                        }
                    } catch (e: Exception) {
                        // Any exception, including a null field or a missing body id, is only
                        // printed and the next row is tried.
                        e.printStackTrace()
                    }
                }
                brandID.clear()
                brandName.clear()
                genericName.clear()
                form.clear()
                strength.clear()
                dose.clear()
                duration.clear()
                notes.clear()
            }
            // Called whatever the outcome of each create; rows that failed are left for a later
            // run.
            updatePrescription()
        } else {
            printLog("SYNC", "Offline list is empty")
            updatePrescription()
        }
    }

    /**
     * Sends every locally edited prescription through the edit endpoint with the same growing
     * lists as the previous-data pass, then calls success() whether or not any request worked.
     */
    private fun updatePrescription() {
        dbSelect.open()
        val prescriptions = dbSelect.getUpdatedPrescriptions()
        dbSelect.close()
        if (prescriptions.isNotEmpty()) {
            for (i in prescriptions.indices) {
                val prescription = prescriptions[i]
                val brandID = ArrayList<String>()
                val brandName = ArrayList<String>()
                val genericName = ArrayList<String>()
                val form = ArrayList<String>()
                val strength = ArrayList<String>()
                val dose = ArrayList<String>()
                val duration = ArrayList<String>()
                val notes = ArrayList<String>()
                dbSelect.open()
                val updatedPrescriptionsByID =
                    dbSelect.getUpdatedPrescriptionsByID(prescription.id.toString())
                dbSelect.close()
                // As in the previous-data pass, request k carries only the first k+1 drugs; only
                // the last row's request has all of them.
                for (k in updatedPrescriptionsByID.indices) {
                    val prescribedDrugs = updatedPrescriptionsByID[k]
                    val investigation =
                        if (prescribedDrugs.investigation != null) prescribedDrugs.investigation else ""
                    brandID.add(prescribedDrugs.brandID.toString())
                    brandName.add(prescribedDrugs.brandName ?: "")
                    genericName.add(prescribedDrugs.genericName ?: "")
                    form.add(prescribedDrugs.form ?: "")
                    strength.add(prescribedDrugs.strength ?: "")
                    dose.add(prescribedDrugs.dose ?: "")
                    duration.add(prescribedDrugs.duration ?: "")
                    notes.add(prescribedDrugs.notes ?: "")
                    var date = prescribedDrugs.date
                    if (date!!.contains(" ")) {
                        date = date.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0]
                    }
                    Log.d("SYNC", "Update Date: $date")
                    try {
                        val api: APIService = apiService
                        val response = api.editPrescription(
                            "Bearer " + prefManager.authToken,
                            prescribedDrugs.id.toString(),
                            date,
                            prescribedDrugs.name!!,
                            prescribedDrugs.phone!!,
                            prescribedDrugs.age!!,
                            prescribedDrugs.sex!!,
                            prescribedDrugs.cc!!,
                            investigation,
                            prescribedDrugs.advice!!,
                            prescribedDrugs.weight!!,
                            brandID,
                            brandName,
                            genericName,
                            form,
                            strength,
                            dose,
                            duration,
                            notes
                        ).execute()

                        Log.d("SYNC", "onResponse:Update " + response.code())
                        Log.d("SYNC", "onResponse:Update " + response.body())

                        // A 200 writes the status for that local id; other codes are only logged
                        // and the local rows stay as they were.
                        if (response.code() == 200) {
                            dbUpdate.open()
                            dbUpdate.updatePrescriptionStatus(
                                prescribedDrugs.id!!,
                                prescribedDrugs.id!!,
                                prescribedDrugs.id!!
                            )
                            dbUpdate.updatePrescribedDrugPrescriptionID(
                                prescribedDrugs.id!!,
                                prescribedDrugs.id!!
                            )
                            dbUpdate.close()
                            Log.d(
                                "Sync",
                                "Offline Prescription updated with Info:-> Date: $date , Name:${prescribedDrugs.name} , Phone: ${prescribedDrugs.phone} , BrandID: $brandID , BrandName: $brandName , Generic: $genericName"
                            )

                        } else if (response.code() == 401) {
                            printLog("SYNC", "${response.code()}: Unauthorized Token")
                        } else if (response.code() == 404) {
                            printLog("SYNC", "${response.code()}: Url Not Found")
                        } else if (response.code() == 500) {
                            printLog("SYNC", "${response.code()}: Internal Server Error")
                        } else {
                            printLog("SYNC", "${response.code()}: ${response.errorBody()}")
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                brandID.clear()
                brandName.clear()
                genericName.clear()
                form.clear()
                strength.clear()
                dose.clear()
                duration.clear()
                notes.clear()
            }
            // This success() marks the sync complete and stores its time before the catalogue
            // chain, started afterwards by onHandleIntent, has run.
            success()
        } else {
            printLog("SYNC", "Offline update list is empty")
            // The same success() is reached when there is nothing edited to send.
            success()
        }
    }

    /**
     * Fetches one page of companies, writes its insert and update lists, then either asks for the
     * next page or moves on to generic(). The page is read from prefManager when called and
     * captured, so later writes to pageNumber do not change this request.
     */
    internal fun company(bodyModel: CommonBodyModel) {
        val page = prefManager.pageNumber
        // Each page runs in its own AsyncTask and the next page is started from inside the
        // callback, so the chain is a series of tasks rather than a loop.
        object : AsyncTask<String?, Void?, Void?>() {
            override fun doInBackground(vararg params: String?): Void? {
                try {
                    WebService.callCompanyAPI(
                        bodyModel,
                        page, "20"
                    )
                    { data, status ->
                        val value = 500
                        // A null data goes to the 429 check; status is only read on that path.
                        if (data != null) {
                            dbInsert.open()
                            if (data.insert.data.isNotEmpty()) {
                                for (i in data.insert.data.indices) {
                                    val companyData = data.insert.data[i]
                                    printLog("MediX", "Insert Company $i: " + companyData.company_id)
                                    try {
                                        // An IOException on one company is printed and the loop
                                        // goes on, so one bad row does not stop the page.
                                        dbInsert.insertCompany(
                                            companyData.company_id.toString(),
                                            companyData.company_name
                                        )
                                    } catch (e: IOException) {
                                        e.printStackTrace()
                                    }
                                }
                            }
                            if (data.update.data.isNotEmpty()) {
                                for (i in data.update.data.indices) {
                                    val companyData = data.update.data[i]
                                    printLog("MediX", "Update Company $i: " + companyData.company_id)
                                    try {
                                        dbInsert.updateCompany(
                                            companyData.company_id.toString(),
                                            companyData.company_name
                                        )
                                    } catch (e: IOException) {
                                        e.printStackTrace()
                                    }
                                }
                            }
                            // maxPage is what largest returns for 0 and both total_pages values.
                            // Example: if it is 3, calls run with pages 1, 2 and 3; at page 3 the
                            // test below fails and the chain moves on to generics.
                            val maxPage = largest(
                                0,
                                data.insert.meta.pagination.total_pages,
                                data.update.meta.pagination.total_pages,
                            )
                            if (page < maxPage) {
                                // pageNumber is written before the next call because that call
                                // reads it as its page.
                                prefManager.pageNumber = page + 1
                                bodyModel.limit = value
                                bodyModel.date = prefManager.companyDate
                                company(bodyModel)
                            } else {
                                // The company date moves to today only after the last page, so a
                                // failure part-way keeps the old date and the next run asks again
                                // from it.
                                prefManager.companyDate = getCurrentDate()
                                printLog("CDATE", prefManager.companyDate)
                                // Reset to 1 because generic() reads the same pageNumber for its
                                // first page.
                                prefManager.pageNumber = 1
                                bodyModel.limit = value
                                bodyModel.date = prefManager.genericDate
                                generic(bodyModel)
                            }
                            // The next call has already been started by the time this close runs.
                            dbInsert.close()
                        } else {
                            // Only when the 429 flag equals 1 is the same page asked for again;
                            // otherwise the chain ends in failed().
                            if (prefManager.is429() == 1) {
                                // rate limited: wait the returned time, then retry
                                bodyModel.limit = value
                                bodyModel.date = prefManager.companyDate
                                printLog("Error", status!!)
                                // status is read as milliseconds: "3000" sleeps this task's thread
                                // for 3 seconds before the retry with the company date.
                                Thread.sleep(Integer.parseInt(status).toLong())
                                company(bodyModel)
                                // The flag is cleared only after the retry call has returned.
                                prefManager.set429(0)
                            } else {
                                failed()
                            }
                        }
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                    // Only an IOException thrown out of callCompanyAPI ends in failed() here.
                    failed()
                }
                return null
            }
        }.execute(BASE_URL + "company")
    }

    /**
     * Pages through generics the same way as company(): each page is written and the next
     * requested until maxPage, then the generic date is set and brands() starts from page 1 with
     * the brand date.
     */
    internal fun generic(bodyModel: CommonBodyModel) {
        val page = prefManager.pageNumber
        object : AsyncTask<String?, Void?, Void?>() {
            override fun doInBackground(vararg params: String?): Void? {
                try {
                    WebService.callGenericAPI(
                        bodyModel,
                        page
                    )
                    { data, status ->
                        printLog("MediX", "429: " + prefManager.is429())
                        val value = 500
                        if (data != null) {
                            dbInsert.open()
                            if (data.insert.data.isNotEmpty()) {
                                for (i in data.insert.data.indices) {
                                    val genericsData = data.insert.data[i]
                                    printLog("MediX", "Insert Generics $i: " + genericsData.generic_id)
                                    try {
                                        dbInsert.insertGeneric(
                                            genericsData.generic_id.toString(),
                                            genericsData.generic_name
                                        )
                                    } catch (e: IOException) {
                                        // A failed insert is printed and the rest of the page is
                                        // still written.
                                        e.printStackTrace()
                                    }
                                }
                            }
                            if (data.update.data.isNotEmpty()) {
                                for (i in data.update.data.indices) {
                                    val genericsData = data.update.data[i]
                                    printLog("MediX", "Update Generics $i: " + genericsData.generic_id)
                                    try {
                                        dbInsert.updateGeneric(
                                            genericsData.generic_id.toString(),
                                            genericsData.generic_name
                                        )
                                    } catch (e: IOException) {
                                        e.printStackTrace()
                                    }
                                }
                            }
                            val maxPage = largest(
                                0,
                                data.insert.meta.pagination.total_pages,
                                data.update.meta.pagination.total_pages,
                            )
                            // With maxPage 2, page 1 asks for page 2 and page 2 moves on to
                            // brands().
                            if (page < maxPage) {
                                prefManager.pageNumber = page + 1
                                bodyModel.limit = value
                                bodyModel.date = prefManager.genericDate
                                generic(bodyModel)
                            } else {
                                // Saved only after the last page; a failure part-way keeps the old
                                // date so the next run asks again from it.
                                prefManager.genericDate = getCurrentDate()
                                printLog("GDATE", prefManager.genericDate)
                                // Reset because brands() reads the same pageNumber.
                                prefManager.pageNumber = 1
                                bodyModel.limit = value
                                bodyModel.date = prefManager.brandDate
                                brands(bodyModel)
                            }
                            dbInsert.close()
                        } else {
                            // The same retry as in company(), but with the generic date and the
                            // generic endpoint.
                            if (prefManager.is429() == 1) {
                                bodyModel.limit = value
                                bodyModel.date = prefManager.genericDate
                                printLog("Error", status!!)
                                // Sleeps for the number of milliseconds in status before asking
                                // for the same page again.
                                Thread.sleep(Integer.parseInt(status).toLong())
                                generic(bodyModel)
                                prefManager.set429(0)
                            } else {
                                failed()
                            }
                        }
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                    // An IOException out of callGenericAPI ends the chain before brands() is
                    // reached.
                    failed()
                }
                return null
            }
        }.execute(BASE_URL + "generic")
    }

    /**
     * Last link of the chain: pages through brands like the other two, then sets the brand date
     * and calls success().
     */
    internal fun brands(bodyModel: CommonBodyModel) {
        val page = prefManager.pageNumber
        object : AsyncTask<String?, Void?, Void?>() {
            override fun doInBackground(vararg params: String?): Void? {
                try {
                    WebService.callBrandsAPI(
                        bodyModel,
                        page
                    )
                    { data, status ->
                        printLog("MediX", "429: " + prefManager.is429())
                        val value = 500
                        if (data != null) {
                            dbInsert.open()
                            if (data.insert.data.isNotEmpty()) {
                                for (i in data.insert.data.indices) {
                                    val brands = data.insert.data[i]
                                    printLog("MediX", "Insert Brands $i: " + brands.brand_id)
                                    try {
                                        dbInsert.insertBrand(
                                            brands.brand_id.toString(),
                                            brands.generic_id.toString(),
                                            brands.company_id.toString(),
                                            brands.brand_name,
                                            brands.form,
                                            if (brands.strength != null) brands.strength else ""
                                        )
                                    } catch (e: IOException) {
                                        e.printStackTrace()
                                    }
                                }
                            }
                            if (data.update.data.isNotEmpty()) {
                                for (i in data.update.data.indices) {
                                    val brands = data.update.data[i]
                                    printLog("MediX", "Update Brands $i: " + brands.generic_id)
                                    try {
                                        dbInsert.updateBrand(
                                            brands.brand_id.toString(),
                                            brands.generic_id.toString(),
                                            brands.company_id.toString(),
                                            brands.brand_name,
                                            brands.form,
                                            brands.strength
                                        )
                                    } catch (e: IOException) {
                                        e.printStackTrace()
                                    }
                                }
                            }
                            val maxPage = largest(
                                0,
                                data.insert.meta.pagination.total_pages,
                                data.update.meta.pagination.total_pages,
                            )
                            // Each page with page < maxPage starts the next page; the last one
                            // ends the chain.
                            if (page < maxPage) {
                                prefManager.pageNumber = page + 1
                                bodyModel.limit = value
                                bodyModel.date = prefManager.brandDate
                                brands(bodyModel)
                            } else {
                                // The brand date advances only when every brand page has been
                                // handled.
                                prefManager.brandDate = getCurrentDate()
                                printLog("BDATE", prefManager.brandDate)
                                // Reaching this point means all three catalogues got to their last
                                // page in this run.
                                success()
                            }
                            dbInsert.close()
                        } else {
                            // The same retry as in company(), with the brand date and the brand
                            // endpoint.
                            if (prefManager.is429() == 1) {
                                bodyModel.limit = value
                                bodyModel.date = prefManager.brandDate
                                printLog("Error", status!!)
                                Thread.sleep(Integer.parseInt(status).toLong())
                                brands(bodyModel)
                                prefManager.set429(0)
                            } else {
                                failed()
                            }
                        }
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                    // An IOException out of callBrandsAPI ends the whole sync in failed().
                    failed()
                }
                return null
            }
        }.execute(BASE_URL + "brand")
    }

    /**
     * Clears syncStatus, sets isSyncCompleted and stores the current time in 12-hour form as the
     * last sync time; it is called after the edited-prescription pass and again at the end of the
     * brand chain.
     */
    internal fun success() {
        prefManager.syncStatus = false
        prefManager.isSyncCompleted = true
        prefManager.lastSyncTime = getCurrentDateTime12H()
        printLog("SYNC", "Completed")
    }

    /**
     * Clears syncStatus but leaves isSyncCompleted and lastSyncTime as they were, then calls
     * hideLoadingDialog. Any catalogue chain reaches it on a null result without the 429 flag, or
     * on an IOException.
     */
    internal fun failed() {
        prefManager.syncStatus = false
        printLog("SYNC", "Failed")
        hideLoadingDialog()
    }

}
