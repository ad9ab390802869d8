/*
 * Persists login data, paid tour ids and the server URL in private shared preferences. Login data
 * and paid tours are read once into memory. Their setters update memory, write asynchronously with
 * apply and publish to LiveData, so getters see new values at once. apiAccess is built on each
 * read from the current server data and login. getInstance keeps one store per application
 * context.
 */
package com.selvivan.common

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.selvivan.R
import com.selvivan.http.GMApiAccess
import com.selvivan.http.GMServerData
import com.selvivan.json.JsonField
import com.selvivan.purchase.PaidTours
import com.selvivan.tour.TourId
import com.selvivan.user.LoginData

class PreferencesStore private constructor(private val context: Context) {

    private val preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE)

    /**
     * Without stored data, the user counts as not logged in.
     */
    private var currentLoginData: LoginData =
        preferences.getString(LOGIN_DATA, null)?.let { LoginData(JsonField.parse(it)) } ?: LoginData.NOT_LOGGED_IN

    /**
     * Stored as a string set, so order is not kept.
     */
    private var currentPaidTours = PaidTours(
        preferences.getStringSet(PAID_TOURS, emptySet())!!.map { TourId(it) }.toSet())

    private val mutableLoginLiveData = MutableLiveData(currentLoginData)
    private val mutablePaidToursLiveData = MutableLiveData(currentPaidTours)

    val loginData: LoginData get() = currentLoginData
    val loginLiveData: LiveData<LoginData> get() = mutableLoginLiveData

    fun setLoginData(loginData: LoginData) {
        currentLoginData = loginData
        preferences.edit().putString(LOGIN_DATA, loginData.toJson().toCompactJsonString()).apply()
        // Uses setValue, so setters must be called on the main thread.
        mutableLoginLiveData.value = loginData
    }

    fun setNoLoginWanted() = setLoginData(LoginData.NOT_LOGGED_IN)

    /**
     * Falls back to the server_url resource when nothing is stored, and is read fresh every time.
     */
    var serverData: GMServerData
        get() = GMServerData(preferences.getString(SERVER_URL, null) ?: context.getString(R.string.server_url))
        set(value) = preferences.edit().putString(SERVER_URL, value.baseUrl).apply()

    /**
     * A new GMApiAccess is built on each read, so a changed login or server applies to the next
     * call.
     */
    val apiAccess: GMApiAccess get() = GMApiAccess(serverData, loginData)

    val paidTours: PaidTours get() = currentPaidTours
    val paidToursLiveData: LiveData<PaidTours> get() = mutablePaidToursLiveData

    fun setPaidTours(paidTours: PaidTours) {
        currentPaidTours = paidTours
        preferences.edit().putStringSet(PAID_TOURS, paidTours.tourIds.map { it.value }.toSet()).apply()
        mutablePaidToursLiveData.value = paidTours
    }

    companion object {
        private const val LOGIN_DATA = "loginData"
        private const val PAID_TOURS = "paidTours"
        private const val SERVER_URL = "serverUrl"

        private var instance: PreferencesStore? = null

        /** One store per application context; a new application context (as in each test) gets a new one. */
        fun getInstance(context: Context): PreferencesStore {
            // Holds the application context rather than the caller's whenever one exists.
            val appContext = context.applicationContext ?: context
            return instance?.takeIf { it.context === appContext } ?: PreferencesStore(appContext).also { instance = it }
        }
    }
}
