/*
 * Declares the HTTP endpoints Retrofit turns into calls for registration, login, paged catalogue
 * downloads, prescription save, edit and delete, and profile updates. Every method returns a
 * Retrofit Call, which sends nothing until the caller runs execute or enqueue, and Gson parses the
 * reply into the declared response type. Most calls carry the caller's token in an Authorization
 * header, passed exactly as given, while login and the register pair send none. Prescriptions can
 * go out either as a JSON body model or as form fields with parallel per-drug lists.
 */
package com.talrira.opsonineh.networkflow.api

import com.talrira.opsonineh.networkflow.models.bodymodels.CommonBodyModel
import com.talrira.opsonineh.networkflow.models.bodymodels.CreatePrescriptionBody
import com.talrira.opsonineh.networkflow.models.bodymodels.DeleteBodyModel
import com.talrira.opsonineh.networkflow.models.bodymodels.LoginBody
import com.talrira.opsonineh.networkflow.models.bodymodels.PrescriptionBody
import com.talrira.opsonineh.networkflow.models.bodymodels.RegistrationBody
import com.talrira.opsonineh.networkflow.models.bodymodels.UpdateProfileBodyModel
import com.talrira.opsonineh.networkflow.models.responses.BrandResponse
import com.talrira.opsonineh.networkflow.models.responses.CompanyResponse
import com.talrira.opsonineh.networkflow.models.responses.GenericResponse
import com.talrira.opsonineh.networkflow.models.responses.ResponseCreatePrescription
import com.talrira.opsonineh.networkflow.models.responses.ResponseLogin
import com.talrira.opsonineh.networkflow.models.responses.ResponsePrescription
import com.talrira.opsonineh.networkflow.models.responses.ResponseRegistration
import com.talrira.opsonineh.networkflow.models.responses.ResponseRegistrationError
import com.talrira.opsonineh.networkflow.models.responses.ResponseUpdatePrescription
import com.talrira.opsonineh.networkflow.models.responses.ResponseUpdateProfile

import okhttp3.MultipartBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.HeaderMap
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

interface APIService {


    /**
     * register and registerError post the same body to the same path but parse the reply into
     * different types. The caller chooses which shape to read.
     */
    @Headers("P-Auth-Token:YOUR_P_AUTH_TOKEN")
    @POST("register")
    fun register(@Body body: RegistrationBody): Call<ResponseRegistration>

    @Headers("P-Auth-Token:YOUR_P_AUTH_TOKEN")
    @POST("register")
    fun registerError(@Body body: RegistrationBody): Call<ResponseRegistrationError>

    @POST("login")
    fun login(@Body bodyModel: LoginBody): Call<ResponseLogin>

    /**
     * The page number travels as a query parameter, so the server's paging decides how many
     * prescriptions each call returns.
     */
    @POST("prescription")
    fun prescriptionList(
        @Body bodyModel: PrescriptionBody,
        @Header("Authorization") authToken: String, @Query("page") pageNumber: Int
    ): Call<ResponsePrescription>


    /**
     * brands and generic share one shape: a page query, a single Authorization header and a common
     * body.
     */
    @POST("brand")
    fun brands(
        @Query("page") pageNumber: Int, @Header("Authorization") key: String,
        @Body bodyModel: CommonBodyModel
    ): Call<BrandResponse>

    @POST("generic")
    fun generic(
        @Query("page") pageNumber: Int, @Header("Authorization") key: String,
        @Body bodyModel: CommonBodyModel
    ): Call<GenericResponse>

    /**
     * Unlike its siblings, this call takes a whole header map, so the caller must include
     * Authorization there if the server needs it.
     */
    @POST("company")
    fun company(
        @Query("page") pageNumber: Int, @HeaderMap headers: Map<String, String>,
        @Body bodyModel: CommonBodyModel
    ): Call<CompanyResponse>

    @POST("prescription/save")
    fun savePrescription(
        @Body bodyModel: CreatePrescriptionBody,
        @Header("Authorization") authToken: String
    ): Call<ResponseCreatePrescription>

    /**
     * This posts to the same path as editPrescription but sends JSON instead of form fields, and
     * returns the same response type.
     */
    @POST("prescription/edit")
    fun updatePrescription(
        @Body bodyModel: CreatePrescriptionBody,
        @Header("Authorization") authToken: String
    ): Call<ResponseUpdatePrescription>

    @POST("profile")
    fun updateProfile(
        @Header("Authorization") key: String,
        @Body bodyModel: UpdateProfileBodyModel
    ): Call<ResponseUpdateProfile>

    @Multipart
    @POST("profile/photo")
    fun uploadProfilePic(
        @Header("Authorization") key: String,
        @Part photo: MultipartBody.Part
    ): Call<ResponseUpdateProfile>

    @POST("prescription/delete")
    fun deletePrescription(
        @Header("Authorization") authToken: String,
        @Body deleteBodyModel: DeleteBodyModel
    ): Call<ResponseUpdatePrescription>

    /**
     * Each list parameter is sent once per element, for example brand_id[]=3&brand_id[]=7. Entries
     * at the same index across all eight lists describe one drug, so the lists must be the same
     * length. The advice text goes out under the field name note, while per-drug notes use
     * notes[].
     */
    @FormUrlEncoded
    @POST("prescription/edit")
    fun editPrescription(
        @Header("Authorization") authToken: String, @Field("id") id: String,
        @Field("date") date: String, @Field("name") name: String,
        @Field("phone") phone: String, @Field("age") age: String,
        @Field("sex") sex: String, @Field("cc") cc: String,
        @Field("investigation") investigation: String,
        @Field("note") advice: String, @Field("weight") weight: String,
        @Field("brand_id[]") brandID: ArrayList<String>, @Field("brand_name[]") brandName: ArrayList<String>,
        @Field("generic_name[]") genericName: ArrayList<String>, @Field("form[]") form: ArrayList<String>,
        @Field("strength[]") strength: ArrayList<String>, @Field("dose[]") dose: ArrayList<String>,
        @Field("duration[]") duration: ArrayList<String>, @Field("notes[]") notes: ArrayList<String>
    ): Call<ResponseUpdatePrescription>

    /**
     * Uses the same fields as editPrescription minus id, because the server assigns the id of a
     * newly saved prescription.
     */
    @FormUrlEncoded
    @POST("prescription/save")
    fun createPrescription(
        @Header("Authorization") authToken: String,
        @Field("date") date: String, @Field("name") name: String,
        @Field("phone") phone: String, @Field("age") age: String,
        @Field("sex") sex: String, @Field("cc") cc: String,
        @Field("investigation") investigation: String,
        @Field("note") advice: String, @Field("weight") weight: String,
        @Field("brand_id[]") brandID: ArrayList<String>, @Field("brand_name[]") brandName: ArrayList<String>,
        @Field("generic_name[]") genericName: ArrayList<String>, @Field("form[]") form: ArrayList<String>,
        @Field("strength[]") strength: ArrayList<String>, @Field("dose[]") dose: ArrayList<String>,
        @Field("duration[]") duration: ArrayList<String>, @Field("notes[]") notes: ArrayList<String>
    ): Call<ResponseCreatePrescription>


}
