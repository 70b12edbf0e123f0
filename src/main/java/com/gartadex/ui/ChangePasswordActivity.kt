package com.gartadex.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.widget.Button
import android.widget.EditText
import androidx.lifecycle.lifecycleScope
import app.background.PrefManager
import com.gartadex.R
import com.gartadex.network.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Changes the login password; the server checks the current one. */
class ChangePasswordActivity : BasePageActivity() {

    private lateinit var prefManager: PrefManager

    override fun pageTitleRes(): Int = R.string.change_password
    override val drawerMenuId: Int = R.id.nav_change_password
    override val bottomMenuId: Int = R.id.bottom_home

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefManager = PrefManager(this)
        val container = contentContainer ?: return
        container.removeAllViews()
        val view = LayoutInflater.from(this).inflate(R.layout.activity_change_password, container, false)
        container.addView(view)
        val etCurrent = view.findViewById<EditText>(R.id.etCurrentPassword)
        val etNew = view.findViewById<EditText>(R.id.etNewPassword)
        val etConfirm = view.findViewById<EditText>(R.id.etConfirmPassword)
        val btnSave = view.findViewById<Button>(R.id.btnChangePassword)
        btnSave.setOnClickListener {
            val current = etCurrent.text.toString().trim()
            val new = etNew.text.toString().trim()
            // The same rule as a sign-up PIN: at least 4 characters.
            val error = when {
                current.isEmpty() -> getString(R.string.change_pw_enter_current)
                new.length < 4 -> getString(R.string.change_pw_too_short)
                new != etConfirm.text.toString().trim() -> getString(R.string.change_pw_mismatch)
                else -> null
            }
            if (error != null) {
                showToast(error)
                return@setOnClickListener
            }
            val mobile = prefManager.getMobile() ?: return@setOnClickListener
            btnSave.isEnabled = false
            lifecycleScope.launch(Dispatchers.IO) {
                try {
                    val response = RetrofitClient.apiService.changePassword(
                        mapOf("mobile" to mobile, "current_password" to current, "new_password" to new)
                    )
                    withContext(Dispatchers.Main) {
                        btnSave.isEnabled = true
                        val body = response.body()
                        if (response.isSuccessful && body?.success == true) {
                            showToast(body.message ?: getString(R.string.change_pw_done))
                            etCurrent.setText("")
                            etNew.setText("")
                            etConfirm.setText("")
                        } else {
                            showToast(body?.message ?: getString(R.string.change_pw_failed))
                        }
                    }
                } catch (e: Exception) {
                    withContext(Dispatchers.Main) {
                        btnSave.isEnabled = true
                        showToast(getString(R.string.change_pw_failed))
                    }
                }
            }
        }
    }
}
