/*
 * Drives Telegram sign-in on a single screen whose title, hint and input type change with the
 * current step. The phone step goes through LoginViewModel, which answers with the callbacks set
 * in onCreate, while the code and password steps are sent straight to tdl. TDLib's authorization
 * callbacks pick the step or report errors, each on the UI thread, and a successful sign-in or the
 * demo shortcut replaces this screen with MainActivity.
 */
package com.teldaria.app.t_forwarder.activity

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.databinding.Observable
import androidx.lifecycle.ViewModelProviders
import com.orhanobut.hawk.Hawk
import com.teldaria.app.t_forwarder.App
import com.teldaria.app.t_forwarder.R
import com.teldaria.app.t_forwarder.extension.hideKeyboard
import com.teldaria.app.t_forwarder.view_model.LoginViewModel

/**
 * Sign-in in three steps: phone, code and, when the account has one, the 2FA password. The step
 * follows the authorization state that TDLib reports.
 */
class LoginActivity : BaseActivity() {

    private enum class Step { PHONE, CODE, PASSWORD }

    private lateinit var viewModel: LoginViewModel
    private lateinit var tvTitle: TextView
    private lateinit var tvError: TextView
    private lateinit var etInput: EditText
    /**
     * Starts at PHONE, so showStep(PHONE) at launch only clears loading; the PHONE texts below are
     * applied only when coming back from another step.
     */
    private var step = Step.PHONE

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        viewModel = ViewModelProviders.of(this).get(LoginViewModel::class.java)
        tvTitle = findViewById(R.id.tvLoginTitle)
        tvError = findViewById(R.id.tvLoginError)
        etInput = findViewById(R.id.etLoginInput)
        val btnNext = findViewById<Button>(R.id.btnLoginNext)
        val pbLogin = findViewById<ProgressBar>(R.id.pbLogin)

        // The number is saved before the login call, so it is stored even if that login later
        // fails.
        viewModel.onPhoneStepFinished = { phone ->
            Hawk.put("settings_phone", phone)
            tdl.login(phone)
        }
        viewModel.onPhoneIsInvalid = { tvError.text = getString(R.string.login_phone_invalid) }
        // Demo mode: the main screen opens without a Telegram account
        viewModel.secret = {
            App.instance.isDemo = true
            Hawk.put("settings_phone", viewModel.text.toString())
            startActivity(Intent(this, MainActivity::class.java).putExtra("demo", true))
            finish()
        }
        // The callback can fire on any thread, hence runOnUiThread; while loading, the progress
        // bar shows and Next is disabled so a step is not sent twice.
        viewModel.isLoading.addOnPropertyChangedCallback(object : Observable.OnPropertyChangedCallback() {
            override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
                runOnUiThread {
                    pbLogin.visibility = if (viewModel.isLoading.get()) View.VISIBLE else View.GONE
                    btnNext.isEnabled = !viewModel.isLoading.get()
                }
            }
        })

        etInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Only the phone step feeds the view model, so a code or password never reaches
                // its phone handling.
                if (step == Step.PHONE) viewModel.onPhoneTextChanged(s, start, before, count)
            }
        })
        etInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) onNextClick()
            // Only Done is consumed; returning false lets other IME actions keep their default
            // behaviour.
            actionId == EditorInfo.IME_ACTION_DONE
        }
        btnNext.setOnClickListener { onNextClick() }

        // A caller that already knows TDLib wants the code can open this screen directly on the
        // code step.
        showStep(if (intent.getBooleanExtra("needToEnterSmsCode", false)) Step.CODE else Step.PHONE)
    }

    private fun onNextClick() {
        // Errors are cleared before each attempt; onError fills the text again if this one fails.
        tvError.text = ""
        hideKeyboard()
        val input = etInput.text.toString()
        when (step) {
            Step.PHONE -> viewModel.onNextClick()
            Step.CODE -> {
                // Loading stays on until TDLib answers: showStep and onError both turn it off.
                viewModel.isLoading.set(true)
                tdl.enterCode(input)
            }
            Step.PASSWORD -> {
                viewModel.isLoading.set(true)
                tdl.enterPassword(input)
            }
        }
    }

    private fun showStep(step: Step) {
        // Cleared before the same-step check, so a repeated request, e.g. the code asked for again
        // after a wrong one, still re-enables Next; the input is kept in that case.
        viewModel.isLoading.set(false)
        if (this.step == step) return
        this.step = step
        // A new step always starts with an empty field.
        etInput.setText("")
        when (step) {
            Step.PHONE -> {
                tvTitle.setText(R.string.login_enter_phone)
                etInput.setHint(R.string.login_phone_hint)
                etInput.inputType = InputType.TYPE_CLASS_PHONE
            }
            Step.CODE -> {
                tvTitle.setText(R.string.login_enter_code)
                etInput.setHint(R.string.login_code_hint)
                etInput.inputType = InputType.TYPE_CLASS_NUMBER
            }
            Step.PASSWORD -> {
                tvTitle.setText(R.string.login_enter_password)
                etInput.setHint(R.string.login_password_hint)
                etInput.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            }
        }
    }

    override fun onNeedToAuthorization() = runOnUiThread { showStep(Step.PHONE) }

    override fun onNeedToEnterSMSCode() = runOnUiThread { showStep(Step.CODE) }

    override fun onNeedToEnterPassword() = runOnUiThread { showStep(Step.PASSWORD) }

    override fun onGotAuthorization() = runOnUiThread {
        // Leaves demo mode, which the demo shortcut in onCreate may have switched on.
        App.instance.isDemo = false
        // The extra is always put: MainActivity keeps the last value it was given
        startActivity(Intent(this, MainActivity::class.java).putExtra("demo", false))
        finish()
    }

    override fun onError(message: String) = runOnUiThread {
        viewModel.isLoading.set(false)
        tvError.text = message
    }
}
