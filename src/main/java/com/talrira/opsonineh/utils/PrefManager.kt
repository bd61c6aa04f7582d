/*
 * Wraps one private SharedPreferences file named "Prescription" as typed Kotlin properties for
 * account details, the current patient's form fields, sync and copy flags, and several date and
 * time strings. Each property maps to one fixed key: its getter reads that key with a default, and
 * its setter writes through one shared editor and commits at once. Because every setter commits
 * right away, a value read back from any PrefManager built on the same Context's file sees the
 * write. `logout` wipes every key in the file, so afterwards every getter returns its default.
 */
package com.talrira.opsonineh.utils

import android.content.Context
import android.content.SharedPreferences

class PrefManager(context: Context) {


    /**
     * MODE_PRIVATE keeps the file to this app. Every PrefManager instance reads the same file,
     * because the name is fixed.
     */
    var pref: SharedPreferences = context.getSharedPreferences("Prescription", Context.MODE_PRIVATE)
    /**
     * Created once per instance and reused by every setter and by `logout`, so all writes from one
     * PrefManager pass through this single editor.
     */
    lateinit var editor: SharedPreferences.Editor

    init {
        editor = pref.edit()
    }

    var authToken: String
    get() {
        // getString returns the default "" when the key is absent, and setters only take non-null
        // Strings. The `!!` therefore only fails if other code stored a null under this key.
        return pref.getString("AUTHORIZATION", "")!!
    }

    set(autTok) {
        // commit() writes synchronously on the calling thread. Its Boolean success result is
        // discarded here and by every other setter.
        editor.putString("AUTHORIZATION", autTok).commit()
    }

    var isLoggedIn: Boolean
    get() {
        return pref.getBoolean("LOGGED IN", false)
    }

    set(state) {
        editor.putBoolean("LOGGED IN", state).commit()
    }

    var userID: String
    get() {
        return pref.getString("USER ID", "")!!
    }

    set(id) {
        editor.putString("USER ID", id).commit()
    }

    var name: String
    get() {
        return pref.getString("NAME", "")!!
    }

    set(nam) {
        editor.putString("NAME", nam).commit()
    }

    var email: String
    get() {
        return pref.getString("EMAIL", "")!!
    }

    set(email) {
        editor.putString("EMAIL", email).commit()
    }

    var details: String
    get() {
        return pref.getString("DETAILS", "")!!
    }

    set(details) {
        editor.putString("DETAILS", details).commit()
    }

    var institution: String
    get() {
        return pref.getString("INSTITUTION", "")!!
    }

    set(inst) {
        editor.putString("INSTITUTION", inst).commit()
    }

    var designation: String
    get() {
        return pref.getString("DESIGNATION", "")!!
    }

    set(des) {
        editor.putString("DESIGNATION", des).commit()
    }

    var userPhone: String
    get() {
        return pref.getString("PHONE_USER", "")!!
    }

    set(phone) {
        editor.putString("PHONE_USER", phone).commit()
    }

    var bmdcNo: String
    get() {
        return pref.getString("BMDC", "")!!
    }

    set(bmdcNo) {
        editor.putString("BMDC", bmdcNo).commit()
    }

    /**
     * Defaults to true when never set, while isSyncCompleted below defaults to false. A fresh
     * install thus reads as "sync wanted, not yet done".
     */
    var syncStatus: Boolean
    get() {
        return pref.getBoolean("SYNC STATUS", true)
    }

    set(state) {
        editor.putBoolean("SYNC STATUS", state).commit()
    }

    var isSyncCompleted: Boolean
    get() {
        return pref.getBoolean("SYNC COMPLETE", false)
    }

    set(state) {
        editor.putBoolean("SYNC COMPLETE", state).commit()
    }

    /**
     * Follows the same default pattern as the sync pair: copyStatus is true until set, and
     * isCopyCompleted is false until set.
     */
    var copyStatus: Boolean
    get() {
        return pref.getBoolean("COPY STATUS", true)
    }

    set(state) {
        editor.putBoolean("COPY STATUS", state).commit()
    }

    var isCopyCompleted: Boolean
    get() {
        return pref.getBoolean("COPY COMPLETE", false)
    }

    set(state) {
        editor.putBoolean("COPY COMPLETE", state).commit()
    }

    var patientName: String
    get() {
        return pref.getString("PNAME", "")!!
    }

    set(username) {
        editor.putString("PNAME", username).commit()
    }

    var patientage: String
    get() {
        return pref.getString("PAGE", "")!!
    }

    set(pat_age) {
        editor.putString("PAGE", pat_age).commit()
    }

    /**
     * Stored as an Int with a default of 0. If a non-Int value was ever stored under "PSEX",
     * getInt throws ClassCastException, and the same holds for each typed getter here.
     */
    var patientSex: Int
    get() {
        return pref.getInt("PSEX", 0)
    }

    set(pat_sex) {
        editor.putInt("PSEX", pat_sex).commit()
    }

    var patientPhone: String
    get() {
        return pref.getString("PPHONE", "")!!
    }

    set(pat_phone) {
        editor.putString("PPHONE", pat_phone).commit()
    }

    var patientCC: String
    get() {
        return pref.getString("PCC", "")!!
    }

    set(p_CC) {
        editor.putString("PCC", p_CC).commit()
    }

    var patientInv: String
    get() {
        return pref.getString("PINV", "")!!
    }

    set(p_INV) {
        editor.putString("PINV", p_INV).commit()
    }

    var advice: String
    get() {
        return pref.getString("ad", "")!!
    }

    set(adv) {
        editor.putString("ad", adv).commit()
    }

    /**
     * Unlike the other counters, the default is 1 rather than 0, so an unset page number reads as
     * the first page.
     */
    var pageNumber: Int
    get() {
        return pref.getInt("PN", 1)
    }

    set(pageNumber) {
        editor.putInt("PN", pageNumber).commit()
    }

    var note: String
    get() {
        return pref.getString("NOTE", "")!!
    }

    set(note) {
        editor.putString("NOTE", note).commit()
    }

    var weight: String
    get() {
        return pref.getString("WEIGHT", "")!!
    }

    set(weight) {
        editor.putString("WEIGHT", weight).commit()
    }

    /**
     * This getter and the next two have non-empty default strings, unlike the last-update fields
     * below, which default to "".
     */
    var brandDate: String
    get() {
        return pref.getString("BD", "2017-12-28")!!
    }

    set(BRAND_DATE) {
        editor.putString("BD", BRAND_DATE).commit()
    }

    var genericDate: String
    get() {
        return pref.getString("GD", "2018-04-04")!!
    }

    set(GENERIC_DATE) {
        editor.putString("GD", GENERIC_DATE).commit()
    }

    var companyDate: String
    get() {
        return pref.getString("CD", "2015-04-04")!!
    }

    set(COMPANY_DATE) {
        editor.putString("CD", COMPANY_DATE).commit()
    }

    var lastCompanyUpdateDate: String
    get() {
        return pref.getString("LCD", "")!!
    }

    set(LAST_COMPANY_UPDATE_DATE) {
        editor.putString("LCD", LAST_COMPANY_UPDATE_DATE).commit()
    }

    var lastGenericUpdateDate: String
    get() {
        return pref.getString("LGD", "")!!
    }

    set(LAST_GENERIC_UPDATE_DATE) {
        editor.putString("LGD", LAST_GENERIC_UPDATE_DATE).commit()
    }

    var lastBrandUpdateDate: String
    get() {
        return pref.getString("LBD", "")!!
    }

    set(LAST_BRAND_UPDATE_DATE) {
        editor.putString("LBD", LAST_BRAND_UPDATE_DATE).commit()
    }

    /**
     * Despite the `is` prefix, this returns the stored Int, which is 0 when unset, rather than a
     * Boolean. Pair it with set429, which writes the same "429" key.
     */
    fun is429(): Int {
        return pref.getInt("429", 0)
    }

    /**
     * Writes the Int under the "429" key and commits at once, like the property setters.
     */
    fun set429(IS_RETURNED_WITH_CODE_429: Int) {
        editor.putInt("429", IS_RETURNED_WITH_CODE_429).commit()
    }

    var autoID: Int
    get() {
        // The Long literal is narrowed by toInt(), which keeps only its low 32 bits. The default
        // actually returned is that truncated Int, not the literal as written.
        return pref.getInt("AUTO", 1000112334556L.toInt())
    }

    set(AUTO_ID) {
        editor.putInt("AUTO", AUTO_ID).commit()
    }

    var loggedInNow: Boolean
    get() {
        return pref.getBoolean("O_L", false)
    }

    set(LOGGED_IN) {
        editor.putBoolean("O_L", LOGGED_IN).commit()
    }

    var profileImageUri: String
    get() {
        return pref.getString("URI", "")!!
    }

    set(PROFILE_IMAGE_URI) {
        editor.putString("URI", PROFILE_IMAGE_URI).commit()
    }

    var profilePhotoLink: String
    get() {
        return pref.getString("P_LINK", "")!!
    }

    set(p_LINK) {
        editor.putString("P_LINK", p_LINK).commit()
    }

    var baseUrl: String
    get() {
        return pref.getString("BASE_URL", "")!!
    }

    set(BASE_URL) {
        editor.putString("BASE_URL", BASE_URL).commit()
    }

    var lastSyncTime: String
    get() {
        return pref.getString("LAST_SYNC", "")!!
    }

    set(LAST_SYNC_TIME) {
        editor.putString("LAST_SYNC", LAST_SYNC_TIME).commit()
    }

    var lastAddedTime: String
    get() {
        return pref.getString("LAST_ADD", "")!!
    }

    set(LAST_ADD_TIME) {
        editor.putString("LAST_ADD", LAST_ADD_TIME).commit()
    }

    var logoutTriggered: Boolean
    get() {

        return pref.getBoolean("LT", false)
    }

    set(LT) {
        editor.putBoolean("LT", LT).commit()
    }

    var isPreviousDataUpdated: Boolean
    get() {
        return pref.getBoolean("IPU", false)
    }

    set(IS_P_D) {
        editor.putBoolean("IPU", IS_P_D).commit()
    }

    /**
     * Clears every key in the file, not just login data, so tokens, profile fields, patient
     * fields, dates and baseUrl all revert to their getter defaults.
     */
    fun logout(){
        // clear() on the shared editor marks every existing key for removal when the edit is
        // applied.
        editor.clear()
        // Unlike the setters, this uses apply(), which updates memory at once but writes to disk
        // asynchronously, so a crash right after may leave the old file on disk.
        editor.apply()
    }
}
