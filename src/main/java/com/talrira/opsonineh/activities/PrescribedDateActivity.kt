/*
 * Shows the prescription dashboard and keeps local data in step with the server through
 * PrefManager flags that this activity reads but mostly does not set. onCreate may schedule a
 * repeating broadcast alarm to ServiceReceiver or start DatabaseCopyService, depending on the
 * "Load" extra and the loggedInNow flag. It also starts a thread that polls syncStatus every 1.5 s
 * to spin or stop the sync icon. onResume fills the drawer header and loads the prescribed-month
 * list from DBSelect. Logout starts a second polling thread that keeps starting
 * DataDownloadService until isSyncCompleted turns true, then wipes local tables and goes to login.
 * onDestroy interrupts both threads.
 */
package com.talrira.opsonineh.activities

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationView
import com.talrira.opsonineh.R
import com.talrira.opsonineh.adapters.PrescribedMonthAdapter
import com.talrira.opsonineh.backgroundFlow.DataDownloadService
import com.talrira.opsonineh.backgroundFlow.DatabaseCopyService
import com.talrira.opsonineh.backgroundFlow.ServiceReceiver
import com.talrira.opsonineh.database.queries.DBDelete
import com.talrira.opsonineh.database.queries.DBSelect
import com.talrira.opsonineh.utils.PrefManager
import com.talrira.opsonineh.utils.getCurrentDate
import com.talrira.opsonineh.utils.getCurrentMonth
import com.talrira.opsonineh.utils.getCurrentYear
import com.talrira.opsonineh.utils.hideLoadingDialog
import com.talrira.opsonineh.utils.isConnect
import com.talrira.opsonineh.utils.printLog
import com.talrira.opsonineh.utils.setLoadingProgress
import com.talrira.opsonineh.utils.showLoadingDialog
import com.talrira.opsonineh.utils.showToast
import com.soumik.android.custompopup.Popup

import de.hdodenhof.circleimageview.CircleImageView

class PrescribedDateActivity : AppCompatActivity() {

    /**
     * Opened and closed around the single query in onResume, so no connection stays open between
     * resumes.
     */
    private lateinit var dbSelect: DBSelect
    lateinit var prefManager: PrefManager
    lateinit var animation: Animation
    private lateinit var dbDelete: DBDelete

    /**
     * Stays null until logout is chosen while connected; logOut and onDestroy interrupt it.
     */
    private var logoutThread: Thread? = null
    /**
     * Holds the "Load" intent extra; only the exact value "YES" schedules the alarm in onCreate.
     */
    private var load = ""

    /**
     * Sync-icon poller, started once in onCreate and interrupted only in onDestroy.
     */
    private var thread: Thread? = null
    /**
     * Assigned in onResume, so the poller's safe calls skip the header text until the first resume
     * has run.
     */
    var headerView : View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = Color.WHITE
        }
        setContentView(R.layout.activity_prescribed_date)

        val txtToolTitle : TextView = findViewById(R.id.tool_title2)
        txtToolTitle.text = "Prescription Dashboard"

        Log.d("M:Y", "${getCurrentMonth()}:${getCurrentYear()}")
        prefManager = PrefManager(this)
        dbSelect = DBSelect(this)
        dbDelete = DBDelete(this)

        // The sync button reuses this instance, while the poller loads a fresh one on each tick
        // while syncing.
        animation = AnimationUtils.loadAnimation(applicationContext,
            R.anim.rotate_center
        )

        intent.getStringExtra("Load")?.let {
            load = it
        }

        // Both inner branches call the same alarm scheduler; isSyncCompleted only changes the
        // dialog text.
        if (load == "YES"){
            if (isConnect(this)) {
                if (prefManager.isSyncCompleted){
                    showLoadingDialog(
                        this,
                        "Please wait, Fetching Data\n(Stay connected to network, it might take several time)"
                    )
                    startService()
                }else {
                    showLoadingDialog(
                        this,
                        "Please wait, Downloading Data\n(Stay connected to network, it might take several time)"
                    )
                    startService()
                }
            } else {
                showToast(this, "No internet connection")
            }
        }

        // Checked separately from the Load branch, so one onCreate can both schedule the alarm and
        // start the copy service.
        if (prefManager.loggedInNow){
            showLoadingDialog(
                this,
                "Please wait, Downloading Data\n(Stay connected to network, it might take several time)"
            )
            startCopyService()
        }

        // Started after prefManager is assigned, because every tick reads prefManager.syncStatus.
        startThread()

        findViewById<ImageView>(R.id.iv_menu).setOnClickListener {
            openDrawer()
        }
        findViewById<NavigationView>(R.id.nav_view).setNavigationItemSelectedListener {
            when (it.itemId) {
                R.id.log_out_nav -> {
                    if (isConnect(this)){
                        // Reset to false so the logout thread keeps starting the download service
                        // until isSyncCompleted becomes true again.
                        prefManager.isSyncCompleted = false
                        prefManager.logoutTriggered = true
                        showLoadingDialog(this, "Please wait while we are saving data")
                        startLogoutThread()
                    }else {
                        showToast(this, "Internet connection needed to log out")
                    }

                }
                R.id.drugs_nav -> {
                    val intent = Intent(this, AddBrandActivity::class.java)
                    startActivity(intent)
                }
                R.id.generic_nav -> {
                    val intent = Intent(this, AddGenericActivity::class.java)
                    startActivity(intent)
                }
                R.id.profile_nav -> {
                    val intent = Intent(this, ProfileActivity::class.java)
                    startActivity(intent)
                }
            }
            findViewById<DrawerLayout>(R.id.layout_drawer).closeDrawer(GravityCompat.START)
            // Returning true tells NavigationView the selection was handled.
            true
        }

        findViewById<ImageView>(R.id.iv_sync).setOnClickListener {
            if (isConnect(this)) {
                findViewById<ImageView>(R.id.iv_sync).startAnimation(animation)
                // While this stays true, the poller restarts the rotation every 1.5 s until
                // syncStatus becomes false.
                prefManager.syncStatus = true
                startService()
            } else {
                showToast(this, "No internet connection")
            }

        }

        findViewById<FloatingActionButton>(R.id.fab_add_pres2).setOnClickListener {
            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
        }

    }

    /**
     * This private no-argument overload schedules an alarm and does not start a service directly.
     * It fires a broadcast to ServiceReceiver now and then about every 100000 ms (100 s), waking
     * the device. The request code and intent are the same on every call, so AlarmManager treats
     * the PendingIntent as equal and replaces the earlier alarm instead of adding another.
     */
    private fun startService() {
        val serviceIntent = Intent(applicationContext, ServiceReceiver::class.java)
        val pendingIntent = PendingIntent.getBroadcast(this, ServiceReceiver.REQUEST_CODE, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        val triggerAtMillis = System.currentTimeMillis()
        // Schedule the alarm.
        val alarmManager = getSystemService(ALARM_SERVICE) as AlarmManager
        alarmManager.setInexactRepeating(
            AlarmManager.RTC_WAKEUP,
            triggerAtMillis,
            100000,
            pendingIntent)
    }


    /**
     * From API 26 on, startForegroundService is used because background starts of plain services
     * are restricted. Exceptions are only printed, so a failed start goes unnoticed by callers.
     * The logout thread calls this once per tick while sync is incomplete.
     */
    fun startSyncService() {
        val intent = Intent(this, DataDownloadService::class.java)
        intent.putExtra("foo", "bar")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                startForegroundService(intent)
            }catch (e : Exception){
                e.printStackTrace()
            }

        } else {
            try {
                startService(intent)
            }catch (e : Exception){
                e.printStackTrace()
            }
        }
    }

    /**
     * Same start pattern as startSyncService, but for DatabaseCopyService; it is started only when
     * loggedInNow is set.
     */
    private fun startCopyService(){
        val intent = Intent(this, DatabaseCopyService::class.java)
        intent.putExtra("foo", "bar")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                startForegroundService(intent)
            }catch (e : Exception){
                e.printStackTrace()
            }

        } else {
            try {
                startService(intent)
            }catch (e : Exception){
                e.printStackTrace()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The alarm is rescheduled on every resume once the copy has finished; since the
        // PendingIntent matches, the schedule restarts rather than stacking.
        if (prefManager.isCopyCompleted) {
            startService()
        }

        headerView = findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
        headerView?.findViewById<TextView>(R.id.tv_name)?.text = prefManager.name
        headerView?.findViewById<TextView>(R.id.tv_email)?.text = prefManager.email
        headerView?.findViewById<TextView>(R.id.tv_app_version)?.text = "Version: 1.1.2"
        // With an empty lastSyncTime the view keeps whatever text the layout gives it.
        if (prefManager.lastSyncTime != "") {
            headerView?.findViewById<TextView>(R.id.tv_lastSync)?.text =
                "Database Last Updated At: ${prefManager.lastSyncTime}"
        }

        // A locally picked image URI wins over the remote photo link. If both are empty, no image
        // is set. Glide's timeout of 180000 ms allows three minutes for slow connections.
        if (prefManager.profileImageUri == "") {
            if (prefManager.profilePhotoLink != "") {
                Glide.with(this)
                    .load(prefManager.profilePhotoLink)
                    .timeout(180000)
                    .into(headerView?.findViewById<CircleImageView>(R.id.imageView)!!)
            }
        }else {
            headerView?.findViewById<CircleImageView>(R.id.imageView)?.setImageURI(Uri.parse(prefManager.profileImageUri))
        }
        // The date is split on "-" and indexes 0 and 1 are read; the result is used only for the
        // log line below.
        val currentTime = getCurrentDate().split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        printLog("Home", "Y:${currentTime[0]}-M:${getCurrentDate().split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[1]}")
        dbSelect.open()
        // Queried again on each resume, so entries added in MainActivity show up on return.
        val mPrescribedMonthList = dbSelect.getPrescribedMonth()
        dbSelect.close()
        // An empty list hides the RecyclerView and shows tv_no_pres instead.
        if (mPrescribedMonthList.size > 0) {
            findViewById<RecyclerView>(R.id.rv_dates).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_no_pres).visibility = View.GONE
            findViewById<RecyclerView>(R.id.rv_dates).layoutManager = LinearLayoutManager(this)
            findViewById<RecyclerView>(R.id.rv_dates).setHasFixedSize(true)
            val adapter = PrescribedMonthAdapter(this, mPrescribedMonthList)
            findViewById<RecyclerView>(R.id.rv_dates).adapter = adapter
            adapter.notifyDataSetChanged()
        }else {
            findViewById<RecyclerView>(R.id.rv_dates).visibility = View.GONE
            findViewById<TextView>(R.id.tv_no_pres).visibility = View.VISIBLE
        }
    }


    /**
     * Back closes an open drawer first; only with the drawer closed does it offer the exit popup.
     */
    override fun onBackPressed() {
        if (findViewById<DrawerLayout>(R.id.layout_drawer).isDrawerOpen(GravityCompat.START)) {
            printLog("TAG", "onBackPressed: Drawer Open")
            findViewById<DrawerLayout>(R.id.layout_drawer).closeDrawer(GravityCompat.START)
        } else {
            val title = resources.getString(R.string.app_name)
            val message = "Do you really want to exit this app"
            Popup.exit(this, title, message, R.mipmap.ic_app_icon)
        }
    }

    private fun openDrawer() {
        // Toggles the drawer, so the menu icon both opens and closes it.
        if (!findViewById<DrawerLayout>(R.id.layout_drawer).isDrawerOpen(GravityCompat.START))
            findViewById<DrawerLayout>(R.id.layout_drawer).openDrawer(GravityCompat.START)
        else
            findViewById<DrawerLayout>(R.id.layout_drawer).closeDrawer(GravityCompat.START)
    }


    /**
     * Each second, a tick is posted to the UI thread. i is fixed at 10, so progress is always 50.
     * While isSyncCompleted is false, the tick sets that progress and starts DataDownloadService
     * again. Once it is true, the tick calls logOut, which interrupts this thread. An interrupt
     * during sleep throws InterruptedException, which ends run.
     */
    private fun startLogoutThread() {
        logoutThread = object : Thread() {
            private val i = 10
            override fun run() {
                try {
                    while (!isInterrupted) {
                        sleep(1000)
                        runOnUiThread {
                            val progress = i + 40
                            if (!prefManager.isSyncCompleted) {
                                setLoadingProgress(progress)
                                startSyncService()

                            }else {
                                logOut()
                            }
                        }
                    }
                } catch (e: InterruptedException) {
                }
            }

            override fun interrupt() {
                super.interrupt()
            }
        }
        logoutThread!!.start()
    }



    /**
     * Hides the dialog and stops the logout thread before clearing preferences and deleting the
     * drugs, prescriptions and prescribed-drugs tables. finishAffinity then removes this task's
     * activities, so Back cannot return to the dashboard after login opens.
     */
    fun logOut() {
        hideLoadingDialog()
        stopLogoutThread()
        prefManager.logout()
        dbDelete.open()
        dbDelete.deleteDrugsFull()
        dbDelete.deletePrescriptionsFull()
        dbDelete.deletePrescribedDrugsFull()
        dbDelete.close()
        val intent = Intent(this, LoginActivity::class.java)
        startActivity(intent)
        finishAffinity()
    }

    /**
     * Polls every 1500 ms. When syncStatus is false, it stops the icon animation and refreshes the
     * last-sync text. Otherwise it reloads and starts the rotation again.
     */
    private fun startThread() {
        thread = object : Thread() {
            override fun run() {
                try {
                    while (!isInterrupted) {
                        sleep(1500)
                        runOnUiThread {
                            if (!prefManager.syncStatus) {
                                findViewById<ImageView>(R.id.iv_sync).clearAnimation()
                                findViewById<ImageView>(R.id.iv_sync).animate().cancel()
                                headerView?.findViewById<TextView>(R.id.tv_lastSync)?.text =
                                    "Database Last Updated At: ${prefManager.lastSyncTime}"
                            }else {
                                animation = AnimationUtils.loadAnimation(applicationContext,
                                    R.anim.rotate_center
                                )
                                findViewById<ImageView>(R.id.iv_sync).startAnimation(animation)
                            }
                        }
                    }
                } catch (e: InterruptedException) {
                }
            }

            override fun interrupt() {
                super.interrupt()
            }
        }
        thread!!.start()
    }

    /**
     * The interrupt wakes the sleeping thread through InterruptedException, which the run loop
     * catches and then exits.
     */
    private fun stopThread() {
        if (thread != null) {
            thread!!.interrupt()
        }
    }

    private fun stopLogoutThread() {
        if (logoutThread != null) {
            logoutThread!!.interrupt()
        }
    }

    /**
     * Both pollers are interrupted here so they stop posting UI work that touches this activity's
     * views after it is destroyed.
     */
    override fun onDestroy() {
        stopThread()
        stopLogoutThread()
        super.onDestroy()
    }
}
