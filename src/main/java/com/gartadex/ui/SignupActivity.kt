/*
 * Registration screen that sends the user straight to the home screen if a stored logged-in flag
 * is set, and otherwise shows the signup form. Tapping signup trims the three fields, checks them
 * locally, then posts them with any stored push token to the register endpoint on an IO coroutine.
 * All view and preference updates happen back on the main thread. On success it saves the returned
 * user data, sets the logged-in flag and opens home. A failure message containing "already" sends
 * the user to login instead.
 */
package com.gartadex.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import app.background.PrefManager
import com.gartadex.R
import com.gartadex.network.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SignupActivity : BaseLocaleActivity() {

    private lateinit var etName: EditText
    private lateinit var etMobile: EditText
    private lateinit var etPin: EditText
    private lateinit var btnSignup: Button
    private lateinit var tvLogin: TextView
    private lateinit var progressBar: ProgressBar

    lateinit var prefManager: PrefManager

    // ---------------- ON CREATE ----------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        prefManager = PrefManager(this)

        // This runs before setContentView, so when the flag is set the views are never inflated
        // and the lateinit view fields stay unset; the return stops anything from touching them.
        if (prefManager.prefs.getBoolean("is_logged_in", false)) {
            navigateHome()
            return
        }

        setContentView(getLayoutResourceId())

        initViews()
        setupListeners()
    }

    // ---------------- LAYOUT ----------------

    private fun getLayoutResourceId(): Int {
        return R.layout.activity_signup
    }

    private fun initViews() {
        etName = findViewById(R.id.etName)
        etMobile = findViewById(R.id.etMobile)
        etPin = findViewById(R.id.etPin)
        btnSignup = findViewById(R.id.btnSignup)
        tvLogin = findViewById(R.id.tvLogin)
        progressBar = findViewById(R.id.progressBar)
    }

    // ---------------- NAVIGATION ----------------

    private fun navigateHome() {
        startActivity(Intent(this, HomeActivity::class.java))
        finish()
    }

    // ---------------- LISTENERS ----------------

    private fun setupListeners() {

        btnSignup.setOnClickListener {

            val name = etName.text.toString().trim()
            val mobile = etMobile.text.toString().trim()
            val pin = etPin.text.toString().trim()

            if (validate(name, mobile, pin)) {
                register(name, mobile, pin)
            }
        }

        tvLogin.setOnClickListener {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }
    }

    // ---------------- VALIDATION ----------------

    private fun validate(name: String, mobile: String, pin: String): Boolean {

        // The first failing rule supplies the message, and the else branch returns true from the
        // function itself. For example, name "Al" with mobile "12345" gives "Mobile must be 10
        // digits". The checks look only at lengths, not at which characters are used.
        val message = when {
            name.length < 2 -> "Enter valid name"
            mobile.length != 10 -> "Mobile must be 10 digits"
            pin.length < 4 -> "PIN must be at least 4 characters"
            else -> return true
        }

        toast(message)
        return false
    }

    // ---------------- REGISTER ----------------

    private fun register(name: String, mobile: String, pin: String) {

        // Disabling the button stops a second tap from starting another request while this one is
        // pending.
        showLoading(true)

        // The token is read on the main thread before launching, and a missing token is sent as an
        // empty string.
        val token = prefManager.prefs.getString("firebase_token", null)

        lifecycleScope.launch(Dispatchers.IO) {

            try {

                val response = RetrofitClient.apiService.register(
                    mapOf(
                        "name" to name,
                        "mobile" to mobile,
                        "password" to pin,
                        "firebase_token" to (token ?: "")
                    )
                )

                // The view changes, toasts and navigation below must run on the main thread, not
                // on the IO dispatcher.
                withContext(Dispatchers.Main) {

                    showLoading(false)

                    if (response.isSuccessful && response.body() != null) {

                        val body = response.body()!!

                        if (body.success && body.data != null) {

                            prefManager.saveUserData(
                                body.data.name,
                                body.data.mobile,
                                body.data.userId,
                                body.data.balance
                            )

                            // The flag is written only after the user data is saved, and it is
                            // what onCreate checks to skip this screen next time.
                            prefManager.prefs.edit()
                                .putBoolean("is_logged_in", true)
                                .apply()

                            toast("Signup successful")
                            navigateHome()

                        } else {

                            toast(body.message ?: "Signup failed")

                            // The match ignores case, and a null message is treated as empty, so
                            // it never redirects.
                            if ((body.message ?: "").contains("already", true)) {

                                startActivity(
                                    Intent(this@SignupActivity, LoginActivity::class.java)
                                )
                                finish()
                            }
                        }

                    } else {
                        // This covers a non-2xx status or an empty body and shows the HTTP status
                        // message text.
                        toast("Server error: ${response.raw().message}")
                    }
                }

            } catch (e: Exception) {

                // Any exception from the request lands here, so the loading state is cleared
                // before the error is shown.
                withContext(Dispatchers.Main) {
                    showLoading(false)
                    toast("Network error: ${e.message}")
                }
            }
        }
    }

    // ---------------- UI HELPERS ----------------

    private fun showLoading(show: Boolean) {
        progressBar.visibility = if (show) View.VISIBLE else View.GONE
        btnSignup.isEnabled = !show
    }

    private fun toast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }
}
