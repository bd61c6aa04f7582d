package com.talrira.opsonineh.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * Key-value store backed by the private SharedPreferences file "Prescription". Getters never
 * return null: a missing key gives the default passed to getString, getInt or getBoolean.
 */
class PrefManager(context: Context) {


    var pref: SharedPreferences = context.getSharedPreferences("Prescription", Context.MODE_PRIVATE)
    /**
     * One editor is shared by every setter. Each setter commits straight away, so no edit stays
     * pending between calls.
     */
    lateinit var editor: SharedPreferences.Editor

    init {
        editor = pref.edit()
    }

    fun getAuthToken(): String {
        return pref.getString("AUTHORIZATION", "")!!
    }

    fun setAuthToken(autTok: String) {
        // commit() blocks the calling thread until the write finishes, and its success result is
        // ignored. Every setter below follows this pattern.
        editor.putString("AUTHORIZATION", autTok).commit()
    }

    fun isLoggedIn(): Boolean {
        return pref.getBoolean("LOGGED IN", false)
    }

    fun setLoggedIn(state: Boolean) {
        editor.putBoolean("LOGGED IN", state).commit()
    }

    fun getUserID(): String {
        return pref.getString("USER ID", "")!!
    }

    fun setUserID(id: String) {
        editor.putString("USER ID", id).commit()
    }

    fun getName(): String {
        return pref.getString("NAME", "")!!
    }

    fun setName(nam: String) {
        editor.putString("NAME", nam).commit()
    }

    fun getEmail(): String {
        return pref.getString("EMAIL", "")!!
    }

    fun setEmail(email: String) {
        editor.putString("EMAIL", email).commit()
    }

    fun getDetails(): String {
        return pref.getString("DETAILS", "")!!
    }

    fun setDetails(details: String) {
        editor.putString("DETAILS", details).commit()
    }

    fun getInstitution(): String {
        return pref.getString("INSTITUTION", "")!!
    }

    fun setInstitution(inst: String) {
        editor.putString("INSTITUTION", inst).commit()
    }

    fun getDesignation(): String {
        return pref.getString("DESIGNATION", "")!!
    }

    fun setDesignation(des: String) {
        editor.putString("DESIGNATION", des).commit()
    }

    fun getUserPhone(): String {
        return pref.getString("PHONE_USER", "")!!
    }

    fun setUserPhone(phone: String) {
        editor.putString("PHONE_USER", phone).commit()
    }

    fun getBmdcNo(): String {
        return pref.getString("BMDC", "")!!
    }

    fun setBmdcNo(bmdcNo: String) {
        editor.putString("BMDC", bmdcNo).commit()
    }

    fun getSyncStatus(): Boolean {
        // Defaults to true, while isSyncCompleted() defaults to false. On a fresh install, or
        // after logout, this reads true with no sync completed.
        return pref.getBoolean("SYNC STATUS", true)
    }

    fun setSyncStatus(state: Boolean) {
        editor.putBoolean("SYNC STATUS", state).commit()
    }

    fun isSyncCompleted(): Boolean {
        return pref.getBoolean("SYNC COMPLETE", false)
    }

    fun setSyncCompleted(state: Boolean) {
        editor.putBoolean("SYNC COMPLETE", state).commit()
    }

    fun getCopyStatus(): Boolean {
        // Defaults to true, like the sync status, while isCopyCompleted() defaults to false.
        return pref.getBoolean("COPY STATUS", true)
    }

    fun setCopyStatus(state: Boolean) {
        editor.putBoolean("COPY STATUS", state).commit()
    }

    fun isCopyCompleted(): Boolean {
        return pref.getBoolean("COPY COMPLETE", false)
    }

    fun setCopyCompleted(state: Boolean) {
        editor.putBoolean("COPY COMPLETE", state).commit()
    }

    fun getPatientName(): String {
        return pref.getString("PNAME", "")!!
    }

    fun setPatientName(username: String) {
        editor.putString("PNAME", username).commit()
    }

    fun getPatientage(): String {
        return pref.getString("PAGE", "")!!
    }

    fun setPatientage(pat_age: String) {
        editor.putString("PAGE", pat_age).commit()
    }

    fun getPatientSex(): Int {
        // Reads 0 when no value has been stored.
        return pref.getInt("PSEX", 0)
    }

    fun setPatientSex(pat_sex: Int) {
        editor.putInt("PSEX", pat_sex).commit()
    }

    fun getPatientPhone(): String {
        return pref.getString("PPHONE", "")!!
    }

    fun setPatientPhone(pat_phone: String) {
        editor.putString("PPHONE", pat_phone).commit()
    }

    fun getPatientCC(): String {
        return pref.getString("PCC", "")!!
    }

    fun setPatientCC(p_CC: String) {
        editor.putString("PCC", p_CC).commit()
    }

    fun getPatientInv(): String {
        return pref.getString("PINV", "")!!
    }

    fun setPatientInv(p_INV: String) {
        editor.putString("PINV", p_INV).commit()
    }

    fun getAdvice(): String {
        return pref.getString("ad", "")!!
    }

    fun setAdvice(adv: String) {
        editor.putString("ad", adv).commit()
    }

    fun getPageNumber(): Int {
        // Page numbering starts at 1 when nothing has been stored.
        return pref.getInt("PN", 1)
    }

    fun setPageNumber(pageNumber: Int) {
        editor.putInt("PN", pageNumber).commit()
    }

    fun getNote(): String {
        return pref.getString("NOTE", "")!!
    }

    fun setNote(note: String) {
        editor.putString("NOTE", note).commit()
    }

    fun getWeight(): String {
        return pref.getString("WEIGHT", "")!!
    }

    fun setWeight(weight: String) {
        editor.putString("WEIGHT", weight).commit()
    }

    fun getBrandDate(): String {
        // Used until setBrandDate stores a value, and again after logout clears the file.
        return pref.getString("BD", "2017-12-28")!!
    }

    fun setBrandDate(BRAND_DATE: String) {
        editor.putString("BD", BRAND_DATE).commit()
    }

    fun getGenericDate(): String {
        return pref.getString("GD", "2018-04-04")!!
    }

    fun setGenericDate(GENERIC_DATE: String) {
        editor.putString("GD", GENERIC_DATE).commit()
    }

    fun getCompanyDate(): String {
        return pref.getString("CD", "2015-04-04")!!
    }

    fun setCompanyDate(COMPANY_DATE: String) {
        editor.putString("CD", COMPANY_DATE).commit()
    }

    fun getLastCompanyUpdateDate(): String {
        return pref.getString("LCD", "")!!
    }

    fun setLastCompanyUpdateDate(LAST_COMPANY_UPDATE_DATE: String) {
        editor.putString("LCD", LAST_COMPANY_UPDATE_DATE).commit()
    }

    fun getLastGenericUpdateDate(): String {
        return pref.getString("LGD", "")!!
    }

    fun setLastGenericUpdateDate(LAST_GENERIC_UPDATE_DATE: String) {
        editor.putString("LGD", LAST_GENERIC_UPDATE_DATE).commit()
    }

    fun getLastBrandUpdateDate(): String {
        return pref.getString("LBD", "")!!
    }

    fun setLastBrandUpdateDate(LAST_BRAND_UPDATE_DATE: String) {
        editor.putString("LBD", LAST_BRAND_UPDATE_DATE).commit()
    }

    fun is429(): Int {
        // Despite the "is" name, this returns the stored Int, which is 0 when unset.
        return pref.getInt("429", 0)
    }

    fun set429(IS_RETURNED_WITH_CODE_429: Int) {
        editor.putInt("429", IS_RETURNED_WITH_CODE_429).commit()
    }

    fun getAutoID(): Int {
        // The Long literal is cut to its low 32 bits, so a fresh install reads -615045412 here,
        // not the written number.
        return pref.getInt("AUTO", 1000112334556L.toInt())
    }

    fun setAutoID(AUTO_ID: Int) {
        editor.putInt("AUTO", AUTO_ID).commit()
    }

    fun getLoggedInNow(): Boolean {
        return pref.getBoolean("O_L", false)
    }

    fun setLoggedInNow(LOGGED_IN: Boolean) {
        editor.putBoolean("O_L", LOGGED_IN).commit()
    }

    fun getProfileImageUri(): String {
        return pref.getString("URI", "")!!
    }

    fun setProfileImageUri(PROFILE_IMAGE_URI: String) {
        editor.putString("URI", PROFILE_IMAGE_URI).commit()
    }

    fun getProfilePhotoLink(): String {
        return pref.getString("P_LINK", "")!!
    }

    fun setProfilePhotoLink(p_LINK: String) {
        editor.putString("P_LINK", p_LINK).commit()
    }

    fun getBaseUrl(): String {
        return pref.getString("BASE_URL", "")!!
    }

    fun setBaseUrl(BASE_URL: String) {
        editor.putString("BASE_URL", BASE_URL).commit()
    }

    fun getLastSyncTime(): String {
        return pref.getString("LAST_SYNC", "")!!
    }

    fun setLastSyncTime(LAST_SYNC_TIME: String) {
        editor.putString("LAST_SYNC", LAST_SYNC_TIME).commit()
    }

    fun getLastAddedTime(): String {
        return pref.getString("LAST_ADD", "")!!
    }

    fun setLastAddedTime(LAST_ADD_TIME: String) {
        editor.putString("LAST_ADD", LAST_ADD_TIME).commit()
    }

    fun isLogoutTriggered(): Boolean {

        return pref.getBoolean("LT", false)
    }

    fun setLogoutTriggered(LT: Boolean) {
        editor.putBoolean("LT", LT).commit()
    }

    fun isPreviousDataUpdated(): Boolean {
        return pref.getBoolean("IPU", false)
    }

    fun setPreviousDataUpdated(IS_P_D: Boolean) {
        editor.putBoolean("IPU", IS_P_D).commit()
    }

    fun logout(){
        // clear() wipes every key in this file, including the auth token, base URL and the stored
        // sync dates. Afterwards each getter falls back to its default, so the brand, generic and
        // company dates revert to their hard-coded values.
        editor.clear()
        // apply() writes to disk asynchronously, unlike the setters, which commit synchronously. A
        // read straight after logout still sees the cleared in-memory state.
        editor.apply()
    }
}
