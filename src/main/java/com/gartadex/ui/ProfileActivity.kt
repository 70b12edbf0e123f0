/*
 * Shows and edits the signed-in user's profile inside the page frame from BasePageActivity.
 * onCreate first fills the form from values cached in PrefManager. fetchProfile then asks the
 * server on an IO coroutine and, back on the main thread, overwrites the fields when a successful
 * body carries data. saveProfile checks the form, posts the change, and on success stores the new
 * name, rebinds the drawer and updates the header card. Both requests run in lifecycleScope and
 * switch to Dispatchers.Main before touching any view.
 */
package com.gartadex.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.background.PrefManager
import com.gartadex.R
import com.gartadex.network.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ProfileActivity : BasePageActivity() {

    override fun pageTitleRes() = R.string.profile_edit_title
    override val drawerMenuId  = R.id.nav_settings
    override val bottomMenuId  = R.id.bottom_home

    /**
     * Set in onCreate before setupUI and fetchProfile, which both read it; touching it earlier
     * throws because it is lateinit.
     */
    private lateinit var prefManager: PrefManager

    private var loadingOverlay: android.widget.FrameLayout? = null
    private lateinit var tvProfileInitial: TextView
    private lateinit var tvProfileName:    TextView
    private lateinit var tvProfileMobile:  TextView
    private lateinit var etProfileName:    EditText
    private lateinit var etProfileEmail:   EditText
    private lateinit var etProfileMobile:  EditText
    private lateinit var tvJoinedDate:     TextView
    private lateinit var tvAccountStatus:  TextView
    private lateinit var btnSaveProfile:   Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefManager = PrefManager(this)
        // Order matters: setupUI binds the lateinit views that fetchProfile's callback and
        // saveProfile later write to.
        setupUI()
        fetchProfile()
    }

    private fun setupUI() {
        val container = contentContainer ?: return
        // Clears earlier children so the profile layout is the only content in the shared
        // container.
        container.removeAllViews()
        val content = LayoutInflater.from(this)
            .inflate(R.layout.activity_profile, container, false)
        container.addView(content)

        tvProfileInitial  = content.findViewById(R.id.tvProfileInitial)
        tvProfileName     = content.findViewById(R.id.tvProfileName)
        tvProfileMobile   = content.findViewById(R.id.tvProfileMobile)
        etProfileName     = content.findViewById(R.id.etProfileName)
        etProfileEmail    = content.findViewById(R.id.etProfileEmail)
        etProfileMobile   = content.findViewById(R.id.etProfileMobile)
        tvJoinedDate      = content.findViewById(R.id.tvJoinedDate)
        tvAccountStatus   = content.findViewById(R.id.tvAccountStatus)
        btnSaveProfile    = content.findViewById(R.id.btnSaveProfile)

        val cachedName = prefManager.getUserName() ?: "User"
        val cachedMobile = prefManager.getMobile() ?: ""
        // The avatar letter is the first character uppercased, so "ravi" shows "R". An empty name
        // gives null from firstOrNull, so "U" is shown.
        tvProfileInitial.text = cachedName.firstOrNull()?.toString()?.uppercase() ?: "U"
        tvProfileName.text    = cachedName
        // The prefix is fixed, so with no cached mobile the label reads "+91 ".
        tvProfileMobile.text  = "+91 $cachedMobile"
        etProfileName.setText(cachedName)
        etProfileMobile.setText(cachedMobile)
        btnSaveProfile.setOnClickListener { saveProfile() }
    }

    private fun fetchProfile() {
        // With no cached mobile there is nothing to query by, so the screen keeps its cached
        // values.
        val mobile = prefManager.getMobile() ?: return

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val response = RetrofitClient.apiService.getProfile(
                    mapOf("mobile" to mobile)
                )
                withContext(Dispatchers.Main) {
                    if (response.isSuccessful) {
                        val body = response.body()
                        if (body?.success == true) {
                            body.data?.let { data ->
                                // Populate UI with real data
                                val name  = data.name  ?: prefManager.getUserName()  ?: "User"
                                val email = data.email ?: ""
                                val joined= data.joinedDate ?: "--"
                                val status= data.status ?: "Active"

                                tvProfileInitial.text = name.firstOrNull()?.toString()?.uppercase() ?: "U"
                                tvProfileName.text    = name
                                etProfileName.setText(name)
                                etProfileEmail.setText(email)
                                tvJoinedDate.text     = joined
                                tvAccountStatus.text  = status
                                // The status is compared in lowercase, so "Active", "ACTIVE" and
                                // "active" get the same colour. "blocked" and "inactive" share a
                                // second colour, and any other value, such as "pending", gets the
                                // default.
                                val statusColor = when (status.lowercase()) {
                                    "active"   -> 0xFF10B981.toInt()
                                    "blocked", "inactive" -> 0xFFEF4444.toInt()
                                    else       -> 0xFF6B7280.toInt()
                                }
                                tvAccountStatus.setTextColor(statusColor)
                            }
                        }
                    }
                }
            } catch (_: Exception) {
                // Silently fail — user already sees cached data
            }
        }
    }

    private fun saveProfile() {
        // The text is trimmed before the length check, so " A " counts as one character and is
        // rejected.
        val name   = etProfileName.text?.toString()?.trim().orEmpty()
        val email  = etProfileEmail.text?.toString()?.trim().orEmpty()
        // The mobile sent comes from preferences, not from etProfileMobile, so edits made in that
        // field are not submitted.
        val mobile = prefManager.getMobile() ?: return

        if (name.length < 2) {
            showToast(getString(R.string.profile_err_name)); return
        }
        // Email is optional. When it is empty it skips validation and is left out of the request
        // body.
        if (email.isNotEmpty() &&
            !android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            showToast(getString(R.string.profile_err_email)); return
        }

        // The button stays disabled while the request runs, which blocks a second submit. Both the
        // response path and the catch path enable it again.
        btnSaveProfile.isEnabled = false
        btnSaveProfile.text = getString(R.string.profile_saving)

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val body = mutableMapOf("mobile" to mobile, "name" to name)
                if (email.isNotEmpty()) body["email"] = email
                val response = RetrofitClient.apiService.updateProfile(body)

                withContext(Dispatchers.Main) {
                    btnSaveProfile.isEnabled = true
                    btnSaveProfile.text = getString(R.string.profile_save_changes)
                    // Success needs both an HTTP 2xx and success == true in the body. Any other
                    // outcome shows the server message, or the fixed fallback text.
                    if (response.isSuccessful && response.body()?.success == true) {
                        showToast(getString(R.string.profile_updated))
                        // Update locally cached name
                        prefManager.prefs.edit().putString("user_name", name).apply()
                        NavDrawerSetup.bindStaticUi(navigationView)
                        tvProfileInitial.text = name.firstOrNull()?.toString()?.uppercase() ?: "U"
                        tvProfileName.text    = name
                    } else {
                        showToast(response.body()?.message ?: "Failed to update profile")
                    }
                }
            } catch (_: Exception) {
                // Reached when the request throws. The button is restored on Main just as in the
                // response path.
                withContext(Dispatchers.Main) {
                    btnSaveProfile.isEnabled = true
                    btnSaveProfile.text = getString(R.string.profile_save_changes)
                    showToast(getString(R.string.toast_network_error))
                }
            }
        }
    }
}
