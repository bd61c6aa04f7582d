/*
 * Shared helpers for Android screens: toasts, date formatting, keyboard and network checks, a
 * loading dialog, clock-time arithmetic and small value conversions. Most functions stand alone
 * and keep no state. The loading dialog is the exception: showLoadingDialog stores the dialog and
 * its progress bar in private file-level variables, setLoadingProgress updates that bar, and
 * hideLoadingDialog dismisses the dialog and clears both, so calls should run in that order.
 * getTimeDifference parses two clock strings into Time values and relies on difference for the
 * subtraction.
 */
package com.talrira.opsonineh.utils

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.net.ConnectivityManager
import android.text.format.DateUtils
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.util.Patterns
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.daimajia.numberprogressbar.NumberProgressBar
import com.talrira.opsonineh.R
import com.talrira.opsonineh.base.PrescriptionBase

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

const val DB_NAME = "prescription2"
/**
 * Built when this file's properties are first initialized, so PrescriptionBase.context is read at
 * that moment.
 */
val prefManager = PrefManager(PrescriptionBase.context)
/**
 * Read once at initialization; a later change in prefManager reaches it only if this var is
 * assigned again.
 */
var BASE_URL = prefManager.baseUrl

/**
 * Only one dialog is tracked, so each showLoadingDialog replaces the references that
 * hideLoadingDialog acts on.
 */
private var dialog: Dialog? = null
private var progressBar: NumberProgressBar? = null

/**
 * Show Toast
 */
fun showToast(context: Context, msg: String) =
    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()


fun showToastLong(context: Context, msg: String) =
    Toast.makeText(context, msg, Toast.LENGTH_LONG).show()

/**
 * Only installs the listener. Each tap flips between masked and plain text, and the check works
 * because getInstance returns a shared instance.
 */
fun showPassword(editText: EditText, imageView: ImageView) {
    imageView.setOnClickListener {
        if (editText.transformationMethod == PasswordTransformationMethod.getInstance()) {
            editText.transformationMethod = HideReturnsTransformationMethod.getInstance()

        } else {
            editText.transformationMethod = PasswordTransformationMethod.getInstance()

        }
    }
}

/**
 * SimpleDateFormat uses the device's default locale and time zone, here and in the formatters
 * below.
 */
fun getCurrentDate(): String {
    val c = Calendar.getInstance()
    val df = SimpleDateFormat("yyyy-MM-dd")
    return df.format(c.time)
}


fun getCurrentTime(): String {
    val c = Calendar.getInstance()
    val df = SimpleDateFormat("HH:mm:ss")
    return df.format(c.time)
}


fun getCurrentDateTime(): String {
    val c = Calendar.getInstance()
    val df = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    return df.format(c.time)
}

fun getCurrentDateTime12H(): String {
    val c = Calendar.getInstance()
    val df = SimpleDateFormat("dd.MM.yyyy hh:mm:ss a")
    return df.format(c.time)
}


/**
 * "MMMM" gives the full month name in the default locale.
 */
fun getCurrentMonth(): String{
    val c = Calendar.getInstance()
    val df = SimpleDateFormat("MMMM")
    return df.format(c.time)
}

fun getCurrentYear(): String{
    val c = Calendar.getInstance()
    val df = SimpleDateFormat("yyyy")
    return df.format(c.time)
}


/**
 * Both dates go through the same day-only pattern, so the time of day is dropped. An empty endDate
 * gives 0, and an unparseable one throws ParseException.
 */
@Throws(ParseException::class)
fun getDiff(endDate: String): Int{
    val format = SimpleDateFormat("yyyy-MM-dd")
    val prescribeDate = format.parse(format.format(Date()))
    var difference = 0
    if (endDate.isNotEmpty()) {
        val returnDate = format.parse(endDate)
        // The result is positive when endDate is in the past, so three days ago gives 3.
        difference = ((prescribeDate!!.time - returnDate!!.time) / DateUtils.DAY_IN_MILLIS).toInt()
    }
    return difference
}

/**
 * Truncates toward zero: a gap of 36 hours gives 1, and a toDate earlier than fromDate gives a
 * negative count.
 */
fun getDaysDifference(fromDate: Date?, toDate: Date?): Int {
    if (fromDate == null || toDate == null)
        return 0
    return ((toDate.time - fromDate.time) / (1000 * 60 * 60 * 24)).toInt()
}



/**
 * Both keyDown and keyUp toggle rather than set, so whether the keyboard appears or disappears
 * depends on its current state. Any failure is only printed.
 */
fun keyDown(context: Context) {
    try {
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).toggleSoftInput(
            InputMethodManager.SHOW_IMPLICIT,
            0
        )
    } catch (e: Exception) {
        e.printStackTrace()
    }
}


fun keyUp(context: Context) {
    try {
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).toggleSoftInput(
            InputMethodManager.SHOW_FORCED,
            InputMethodManager.HIDE_IMPLICIT_ONLY
        )
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

/**
 * A network that is still connecting counts as connected. Any exception, including a missing
 * service, gives false.
 */
fun isConnect(context: Context): Boolean {
    var connected = false
    try {
        val cm =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        val netInfo = cm!!.activeNetworkInfo
        if (netInfo != null && (netInfo.isConnected || netInfo.isConnectedOrConnecting)) {
            connected = true
        }
    } catch (e: Exception) {
        connected = false
    }
    return connected
}

/**
 * True whenever an active network exists, even one that is not yet connected.
 */
fun isNetworkActive(context: Context): Boolean {
    val cm =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    return cm.activeNetworkInfo != null
}

fun String.isValidEmail(): Boolean {
    // The whole string must match the pattern, not just part of it.
    return Patterns.EMAIL_ADDRESS.matcher(this).matches()
}

/**
 * Not cancelable, so the dialog stays until hideLoadingDialog. The !! throws if the layout lacks
 * iv_loading.
 */
fun showLoadingDialog(activity: Activity, title: String) {
    dialog = Dialog(activity)
    dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
    dialog?.setCancelable(false)
    dialog?.setContentView(R.layout.dialog_loading)
    progressBar = dialog?.findViewById(R.id.progressBar)
    val loaderGif = dialog?.findViewById<ImageView>(R.id.iv_loading)
    dialog?.findViewById<TextView>(R.id.tv_loading_message)?.text = title
    Glide.with(activity)
        .asGif()
        .load(R.drawable.loading)
        .into(loaderGif!!)
    dialog?.show()
}

/**
 * Does nothing when no dialog is showing.
 */
fun setLoadingProgress(progress:Int){
    progressBar?.progress = progress
}



fun hideLoadingDialog() {
    dialog?.dismiss()
    // Dropped once hidden, so the finished activity is not kept by these references.
    dialog = null
    progressBar = null
}

fun getTimeDifference(lastAskedTime: String, currentTime: String): Int {
    // This value is a marker that returns 2 without any parsing.
    if (lastAskedTime == "00:00:00"){
        return 2
    }else {
        var h1 = 0
        var m1 = 0
        var h2 = 0
        var m2 = 0
        var h3: String
        var h4: String
        var m3: String
        // Only hours and minutes are used. Seconds in either string are ignored, and non-numeric
        // parts throw NumberFormatException.
        val t =
            currentTime.split(":".toRegex()).dropLastWhile { it.isEmpty() }
                .toTypedArray()
        h3 = t[0]
        val t2 =
            lastAskedTime.split(":".toRegex()).dropLastWhile { it.isEmpty() }
                .toTypedArray()
        h4 = t2[0]
        m3 = t2[1]
        Log.d("ASK", "CH: $h3..LH: $h4")

        h1 = h3.toInt()
        m1 = t[1].toInt()
        // Seconds are zero on both values, so difference never borrows from minutes here.
        val t1 = Time(h1, m1, 0)

        h2 = h4.toInt()
        m2 = m3.toInt()
        val t2r = Time(h2, m2, 0)
        val res = difference(t1, t2r)
        Log.d("ASK", "HH:mm:ss-> ${res.hours}:${res.minutes}:${res.seconds}")
        // Only whole hours are returned: current 14:10 and last 11:50 give 2, and a current time
        // before the last one gives a negative number.
        return res.hours
    }
}

    /**
     * A time of day, or the difference of two, in plain fields. Unlike java.sql.Time it is not
     * wrapped into a day, so a current time before the last one gives a negative difference.
     */
    class Time(var hours: Int, var minutes: Int, var seconds: Int)

    /**
     * Computes start minus stop with borrowing, and it changes the caller's start object. For
     * start 14:10 and stop 11:50, start becomes 13:70, giving minutes 20 and hours 2.
     */
    fun difference(start: Time, stop: Time): Time {
        val diff = Time(0, 0, 0)
        if (stop.seconds > start.seconds) {
            --start.minutes
            start.seconds += 60
        }
        diff.seconds = start.seconds - stop.seconds
        if (stop.minutes > start.minutes) {
            --start.hours
            start.minutes += 60
        }
        diff.minutes = start.minutes - stop.minutes
        diff.hours = start.hours - stop.hours
        return diff
    }

    /**
     * Get month name
     */
    fun getMonthName(month: String): String {
        val monthString: String
        // Accepts both one- and two-digit forms for 1 to 9. Any other input, such as "13", gives
        // December.
        monthString = when (month) {
            "1", "01" -> "January"
            "2", "02" -> "February"
            "3", "03" -> "March"
            "4", "04" -> "April"
            "5", "05" -> "May"
            "6", "06" -> "June"
            "7", "07" -> "July"
            "8", "08" -> "August"
            "9", "09" -> "September"
            "10" -> "October"
            "11" -> "November"
            "12" -> "December"
            else -> "December"
        }
        return monthString
    }

    /**
     * getTimeDifference calls Log.d directly, so its lines are still written.
     */
    fun printLog(tag: String, msg: String) {
        // Logging is disabled
    }


    /**
     * Returns the maximum. For (3,7,5), a is smaller than b, so b wins with 7. For (5,5,2), a is
     * smaller than neither, so it is kept.
     */
    fun largest(a: Int, b: Int, c: Int): Int {
        var largest = a
        if (a < b || a < c) {
            largest = if (b >= a && b >= c) {
                b
            } else if (c >= a && c >= b) {
                c
            } else {
                a
            }
        }
        return largest
    }
