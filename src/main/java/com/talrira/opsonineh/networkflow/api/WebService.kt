/*
 * Wraps each backend request in a method that reports its result through a two-argument callback:
 * the parsed body with a null error on HTTP 200, or a null body with an error string otherwise.
 * Login, registration, prescription save, update, list and delete, and profile update use
 * Retrofit's enqueue, so they return at once and the callback runs later. presList and the brand,
 * company and generic lookups use execute(), which blocks the calling thread and runs the callback
 * on that same thread before returning. Every authorised call reads the token from the shared
 * PrefManager at the moment the request is built. The brand, company and generic lookups also
 * record a 429 in PrefManager and hand back the server's retry-after value.
 */
package com.talrira.opsonineh.networkflow.api

import android.content.Context
import com.talrira.opsonineh.base.PrescriptionBase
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
import com.talrira.opsonineh.utils.PrefManager
import com.talrira.opsonineh.utils.printLog
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.IOException

object WebService {

    /**
     * Read once, when the object is first used, so PrescriptionBase.context must already hold a
     * value by then; later changes to it are not seen here.
     */
    val context: Context = PrescriptionBase.context
    /**
     * Single instance reused by every call; because authToken is read inside each request method
     * rather than cached, a token stored after login applies to the next request.
     */
    private val prefManager = PrefManager(context)

    /**
     * The only text a caller gets when the request never produced an HTTP response; the underlying
     * cause goes to the log only.
     */
    const val ON_FAILURE_MESSAGE = "Please check your internet connection and try again"

    /** 🔹 LOGIN API */
    fun callLogin(
        body: LoginBody,
        callback: (ResponseLogin?, String?) -> Unit
    ) {
        // Sends no Authorization header. With Retrofit on Android, the enqueue callbacks below are
        // delivered on the main thread by default, so the caller's lambda may touch the UI.
        apiService.login(body).enqueue(object : Callback<ResponseLogin> {
            // Reached for transport-level failures such as no network or a timeout; the exception
            // itself is not passed on.
            override fun onFailure(call: Call<ResponseLogin>, t: Throwable) {
                printLog("onFailure", "Login Failed: ${t.localizedMessage}")
                callback.invoke(null, ON_FAILURE_MESSAGE)
            }

            override fun onResponse(call: Call<ResponseLogin>, response: Response<ResponseLogin>) {
                printLog("onResponse", "Login: ${response.body()}")
                printLog("onResponse", "Login: ${response.code()}")
                // Only 200 counts as success. For example, a 401 becomes "401: Unauthorized
                // Token", and a 503 whose error body is "busy" becomes "503: busy". Any other 2xx
                // code also falls into the else branch.
                when (response.code()) {
                    200 -> callback.invoke(response.body(), null)
                    401 -> callback.invoke(null, "${response.code()}: Unauthorized Token")
                    404 -> callback.invoke(null, "${response.code()}: Url Not Found")
                    500 -> callback.invoke(null, "${response.code()}: Internal Server Error")
                    else -> callback.invoke(null, "${response.code()}: ${response.errorBody()?.string()}")
                }
            }
        })
    }

    /** 🔹 REGISTRATION API */
    fun callRegistration(
        body: RegistrationBody,
        callback: (ResponseRegistration?, String?) -> Unit
    ) {
        // Same request and result handling as callLogin; no token is sent.
        apiService.register(body).enqueue(object : Callback<ResponseRegistration> {
            override fun onFailure(call: Call<ResponseRegistration>, t: Throwable) {
                printLog("onFailure", "Registration Failed: ${t.localizedMessage}")
                callback.invoke(null, ON_FAILURE_MESSAGE)
            }

            override fun onResponse(
                call: Call<ResponseRegistration>,
                response: Response<ResponseRegistration>
            ) {
                printLog("onResponse", "Registration: ${response.body()}")
                printLog("onResponse", "Registration: ${response.code()}")
                when (response.code()) {
                    200 -> callback.invoke(response.body(), null)
                    401 -> callback.invoke(null, "${response.code()}: Unauthorized Token")
                    404 -> callback.invoke(null, "${response.code()}: Url Not Found")
                    500 -> callback.invoke(null, "${response.code()}: Internal Server Error")
                    else -> callback.invoke(null, "${response.code()}: ${response.errorBody()?.string()}")
                }
            }
        })
    }

    /** 🔹 REGISTRATION ERROR */
    fun callRegistrationError(
        body: RegistrationBody,
        callback: (ResponseRegistrationError?, String?) -> Unit
    ) {
        // Posts the same RegistrationBody as callRegistration, but the response is parsed into
        // ResponseRegistrationError; status handling is otherwise identical.
        apiService.registerError(body).enqueue(object : Callback<ResponseRegistrationError> {
            override fun onFailure(call: Call<ResponseRegistrationError>, t: Throwable) {
                printLog("onFailure", "RegistrationE Failed: ${t.localizedMessage}")
                callback.invoke(null, ON_FAILURE_MESSAGE)
            }

            override fun onResponse(
                call: Call<ResponseRegistrationError>,
                response: Response<ResponseRegistrationError>
            ) {
                printLog("onResponse", "Registration: ${response.body()}")
                printLog("onResponse", "Registration: ${response.code()}")
                when (response.code()) {
                    200 -> callback.invoke(response.body(), null)
                    401 -> callback.invoke(null, "${response.code()}: Unauthorized Token")
                    404 -> callback.invoke(null, "${response.code()}: Url Not Found")
                    500 -> callback.invoke(null, "${response.code()}: Internal Server Error")
                    else -> callback.invoke(null, "${response.code()}: ${response.errorBody()?.string()}")
                }
            }
        })
    }

    /** 🔹 SAVE PRESCRIPTION */
    fun savePrescription(
        body: CreatePrescriptionBody,
        callback: (ResponseCreatePrescription?, String?) -> Unit
    ) {
        // The token is placed after the body here; the Bearer prefix is added in this code, so the
        // stored token must not already contain it.
        apiService.savePrescription(body, "Bearer ${prefManager.authToken}")
            .enqueue(object : Callback<ResponseCreatePrescription> {
                override fun onFailure(call: Call<ResponseCreatePrescription>, t: Throwable) {
                    printLog("onFailure", "Prescription Save Failed: ${t.localizedMessage}")
                    callback.invoke(null, ON_FAILURE_MESSAGE)
                }

                override fun onResponse(
                    call: Call<ResponseCreatePrescription>,
                    response: Response<ResponseCreatePrescription>
                ) {
                    printLog("onResponse", "Prescription Save: ${response.body()}")
                    printLog("onResponse", "Prescription Save: ${response.code()}")
                    // A 201 or 204 is not treated as success; it goes to the else branch with the
                    // error-body text.
                    when (response.code()) {
                        200 -> callback.invoke(response.body(), null)
                        401 -> callback.invoke(null, "${response.code()}: Unauthorized Token")
                        404 -> callback.invoke(null, "${response.code()}: Url Not Found")
                        500 -> callback.invoke(null, "${response.code()}: Internal Server Error")
                        else -> callback.invoke(null, "${response.code()}: ${response.errorBody()?.string()}")
                    }
                }
            })
    }

    /** 🔹 UPDATE PRESCRIPTION */
    fun updatePrescription(
        body: CreatePrescriptionBody,
        callback: (ResponseUpdatePrescription?, String?) -> Unit
    ) {
        // Takes the same CreatePrescriptionBody type as savePrescription; the two calls differ
        // only in the endpoint method and the response model.
        apiService.updatePrescription(body, "Bearer ${prefManager.authToken}")
            .enqueue(object : Callback<ResponseUpdatePrescription> {
                override fun onFailure(call: Call<ResponseUpdatePrescription>, t: Throwable) {
                    printLog("onFailure", "Update Prescription Failed: ${t.localizedMessage}")
                    callback.invoke(null, ON_FAILURE_MESSAGE)
                }

                override fun onResponse(
                    call: Call<ResponseUpdatePrescription>,
                    response: Response<ResponseUpdatePrescription>
                ) {
                    printLog("onResponse", "Prescription Update: ${response.body()}")
                    printLog("onResponse", "Prescription Update: ${response.code()}")
                    when (response.code()) {
                        200 -> callback.invoke(response.body(), null)
                        401 -> callback.invoke(null, "${response.code()}: Unauthorized Token")
                        404 -> callback.invoke(null, "${response.code()}: Url Not Found")
                        500 -> callback.invoke(null, "${response.code()}: Internal Server Error")
                        else -> callback.invoke(null, "${response.code()}: ${response.errorBody()?.string()}")
                    }
                }
            })
    }

    /** 🔹 FETCH PRESCRIPTION LIST */
    fun prescriptionList(
        body: PrescriptionBody,
        pageNumber: Int,
        callback: (ResponsePrescription?, String?) -> Unit
    ) {
        // The page number is sent as a separate argument, so each page needs its own request; the
        // body is reused as it is passed in.
        apiService.prescriptionList(
            body,
            "Bearer ${prefManager.authToken}",
            pageNumber
        ).enqueue(object : Callback<ResponsePrescription> {
            override fun onFailure(call: Call<ResponsePrescription>, t: Throwable) {
                printLog("onFailure", "Prescription Fetch Failed: ${t.localizedMessage}")
                callback.invoke(null, ON_FAILURE_MESSAGE)
            }

            override fun onResponse(
                call: Call<ResponsePrescription>,
                response: Response<ResponsePrescription>
            ) {
                printLog("onResponse", "Prescription List: ${response.body()}")
                printLog("onResponse", "Prescription List: ${response.code()}")
                when (response.code()) {
                    200 -> callback.invoke(response.body(), null)
                    401 -> callback.invoke(null, "${response.code()}: Unauthorized Token")
                    404 -> callback.invoke(null, "${response.code()}: Url Not Found")
                    500 -> callback.invoke(null, "${response.code()}: Internal Server Error")
                    else -> callback.invoke(null, "${response.code()}: ${response.errorBody()?.string()}")
                }
            }
        })
    }

    /** 🔹 FETCH PRESCRIPTION LIST (SYNC VERSION) */
    @Throws(IOException::class)
    fun presList(
        body: PrescriptionBody,
        pageNumber: Int,
        callback: (ResponsePrescription?, String?) -> Unit
    ) {
        // execute() blocks until the server answers, so this must run off the main thread (Android
        // throws NetworkOnMainThreadException otherwise). There is no try here: an IOException
        // propagates to the caller, as the @Throws annotation declares, and the callback is never
        // invoked in that case.
        val response = apiService.prescriptionList(
            body,
            "Bearer ${prefManager.authToken}",
            pageNumber
        ).execute()

        printLog("SYNC", "Response: ${response.code()}")
        printLog("SYNC", "Response: ${response.body()}")

        // Same status mapping as prescriptionList, but the callback finishes before presList
        // returns.
        when (response.code()) {
            200 -> callback.invoke(response.body(), null)
            401 -> callback.invoke(null, "${response.code()}: Unauthorized Token")
            404 -> callback.invoke(null, "${response.code()}: Url Not Found")
            500 -> callback.invoke(null, "${response.code()}: Internal Server Error")
            else -> callback.invoke(null, "${response.code()}: ${response.errorBody()?.string()}")
        }
    }

    /** 🔹 BRAND / COMPANY / GENERIC (SYNC VERSION) */
    fun callBrandsAPI(
        bodyModel: CommonBodyModel,
        pageNumber: Int,
        callback: (BrandResponse?, String?) -> Unit
    ) {
        try {
            // Argument order here is page, token, body, unlike prescriptionList. Like presList,
            // this blocks the calling thread until the response arrives.
            val response = apiService.brands(
                pageNumber,
                "Bearer ${prefManager.authToken}",
                bodyModel
            ).execute()

            printLog("onResponse", "Brands Response Code: ${response.code()}")
            printLog("onResponse", "Brands Response Body: ${response.body()}")

            // Unlike the async calls, there are no 401 or 404 branches and the error body is not
            // read. For example, a 401 yields "401: Server Error".
            when (response.code()) {
                200 -> callback.invoke(response.body(), null)
                429 -> {
                    // Stored before the callback runs, so the flag is already set in PrefManager
                    // by the time the caller handles the 429.
                    prefManager.set429(1)
                    // OkHttp's header lookup ignores case, so "Retry-After: 30" is found and the
                    // callback gets (null, "30"), a bare number rather than the "code: text" form.
                    // If the header is absent, the delay is null and the callback receives (null,
                    // null).
                    val delay = response.headers()["retry-after"]
                    printLog("Retry", "Retrying After $delay seconds")
                    callback.invoke(null, delay)
                }
                500 -> callback.invoke(null, "500: Internal Server Error")
                else -> callback.invoke(null, "${response.code()}: Server Error")
            }
        } catch (e: Exception) {
            // Any exception, including an IOException from execute(), ends here. A failed request
            // (IOException) reaches the callback with the onFailure message, so a caller waiting on
            // it gets an answer; an exception thrown by the callback itself is not handed back to it.
            e.printStackTrace()
            printLog("EXCEPTION Brands", e.localizedMessage ?: e.toString())
            if (e is IOException) callback.invoke(null, ON_FAILURE_MESSAGE)
        }
    }

    /**
     * Same sync flow and status mapping as callBrandsAPI, except that limit is sent as a request
     * header rather than in the body.
     */
    fun callCompanyAPI(
        bodyModel: CommonBodyModel,
        pageNumber: Int,
        limit: String,
        callback: (CompanyResponse?, String?) -> Unit
    ) {
        try {
            // A fresh map per call holds both the Authorization header and the limit header, so
            // the token and the page size travel together through one argument.
            val headerMap = HashMap<String, String>()
            headerMap["Authorization"] = "Bearer ${prefManager.authToken}"
            headerMap["limit"] = limit

            // Blocks the calling thread; a 429 is handled exactly as in callBrandsAPI.
            val response = apiService.company(pageNumber, headerMap, bodyModel).execute()
            printLog("onResponse", "Company Response Code: ${response.code()}")
            printLog("onResponse", "Company Response Body: ${response.body()}")

            when (response.code()) {
                200 -> callback.invoke(response.body(), null)
                429 -> {
                    prefManager.set429(1)
                    val delay = response.headers()["retry-after"]
                    printLog("Retry", "Retrying After $delay seconds")
                    callback.invoke(null, delay)
                }
                500 -> callback.invoke(null, "500: Internal Server Error")
                else -> callback.invoke(null, "${response.code()}: Server Error")
            }
        } catch (e: Exception) {
            // Only an IOException is turned into a callback call below; any other exception is
            // just logged, and the callback is not called at all.
            e.printStackTrace()
            printLog("EXCEPTION Company", e.localizedMessage ?: e.toString())
            if (e is IOException) callback.invoke(null, ON_FAILURE_MESSAGE)
        }
    }

    /**
     * Same structure as callBrandsAPI with GenericResponse as the body type, including the 429
     * flag and the retry-after value passed back in the error slot.
     */
    fun callGenericAPI(
        bodyModel: CommonBodyModel,
        pageNumber: Int,
        callback: (GenericResponse?, String?) -> Unit
    ) {
        try {
            val response = apiService.generic(
                pageNumber,
                "Bearer ${prefManager.authToken}",
                bodyModel
            ).execute()
            printLog("onResponse", "Generic Response Code: ${response.code()}")
            printLog("onResponse", "Generic Response Body: ${response.body()}")

            when (response.code()) {
                200 -> callback.invoke(response.body(), null)
                429 -> {
                    prefManager.set429(1)
                    // As in the other lookups, a missing header leaves delay null, so the caller
                    // sees neither a body nor a message.
                    val delay = response.headers()["retry-after"]
                    printLog("Retry", "Retrying After $delay seconds")
                    callback.invoke(null, delay)
                }
                500 -> callback.invoke(null, "500: Internal Server Error")
                else -> callback.invoke(null, "${response.code()}: Server Error")
            }
        } catch (e: Exception) {
            // Same rule as callCompanyAPI: only an IOException produces a callback; other
            // exceptions end at the log.
            e.printStackTrace()
            printLog("EXCEPTION Generic", e.localizedMessage ?: e.toString())
            if (e is IOException) callback.invoke(null, ON_FAILURE_MESSAGE)
        }
    }

    /** 🔹 UPDATE PROFILE */
    fun callUpdateProfile(
        bodyModel: UpdateProfileBodyModel,
        callback: (ResponseUpdateProfile?, String?) -> Unit
    ) {
        // Here the token comes before the body, the reverse of savePrescription. The result is
        // delivered asynchronously.
        apiService.updateProfile(
            "Bearer ${prefManager.authToken}",
            bodyModel
        ).enqueue(object : Callback<ResponseUpdateProfile> {
            override fun onFailure(call: Call<ResponseUpdateProfile>, t: Throwable) {
                printLog("onFailure", "Profile Update Failed: ${t.localizedMessage}")
                callback.invoke(null, ON_FAILURE_MESSAGE)
            }

            override fun onResponse(
                call: Call<ResponseUpdateProfile>,
                response: Response<ResponseUpdateProfile>
            ) {
                printLog("onResponse", "Profile Update: ${response.body()}")
                printLog("onResponse", "Profile Update: ${response.code()}")
                // Only 200 is success. For example, a 500 gives "500: Internal Server Error",
                // whatever the error body contains.
                when (response.code()) {
                    200 -> callback.invoke(response.body(), null)
                    401 -> callback.invoke(null, "${response.code()}: Unauthorized Token")
                    404 -> callback.invoke(null, "${response.code()}: Url Not Found")
                    500 -> callback.invoke(null, "${response.code()}: Internal Server Error")
                    else -> callback.invoke(null, "${response.code()}: ${response.errorBody()?.string()}")
                }
            }
        })
    }

    /** 🔹 DELETE PRESCRIPTION */
    fun callDeletePrescription(
        bodyModel: DeleteBodyModel,
        callback: (ResponseUpdatePrescription?, String?) -> Unit
    ) {
        // The delete result is parsed into ResponseUpdatePrescription, the same model
        // updatePrescription uses, so callers of both read the same fields.
        apiService.deletePrescription(
            "Bearer ${prefManager.authToken}",
            bodyModel
        ).enqueue(object : Callback<ResponseUpdatePrescription> {
            override fun onFailure(call: Call<ResponseUpdatePrescription>, t: Throwable) {
                printLog("onFailure", "Prescription Delete Failed: ${t.localizedMessage}")
                callback.invoke(null, ON_FAILURE_MESSAGE)
            }

            override fun onResponse(
                call: Call<ResponseUpdatePrescription>,
                response: Response<ResponseUpdatePrescription>
            ) {
                printLog("onResponse", "Prescription Delete: ${response.body()}")
                printLog("onResponse", "Prescription Delete: ${response.code()}")
                // Same mapping as the other async calls; the error body is read only in the else
                // branch, for codes other than 200, 401, 404 and 500.
                when (response.code()) {
                    200 -> callback.invoke(response.body(), null)
                    401 -> callback.invoke(null, "${response.code()}: Unauthorized Token")
                    404 -> callback.invoke(null, "${response.code()}: Url Not Found")
                    500 -> callback.invoke(null, "${response.code()}: Internal Server Error")
                    else -> callback.invoke(null, "${response.code()}: ${response.errorBody()?.string()}")
                }
            }
        })
    }
}
