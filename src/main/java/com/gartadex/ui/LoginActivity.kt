/*
 * Drives a phone-number-first sign-in screen in which the single action button does whatever the
 * current mode calls for. The mode starts at CHECK and moves to LOGIN or SIGNUP once the backend
 * reports whether the number exists and is active. On creation the activity binds and styles its
 * views, starts the logo animation, asks for notification permission, stores the push token under
 * "firebase_token" and loads the support WhatsApp number in the background. Every request runs on
 * an IO coroutine, switches to the main thread before touching views, and is bracketed by
 * showLoading. Login and signup send the stored token with the credentials, and on success they
 * pass the returned user fields to PrefManager and replace this screen with HomeActivity.
 */
package com.gartadex.ui

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.util.Log
import android.view.View
import android.view.Window
import android.view.animation.AnimationUtils
import android.view.animation.OvershootInterpolator
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessaging
import com.gartadex.R
import com.gartadex.network.LoginRequest
import com.gartadex.network.RetrofitClient
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.background.PrefManager

/**
 * Login/Signup Activity
 *
 * Features:
 * - Mobile number check
 * - Login with password
 * - Signup with name and PIN
 * - Forgot Password → WhatsApp
 */
class LoginActivity : BaseLocaleActivity() {

    /**
     * Registered as a field initializer so it exists before the activity is started, which the
     * activity result API requires. The callback only logs the user's choice, and fetchFcmToken
     * goes on to subscribe and request the token whatever the answer is.
     */
    private val requestPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
        if (isGranted) Log.d("FCM", "Notification permission granted")
        else Log.d("FCM", "Notification permission denied")
    }

    private fun askNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so on older
        // versions this block is skipped and no prompt appears.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                Log.d("FCM", "Notification permission already granted")
            } else {
                // Shows the system prompt asynchronously; the answer arrives later in
                // requestPermissionLauncher's callback, not here.
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    private lateinit var etMobile: EditText
    lateinit var etPassword: EditText
    lateinit var etName: EditText
    private lateinit var etPin: EditText

    lateinit var passwordSection: View
    lateinit var signupSection: View

    lateinit var btnAction: Button
    private lateinit var progressBar: ProgressBar
    lateinit var prefManager: PrefManager
    /**
     * Stays empty until fetchSupportContact succeeds. handleForgotPassword refuses to go on while
     * it is blank, so a failed or slow fetch leaves forgot-password unusable for this activity
     * instance.
     */
    private var supportWhatsApp: String = ""

    /**
     * Decides what btnAction does and which label showLoading(false) restores. It changes only in
     * checkMobileAndProceed, handleForgotPassword and onBackPressed.
     */
    var mode = Mode.CHECK

    private lateinit var btnForgotPassword: TextView
    private lateinit var etPinConfirm: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Created before any view work because the token callback started by fetchFcmToken writes
        // through it.
        prefManager = PrefManager(this)
        setContentView(getLayoutResourceId())

        // Must run before setupClickListeners, which attaches listeners to the lateinit buttons;
        // reading them earlier would throw UninitializedPropertyAccessException.
        initViews()
        setupClickListeners()
        startLogoPulseAnimation()
        fetchFcmToken()
        fetchSupportContact()
    }



    /**
     * Only a successful response with a non-null body and data object changes supportWhatsApp, and
     * a null whatsapp field is stored as an empty string. Any exception is only logged, so the
     * previous value stays.
     */
    private fun fetchSupportContact() {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val response = RetrofitClient.apiService.getContact(emptyMap())
                if (response.isSuccessful && response.body() != null) {
                    val contact = response.body()?.data
                    if (contact != null) {
                        supportWhatsApp = contact.whatsapp ?: ""
                    }
                }
            } catch (e: Exception) {
                Log.e("Login", "Failed to fetch support contact: ${e.message}")
            }
        }
    }

    /**
     * Both Firebase calls complete asynchronously, and their listeners run later on the main
     * thread. If the user taps login or signup before the token arrives, those paths find nothing
     * stored: login then sends null and signup sends an empty string.
     */
    private fun fetchFcmToken() {

        askNotificationPermission()
        FirebaseMessaging.getInstance().subscribeToTopic("topic_alpha")
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    Log.d("FCM", "Subscribed to topic: topic_alpha")
                }
            }
        FirebaseMessaging.getInstance().token
            .addOnCompleteListener { task ->

            if (task.isSuccessful) {

                val token = task.result

                Log.d("FCM", "FCM token received")

                // Stored under "firebase_token", the key that performLogin and performSignup read
                // back. apply writes to disk asynchronously, but the in-memory value is visible at
                // once.
                prefManager.prefs
                    .edit()
                    .putString("firebase_token", token)
                    .apply()

            } else {

                Log.e("FCM", "Failed to get FCM token", task.exception)

            }
        }
    }

    private fun initViews() {
        etMobile = findViewById(R.id.etMobile)
        etPassword = findViewById(R.id.etPassword)
        etName = findViewById(R.id.etName)
        etPin = findViewById(R.id.etPin)
        etPinConfirm = findViewById(R.id.etPinConfirm)

        passwordSection = findViewById(R.id.passwordSection)
        signupSection = findViewById(R.id.signupSection)

        btnAction = findViewById(R.id.btnAction)
        btnForgotPassword = findViewById(R.id.btnForgotPassword)
        progressBar = findViewById(R.id.progressBar)
        // Called last because it reads btnForgotPassword's text, which must already be assigned
        // above.
        setupLoginAccentText()
    }

    private fun setupClickListeners() {

        btnAction.setOnClickListener {
            // The mode is read at click time, so one tap validates the number in CHECK, logs in in
            // LOGIN and registers in SIGNUP.
            when (mode) {
                Mode.CHECK -> checkMobileAndProceed()
                Mode.LOGIN -> attemptLogin()
                Mode.SIGNUP -> attemptSignup()
            }
        }

        btnForgotPassword.setOnClickListener {
            handleForgotPassword()
        }
    }

    /**
     * Styles two labels with spans. The forgot-password label is coloured, bolded and underlined
     * over its full length. The footer joins prefix and link and styles only the link part. For
     * example, with a 10-character prefix and a 5-character link, white covers 0..10 and accent,
     * bold and underline cover 10..15.
     */
    private fun setupLoginAccentText() {
        val accentColor = ContextCompat.getColor(this, R.color.accent)

        // Wraps whatever text the layout already set, so the wording itself comes from the layout
        // resource.
        val forgotText = btnForgotPassword.text.toString()
        val forgotSpannable = SpannableString(forgotText).apply {
            setSpan(ForegroundColorSpan(accentColor), 0, length, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(StyleSpan(Typeface.BOLD), 0, length, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(UnderlineSpan(), 0, length, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        btnForgotPassword.text = forgotSpannable

        val tvFooter = findViewById<TextView>(R.id.tvFooter)
        val prefix = getString(R.string.login_terms_prefix)
        val linkText = getString(R.string.login_terms_link)
        val footerText = prefix + linkText
        val white = ContextCompat.getColor(this, R.color.white)

        SpannableString(footerText).apply {
            setSpan(
                ForegroundColorSpan(white),
                0,
                prefix.length,
                SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            setSpan(
                ForegroundColorSpan(accentColor),
                prefix.length,
                length,
                SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            setSpan(
                StyleSpan(Typeface.BOLD),
                prefix.length,
                length,
                SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            setSpan(
                UnderlineSpan(),
                prefix.length,
                length,
                SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            // Inside apply, this is the SpannableString, so the footer receives the styled text,
            // not the activity.
            tvFooter.text = this
        }
    }

    /**
     * With true it shows the spinner, disables the button so a second tap cannot start a parallel
     * request, shrinks the button to 75% over 180 ms and blanks its label. With false it reverses
     * these steps and sets the label from the mode at that moment. The network handlers therefore
     * call this before switching modes and then overwrite the label themselves. For example, after
     * a successful check the label becomes "CONTINUE" and then "LOGIN".
     */
    private fun showLoading(loading: Boolean, message: String = "Please wait") {
        if (loading) {

            progressBar.visibility = View.VISIBLE
            btnAction.isEnabled = false
            btnAction.animate()
                .scaleX(0.75f)
                .scaleY(0.75f)
                .setDuration(180)
                .start()
            btnAction.text = ""

        } else {

            progressBar.visibility = View.GONE
            btnAction.isEnabled = true
            btnAction.animate()
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(180)
                .start()

            // Used as an expression without else, so it must cover all three modes.
            val text = when (mode) {
                Mode.CHECK -> "CONTINUE"
                Mode.LOGIN -> "LOGIN"
                Mode.SIGNUP -> "SIGN UP"
            }
            btnAction.text = text
        }
    }

    /**
     * The Stay button only closes the dialog, leaving the screen in CHECK mode.
     */
    private fun dismissExitDialog(dialog: Dialog, @Suppress("UNUSED_PARAMETER") view: View) {
        dialog.dismiss()
    }

    /**
     * finishAffinity closes this activity and every activity below it in the task with the same
     * affinity, so confirming quits instead of returning to an earlier screen.
     */
    private fun onExitConfirmed(dialog: Dialog, activity: LoginActivity, @Suppress("UNUSED_PARAMETER") view: View) {
        dialog.dismiss()
        activity.finishAffinity()
    }

    private fun showThemedExitDialog() {
        val dialog = Dialog(this)
        // Removing the title and making the window background transparent lets the inflated
        // layout's own background be the only visible frame.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        // Inflated with a null parent because Dialog.setContentView supplies the container. The
        // root's XML layout params are therefore dropped, and the width is set explicitly below.
        val view = layoutInflater.inflate(R.layout.dialog_exit_confirm, null)
        view.findViewById<TextView>(R.id.tvExitTitle).setText(R.string.exit_dialog_title_login)
        view.findViewById<TextView>(R.id.tvExitMessage).setText(R.string.exit_dialog_message_login)
        view.findViewById<TextView>(R.id.btnExitStay).setOnClickListener { dismissExitDialog(dialog, it) }
        view.findViewById<TextView>(R.id.btnExitLeave).setOnClickListener { onExitConfirmed(dialog, this, it) }
        dialog.setContentView(view)

        // 85% of the screen width; on a screen 1080 px wide this gives 918 px, with height
        // following the content.
        val width = (resources.displayMetrics.widthPixels * 0.85).toInt()
        dialog.window?.setLayout(width, LinearLayout.LayoutParams.WRAP_CONTENT)
        dialog.show()

        // Starts after show() so the animation plays on the visible window. It runs from 80% scale
        // and fully transparent to full size and opaque over 280 ms, and the overshoot
        // interpolator briefly goes past 1.
        dialog.window?.decorView?.apply {
            scaleX = 0.8f
            scaleY = 0.8f
            alpha = 0f
            animate()
                .scaleX(1f)
                .scaleY(1f)
                .alpha(1f)
                .setDuration(280)
                .setInterpolator(OvershootInterpolator(1.1f))
                .start()
        }
    }

    override fun onBackPressed() {
        // In CHECK, super is not called, so the activity stays open until the user confirms in the
        // dialog.
        when (mode) {
            Mode.CHECK -> {
                showThemedExitDialog()
            }
            Mode.LOGIN, Mode.SIGNUP -> {
                // Go back to mobile check screen
                mode = Mode.CHECK
                passwordSection.visibility = View.GONE
                signupSection.visibility = View.GONE
                // Set directly because showLoading is not involved here; it matches the CHECK
                // label that showLoading uses.
                btnAction.text = "CONTINUE"
                etMobile.requestFocus()

                // Clear input fields
                etPassword.text?.clear()
                // The mobile field is kept, so the user can correct the number and check it again.
                etName.text?.clear()
                etPin.text?.clear()
            }
        }
    }

    private fun getLayoutResourceId(): Int =
        R.layout.activity_login



    private fun startLogoPulseAnimation() {
        val pulseAnim =
            AnimationUtils.loadAnimation(
                this,
                R.anim.pulse_glow
            )

        // The safe call skips the animation when the layout has no view with this id.
        findViewById<View>(R.id.logoCard)
            ?.startAnimation(pulseAnim)
    }

    // ---------------- CHECK MOBILE ----------------
    private fun checkMobileAndProceed() {

        // trim removes only leading and trailing whitespace. Inner spaces stay and count toward
        // the length, so "12345 67890" (11 characters) fails validateMobile.
        val mobile = etMobile.text.toString().trim()

        if (!validateMobile(mobile)) return

        showLoading(true, "Checking...")

        // Opens a new IO scope for each tap. The request runs off the main thread, and every view
        // change goes through withContext(Dispatchers.Main).
        CoroutineScope(Dispatchers.IO).launch {

            try {

                val request = mapOf(
                    "mobile" to mobile
                )

                val response =
                    RetrofitClient.apiService.checkMobile(request)

                withContext(Dispatchers.Main) {

                    showLoading(false)

                    val body = response.body()

                    if (response.isSuccessful && body != null) {

                        val exists =
                            body.data?.exists ?: false

                        // A missing status falls back to "Inactive". An existing number with no
                        // status therefore gets the inactive toast and the mode stays CHECK.
                        val status =
                            body.data?.status ?: "Inactive"

                        val active =
                            status.equals("Active", ignoreCase = true)

                        // Traces: exists=true with status "ACTIVE" goes to LOGIN, since the
                        // comparison ignores case. A missing exists becomes false and goes to
                        // SIGNUP whatever the status says.
                        if (exists && active) {

                            mode = Mode.LOGIN

                            // ✅ SHOW password section, HIDE signup section
                            passwordSection.visibility = View.VISIBLE
                            signupSection.visibility = View.GONE

                            btnAction.text = "LOGIN"
                            etPassword.requestFocus()

                        } else if (!exists) {

                            mode = Mode.SIGNUP

                            // ✅ SHOW signup section, HIDE password section
                            passwordSection.visibility = View.GONE
                            signupSection.visibility = View.VISIBLE

                            btnAction.text = "SIGN UP"
                            etName.requestFocus()

                        } else {
                            showToast(
                                "Account inactive. Contact support."
                            )
                        }

                    } else {
                        // raw().message is the HTTP status message of the underlying response, not
                        // the server's JSON message.
                        showToast(
                            "Check failed: ${response.raw().message}"
                        )
                    }
                }

            } catch (e: Exception) {
                // Covers network failures and body conversion errors alike; the button is restored
                // and the mode does not change.
                withContext(Dispatchers.Main) {
                    showLoading(false)
                    showToast(
                        "Network error: ${e.message}"
                    )
                }
            }
        }
    }

    // ---------------- LOGIN ----------------
    private fun attemptLogin() {

        val mobile = etMobile.text.toString().trim()
        val password = etPassword.text.toString().trim()

        // Short-circuits: when the number fails, the password is not checked, so each tap shows at
        // most one toast.
        if (!validateMobile(mobile) || !validatePassword(password)) return

        performLogin(mobile, password)
    }


    /**
     * Login succeeds only when all four hold: the HTTP call succeeds, the body is non-null, the
     * success flag is true and data is non-null. Only then is user data saved and the screen
     * replaced.
     */
    private fun performLogin(mobile: String, password: String) {

        showLoading(true, "Logging in...")

        CoroutineScope(Dispatchers.IO).launch {

            try {

                val token = prefManager.prefs.getString("firebase_token", null)

                val request = LoginRequest(
                    mobile = mobile,
                    password = password,
                    firebase_token = token
                )

                val response = RetrofitClient.apiService.login(request)

                withContext(Dispatchers.Main) {

                    showLoading(false)

                    val body = response.body()

                    if (response.isSuccessful && body != null) {

                        // A successful HTTP response can still carry success=false. The server
                        // message, or "Login failed", is then shown and the mode stays LOGIN so
                        // the user can retry.
                        if (body.success && body.data != null) {

                            body.data?.let { user ->

                                prefManager.saveUserData(
                                    user.name,
                                    user.mobile,
                                    user.userId,
                                    user.balance
                                )

                                showToast(body.message ?: "Login successful!")

                                // Navigation comes after the toast; the toast stays visible after
                                // finish because it is not tied to the activity's window.
                                navigateToHome()

                            }

                        } else {
                            showToast(body.message ?: "Login failed")
                        }

                    } else {
                        showToast("Server error: ${response.raw().message}")
                    }

                }

            } catch (e: Exception) {

                withContext(Dispatchers.Main) {

                    showLoading(false)

                    showToast("Network error: ${e.message}")

                }

            }

        }
    }

    // ---------------- SIGNUP ----------------
    private fun attemptSignup() {
        val name = etName.text.toString().trim()
        val mobile = etMobile.text.toString().trim()
        val pin = etPin.text.toString().trim()

        // Checks run in the order mobile, name, PIN, then confirmation, and the first failure
        // shows its toast and stops. The confirmation is trimmed too, so "1234" and "1234 " match.
        if (!validateMobile(mobile) || !validateName(name) || !validatePin(pin)) return
        if (pin != etPinConfirm.text.toString().trim()) { showToast("PINs do not match"); return }
        performSignup(name, mobile, pin)
    }



    /**
     * Sends the PIN under the "password" key, and a missing token is sent as an empty string. On
     * success it saves the user data, writes "is_logged_in" as true and moves to HomeActivity.
     */
    private fun performSignup(name: String, mobile: String, pin: String) {
        showLoading(true, "Signing up...")
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val token = prefManager.prefs.getString("firebase_token", null)
                val request = mapOf("name" to name, "mobile" to mobile, "password" to pin, "firebase_token" to (token ?: ""))
                val response = RetrofitClient.apiService.register(request)
                withContext(Dispatchers.Main) {
                    showLoading(false)
                    val body = response.body()
                    if (response.isSuccessful && body != null) {
                        if (body.success && body.data != null) {
                            body.data?.let {

                                prefManager.saveUserData(it.name, it.mobile, it.userId, it.balance)
                                prefManager.prefs.edit()
                                    .putBoolean("is_logged_in", true)
                                    .apply()

                                showToast("Signup successful")
                                navigateToHome()
                            }
                        } else {
                            showToast(body.message ?: "Signup failed")
                        }
                    } else {
                        showToast("Server error: ${response.raw().message}")
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { showLoading(false); showToast("Network error: ${e.message}") }
            }
        }
    }

    // ---------------- FORGOT PASSWORD - WHATSAPP ----------------
    private fun handleForgotPassword() {
        // 1. Get mobile number from input field
        val mobile = etMobile.text.toString().trim()

        // 2. Validate input
        if (mobile.isEmpty()) {
            showToast("Please enter your mobile number first")
            etMobile.requestFocus()
            return
        }
        // Applies the same length rule as validateMobile, but with its own messages and a refocus
        // of the field.
        if (mobile.length != 10) {
            showToast("Please enter a valid 10-digit mobile number")
            etMobile.requestFocus()
            return
        }

        // 3. Check if support number is loaded
        if (supportWhatsApp.isBlank()) {
            // Checked before any request, so no network call is made while the support number is
            // unknown.
            showToast("Support not available. Please try again later.")
            return
        }

        // 4. Fetch user data from backend
        showLoading(true, "Checking...")

        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Uses the same endpoint as the CHECK step, but reads only exists and name from
                // the result.
                val response = RetrofitClient.apiService.checkMobile(mapOf("mobile" to mobile))

                withContext(Dispatchers.Main) {
                    showLoading(false)

                    val body = response.body()

                    if (response.isSuccessful && body != null) {
                        val exists = body.data?.exists ?: false
                        // A missing name is sent as an empty value after "Name:" in the WhatsApp
                        // message.
                        val userName = body.data?.name ?: ""

                        if (exists) {
                            // User exists - open WhatsApp
                            openWhatsAppForPasswordReset(mobile, userName)
                        } else {
                            // Number not registered - redirect to signup
                            mode = Mode.SIGNUP
                            // Makes the same view switch as the check step's not-found branch, so
                            // the next tap runs attemptSignup with the number already typed in.
                            passwordSection.visibility = View.GONE
                            signupSection.visibility = View.VISIBLE
                            btnAction.text = "SIGN UP"
                            etName.requestFocus()
                            showToast("Number not registered. Please sign up.")
                        }

                    } else {
                        showToast("Check failed: ${response.raw().message}")
                    }
                }

            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    showLoading(false)
                    showToast("Network error: ${e.message}")
                }
            }
        }
    }

    /**
     * Opens WhatsApp with pre-filled message for password reset
     */
    fun openWhatsAppForPasswordReset(mobile: String, name: String) {
        // Example: a stored support number "+12 345-678" becomes "12345678". trimIndent drops the
        // blank first and last lines, leaving three lines. URLEncoder form-encodes them, turning
        // spaces into "+", newlines into "%0A" and colons into "%3A". If no app handles the link,
        // startActivity throws ActivityNotFoundException, which the catch below turns into a
        // toast.
        try {
            // Clean the WhatsApp number (remove non-numeric characters)
            val supportNumber = supportWhatsApp.replace("[^0-9]".toRegex(), "")

            // Create pre-filled message
            val message = """
Number: $mobile
Name: $name
I forgot my password
            """.trimIndent()

            // URL encode the message
            val encodedMessage = URLEncoder.encode(message, "UTF-8")

            // Create WhatsApp URL
            val whatsappUrl = "https://wa.me/$supportNumber?text=$encodedMessage"

            // Open WhatsApp
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(whatsappUrl))
            startActivity(intent)

        } catch (e: Exception) {
            showToast("Could not open WhatsApp: ${e.message}")
        }
    }

    /**
     * Every call in this class runs on the main thread, either from a click handler or inside
     * withContext(Dispatchers.Main).
     */
    fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    // ---------------- VALIDATION ----------------
    private fun validateMobile(m: String): Boolean {
        // Only the length is checked: exactly 10 characters, with callers trimming first.
        if (m.length != 10) { showToast("Mobile number must be 10 digits"); return false }
        return true
    }

    private fun validateName(n: String): Boolean {
        // Requires at least two characters after the caller's trim.
        if (n.length < 2) { showToast("Enter valid name"); return false }
        return true
    }

    private fun validatePassword(p: String): Boolean {
        // Requires at least four characters; the content is not checked.
        if (p.length < 4) { showToast("Password must be at least 4 characters"); return false }
        return true
    }

    private fun validatePin(p: String): Boolean {
        // Same four-character rule as validatePassword. Since signup sends the PIN as the
        // password, any PIN accepted here also passes login's password check.
        if (p.length < 4) { showToast("PIN must be at least 4 digits"); return false }
        return true
    }

    // ---------------- NAVIGATION ----------------
    fun navigateToHome() {
        val intent = Intent(this, HomeActivity::class.java)
        startActivity(intent)
        // finish removes this screen from the back stack, so pressing back in HomeActivity does
        // not return to login.
        finish()
    }
}
