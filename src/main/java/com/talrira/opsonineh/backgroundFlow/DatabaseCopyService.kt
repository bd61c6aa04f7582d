/*
 * Downloads prescription records page by page and writes each one, with its drugs, into the local
 * database through DBInsert. The work runs only when the loggedInNow preference is set and the
 * device is connected. onHandleIntent fetches page 1 with insertPrescriptionData, whose AsyncTask
 * calls WebService.presList and, while pages remain, starts the task for the next page. The last
 * page leads to success(); a null result or an exception caught in doInBackground leads to
 * failed(). Both update PrefManager flags, hide the loading dialog and count down pagingDone,
 * which releases onHandleIntent. Progress goes to setLoadingProgress through posts to the main
 * looper.
 */
package com.talrira.opsonineh.backgroundFlow

import android.annotation.SuppressLint
import android.app.IntentService
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.AsyncTask
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.StrictMode
import android.util.Log

import androidx.core.app.NotificationCompat

import com.talrira.opsonineh.activities.PrescribedDateActivity
import com.talrira.opsonineh.database.helper.ExternalDbHelper
import com.talrira.opsonineh.database.queries.DBInsert
import com.talrira.opsonineh.database.queries.DBSelect
import com.talrira.opsonineh.networkflow.api.WebService
import com.talrira.opsonineh.networkflow.models.bodymodels.PrescriptionBody
import com.talrira.opsonineh.utils.BASE_URL
import com.talrira.opsonineh.utils.PrefManager
import com.talrira.opsonineh.utils.getMonthName
import com.talrira.opsonineh.utils.hideLoadingDialog
import com.talrira.opsonineh.utils.isConnect
import com.talrira.opsonineh.utils.printLog
import com.talrira.opsonineh.utils.setLoadingProgress
import java.util.concurrent.CountDownLatch

/**
 * IntentService handles queued intents one at a time on a single worker thread, so onHandleIntent
 * blocking on pagingDone holds back any later intent until the current paging ends.
 */
class DatabaseCopyService: IntentService("DatabaseCopyService") {

    companion object {
        const val TAG = "Copy"
    }

    private lateinit var prefManager: PrefManager
    private lateinit var externalDBHelper: ExternalDbHelper
    /**
     * Opened in onCreate through open() and closed in onDestroy through close(), so it is usable
     * for the whole life of the service instance.
     */
    private lateinit var externalData: SQLiteDatabase
    private lateinit var dbInsert: DBInsert
    private lateinit var dbSelect: DBSelect

    /**
     * One request body shared by every page request of the instance; the same object is passed on
     * from page to page.
     */
    private lateinit var prescriptionBody: PrescriptionBody
    /** Counted down by success() or failed(), when the paging of one intent has ended. */
    private var pagingDone = CountDownLatch(1)

    /**
     * Runs once per service instance, before the first intent, so all helpers exist by the time
     * onHandleIntent reads them.
     */
    override fun onCreate() {
        super.onCreate()
        dbInsert = DBInsert(this)
        dbSelect = DBSelect(this)
        prefManager = PrefManager(this)
        prescriptionBody = PrescriptionBody()

        externalDBHelper = ExternalDbHelper(applicationContext)


        // From API 26 the channel is created and the service is promoted to the foreground. If
        // this throws, the stack trace is printed and the service goes on without a foreground
        // notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            try{
                val NOTIFICATION_CHANNEL_ID = "Prescription"
                val channelName = "Data Copy progress"
                val chan = NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT)
                val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                manager.createNotificationChannel(chan)

                val foregroundNotification = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                foregroundNotification
                    .setContentTitle("")
                    .setContentText("")
                // startForeground needs a non-zero notification id; 1 is used.
                startForeground(1, foregroundNotification.build())
            }catch (e:Exception){
                e.printStackTrace()
            }
        }


        try {
            if (Build.VERSION.SDK_INT > 8)
            {
                val policy = StrictMode.ThreadPolicy.Builder().permitAll().build()
                StrictMode.setThreadPolicy(policy)
            }
        } catch (e: Exception) {

        }
        // Opening the external database here pairs with close() in onDestroy.
        open()
    }

    fun open(){
        externalData = externalDBHelper.open()
    }
    fun close() {
        externalData.close()
    }

    /**
     * The database is closed before the superclass tears the service down.
     */
    override fun onDestroy() {
        close()
        super.onDestroy()
    }

    /**
     * When loggedInNow is false, only a log line is written and no request is made.
     */
    override fun onHandleIntent(intent: Intent?) {

        if(prefManager.loggedInNow) {

            // This method runs on the worker thread, so the progress update is posted to the main
            // looper.
            Handler(Looper.getMainLooper()).post {
                setLoadingProgress(10)
            }
            if (isConnect(this)) {

                prescriptionBody.date = "2020-05-03"
                // A CountDownLatch cannot be reset. A latch left at zero by an earlier intent
                // would let await() return at once, so each intent gets a new one.
                pagingDone = CountDownLatch(1)
                insertPrescriptionData(prescriptionBody, 1)
                // The pages run in AsyncTasks; the service stays until the last one has ended.
                pagingDone.await()
            } else {
                // Without a connection failed() runs at once. It counts down the fresh latch made
                // by a later intent only after that intent replaces it, so nothing waits here.
                failed()
            }
        }else{
            Log.d(TAG, "Not logged in now")
        }

    }

    /**
     * Fetches one page in a background AsyncTask. Pages start at 1 and chain while pageNumber <
     * totalPages. For example, with totalPages = 3, pages 1, 2 and 3 are fetched in turn and page
     * 3 calls success().
     */
    @SuppressLint("StaticFieldLeak")
    internal fun insertPrescriptionData(body: PrescriptionBody, pageNumber: Int) {

        object : AsyncTask<String, Void, Void>(){

            override fun doInBackground(vararg params: String?): Void? {
                try {
                    WebService.presList(body, pageNumber) { result, error ->


                        if (result != null) {

                            // A page with no records skips the inserts but still reaches the
                            // paging check below.
                            if (result.insert.data.isNotEmpty()) {

                                for (i in result.insert.data.indices) {


                                    val data = result.insert.data[i]

                                    var Y = ""
                                    var M = ""
                                    var D = ""

                                    // When the date holds a space, only the part before the first
                                    // space is split on dashes. Otherwise the whole string is
                                    // split in the same positional way.
                                    if (data.date.contains(" ")) {
                                        printLog("Date", "contains space")
                                        val DYSplit = data.date.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

                                        val DY = DYSplit[0]

                                        Log.d("Date", "D: $DY")

                                        if (!DY.isNullOrEmpty() || DY.contains("-")) {
                                            // The dash-separated fields are read by position: the
                                            // first goes to Y, the second to M and the third to D.
                                            // For example, "2020-05-03 10:15" gives Y = "2020", M =
                                            // "05" and D = "03". Fewer than three fields throws
                                            // an index exception.
                                            val YSplit = DY.split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                                            Y = YSplit[0]

                                            val MSplit = DY.split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                                            M = MSplit[1]

                                            val DSplit = DY.split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                                            D = DSplit[2]
                                        }
                                    } else {

                                        printLog("Date", "not contain space")
                                        // The same rule as the space branch, applied to the whole
                                        // date: three dash fields give Y, M and D in that order,
                                        // and fewer than three throws an index exception.
                                        if (!data.date.isNullOrEmpty() || data.date.contains("-")) {
                                            val YSplit = data.date.split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                                            Y = YSplit[0]

                                            val MSplit = data.date.split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                                            M = MSplit[1]

                                            val DSplit = data.date.split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                                            D = DSplit[2]
                                        }

                                    }

                                    // Logs the split fields in day, month, year order for checking
                                    // the split.
                                    printLog("SYNC", "DD:MM:YY--$D:$M:$Y")

                                    // The last argument stored below is the display label, made
                                    // from getMonthName(M), a space, and Y.
                                    var MName: String = getMonthName(M)

                                    printLog("SYNC", "Inserting Prescription " + (i + 1) + ": " + data.id)
                                    // The insert helper is opened and closed around every single
                                    // row, so no connection stays open between rows.
                                    dbInsert.open()
                                    // data.id is passed twice, as the first and the eleventh
                                    // argument. A null weight is stored as an empty string.
                                    dbInsert.insertPrescription(
                                        data.id,
                                        data.name,
                                        data.phone,
                                        data.age,
                                        data.sex.toString(),
                                        data.cc,
                                        data.investigation,
                                        data.date,
                                        prefManager.userID,
                                        data.advice,
                                        data.id,
                                        data.weight ?: "",
                                        "$MName $Y"
                                    )
                                    dbInsert.close()

                                    // The drugs of a record are inserted after its prescription
                                    // row. Each keeps the prescriptionId sent by the server rather
                                    // than data.id.
                                    for (j in data.drugs.indices) {

                                        val drug = data.drugs[j]

                                        printLog("SYNC", "Insert Drugs " + (j + 1) + ": " + drug.id)

                                        dbInsert.open()
                                        dbInsert.insertPrescribedDrugs(
                                            drug.prescriptionId,
                                            drug.brandId,
                                            drug.dose,
                                            drug.duration,
                                            drug.notes,
                                            drug.brandName,
                                            drug.genericName,
                                            drug.strength,
                                            drug.form,
                                            drug.id
                                        )
                                        dbInsert.close()

                                    }

                                }

                            }

                            // The server's total page count decides whether to chain another
                            // request or finish.
                            val totalPages = result.insert.meta.pagination.totalPages
                            if (pageNumber < totalPages) {
                                // The next page is pageNumber + 1, computed in a copy so this
                                // task's own pageNumber stays unchanged.
                                var nextPage = pageNumber
                                nextPage++

                                prescriptionBody.date = "2020-05-03"
                                // Starts a new AsyncTask from inside the callback with the same
                                // body object. The latch stays held until the final page calls
                                // success().
                                insertPrescriptionData(body, nextPage)
                            } else {
                                // Progress is set to 50 when the last page is done; success() then
                                // raises it to 100.
                                Handler(Looper.getMainLooper()).post {
                                    setLoadingProgress(50)
                                }
                                success()
                            }
                        } else {
                            // A null result is treated as an error: its message is logged and
                            // paging stops through failed().
                            printLog("SYNC", error!!)
                            failed()
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    // Any exception caught here ends the paging through failed(), so the waiting
                    // onHandleIntent is released.
                    failed()
                }
                // AsyncTask<…, Void> needs a return value, and null is the only Void value.
                return null
            }

        }.execute(BASE_URL + "prescription")

    }

    private fun copyBrand() {
        val brandCursor = externalData.rawQuery("select * from brand", null)
        if (brandCursor.count > 0) {
            brandCursor.moveToFirst()
            for (i in 0 until brandCursor.count) {
                Log.d(TAG, "Inserting Brand $i")
                dbInsert.open()
                dbInsert.insertBrand(
                    brandCursor.getString(brandCursor.getColumnIndex("id")),
                    brandCursor.getString(brandCursor.getColumnIndex("generic_id")),
                    brandCursor.getString(brandCursor.getColumnIndex("company_id")),
                    brandCursor.getString(brandCursor.getColumnIndex("name")),
                    brandCursor.getString(brandCursor.getColumnIndex("form")),
                    brandCursor.getString(brandCursor.getColumnIndex("strength")) ?: ""
                )
                dbInsert.close()

                brandCursor.moveToNext()
            }
        }

        Handler(Looper.getMainLooper()).post {
            setLoadingProgress(50)
        }
        brandCursor.close()

        copyGeneric()

    }

    private fun copyGeneric() {
        val genericCursor = externalData.rawQuery("select * from generic", null)
        if (genericCursor.count > 0) {
            genericCursor.moveToFirst()
            for (i in 0 until genericCursor.count) {
                Log.d(TAG, "Inserting Generic $i")
                dbInsert.open()
                dbInsert.insertGeneric(
                    genericCursor.getString(genericCursor.getColumnIndex("id")),
                    genericCursor.getString(genericCursor.getColumnIndex("name"))
                )
                dbInsert.close()

                genericCursor.moveToNext()
            }

            Handler(Looper.getMainLooper()).post {
                setLoadingProgress(80)
            }
            genericCursor.close()
            copyCompany()
        }
    }

    private fun copyCompany() {
        val companyCursor = externalData.rawQuery("select * from company", null)
        if (companyCursor.count > 0) {
            companyCursor.moveToFirst()
            for (i in 0 until companyCursor.count) {
                Log.d(TAG, "Inserting Company $i")
                dbInsert.open()
                dbInsert.insertCompany(
                    companyCursor.getString(companyCursor.getColumnIndex("id")),
                    companyCursor.getString(companyCursor.getColumnIndex("name"))
                )
                dbInsert.close()

                companyCursor.moveToNext()
            }
            companyCursor.close()
            success()
        }
    }

    /**
     * Clearing loggedInNow means a later intent only logs and makes no request. copyStatus is
     * cleared and isCopyCompleted is set, marking the download as finished.
     */
    internal fun success() {

        prefManager.loggedInNow = false
        prefManager.copyStatus = false
        prefManager.isCopyCompleted = true

        Handler(Looper.getMainLooper()).post {
            setLoadingProgress(100)
        }

        hideLoadingDialog()


        // The activity is started from a service context, not an activity, so
        // FLAG_ACTIVITY_NEW_TASK is required.
        val intent = Intent(baseContext, PrescribedDateActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        application.startActivity(intent)

        printLog(TAG, "Completed")
        // Counted down last, so onHandleIntent returns only after the flags, the dialog call and
        // the activity start have run.
        pagingDone.countDown()
    }

    /**
     * Unlike success(), this leaves loggedInNow set and isCopyCompleted untouched, so a later
     * intent tries the download again.
     */
    internal fun failed() {
        prefManager.copyStatus = false
        printLog(TAG, "Failed")

        hideLoadingDialog()
        // Releases the await in onHandleIntent so the worker thread can finish or take the next
        // intent.
        pagingDone.countDown()
    }
}
