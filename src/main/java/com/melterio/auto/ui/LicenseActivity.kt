package com.melterio.auto.ui

import android.content.Intent
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import com.melterio.auto.R
import com.melterio.auto.databinding.ActivityLicenseBinding
import com.melterio.auto.license.LicenseManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Màn hình kích hoạt. Hỗ trợ hai chế độ:
 *  - mặc định (chưa kích hoạt) và khi app hết hạn: hiện ô dán mã + link mua.
 *  - `EXTRA_RENEW` (bấm nút "Gia hạn" ở tiện ích): hiện trạng thái hạn dùng hiện
 *    tại rồi cho dán mã mới để GIA HẠN.
 */
class LicenseActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLicenseBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Đã kích hoạt & không phải mở để gia hạn → thẳng vào app.
        if (LicenseManager.isActivated(this) && !intent.getBooleanExtra(EXTRA_RENEW, false)) {
            // This path returns before binding is inflated, so nothing here may touch binding.
            goMain()
            return
        }
        showForm()
    }

    private fun showForm() {
        binding = ActivityLicenseBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowCompat.setDecorFitsSystemWindows(window, true)

        // Expiry is checked first, so an expired license shows the expired title even when the
        // screen is opened with EXTRA_RENEW.
        when {
            LicenseManager.isExpired(this) -> {
                binding.titleText.setText(R.string.license_expired_title)
                setLinkedSubtitle(R.string.license_expired_subtitle)
                binding.statusText.visibility = View.VISIBLE
                binding.statusText.text = LicenseManager.expiryLabel(this)
            }
            // Renew mode needs an activation or a saved code. Otherwise a renew request falls
            // through to the plain activation form.
            intent.getBooleanExtra(EXTRA_RENEW, false) &&
                (LicenseManager.isActivated(this) || LicenseManager.savedCode(this) != null) -> {
                binding.titleText.setText(R.string.license_renew_title)
                setLinkedSubtitle(R.string.license_renew_subtitle)
                binding.statusText.visibility = View.VISIBLE
                binding.statusText.text = LicenseManager.expiryLabel(this)
            }
            else -> {
                binding.titleText.setText(R.string.license_title)
                setLinkedSubtitle(R.string.license_subtitle)
                binding.statusText.visibility = View.GONE
            }
        }

        binding.activateButton.setOnClickListener { tryActivate() }
        binding.licenseInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                tryActivate()
                // Returning true consumes the Done action, so the default IME handling does not
                // also run.
                true
            } else {
                false
            }
        }
    }

    /** Phụ đề là HTML có link; cho phép bấm vào link. */
    private fun setLinkedSubtitle(resId: Int) {
        binding.subtitleText.text = HtmlCompat.fromHtml(getString(resId), HtmlCompat.FROM_HTML_MODE_LEGACY)
        // Without LinkMovementMethod the HTML links render but do not respond to taps.
        binding.subtitleText.movementMethod = LinkMovementMethod.getInstance()
        binding.subtitleText.linksClickable = true
    }

    private fun tryActivate() {
        // A null text becomes an empty string that still goes to activate, which decides how to
        // reject it.
        val code = binding.licenseInput.text?.toString().orEmpty()
        // Khoá nút trong lúc gọi máy chủ để tránh bấm 2 lần.
        binding.activateButton.isEnabled = false
        binding.errorText.visibility = View.GONE
        lifecycleScope.launch {
            when (val result = LicenseManager.activate(this@LicenseActivity, code)) {
                is LicenseManager.ActivateResult.Success -> {
                    val msg = if (result.lifetime) {
                        getString(R.string.license_success_lifetime)
                    } else {
                        // The pattern is fixed day/month/year. The locale only affects the digits,
                        // not the order.
                        val fmt = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
                        getString(R.string.license_success_until, fmt.format(Date(result.expiresAtMs)))
                    }
                    Toast.makeText(this@LicenseActivity, msg, Toast.LENGTH_LONG).show()
                    goMain()
                }
                LicenseManager.ActivateResult.AlreadyUsed -> showError(R.string.license_already_used)
                LicenseManager.ActivateResult.Invalid -> showError(R.string.license_invalid)
                LicenseManager.ActivateResult.NotIssued -> showError(R.string.license_not_issued)
                LicenseManager.ActivateResult.Revoked -> showError(R.string.license_revoked)
                LicenseManager.ActivateResult.DeviceMismatch -> showError(R.string.license_device_mismatch)
                LicenseManager.ActivateResult.NetworkRequired -> showError(R.string.license_network_required)
                LicenseManager.ActivateResult.Expired -> showError(R.string.license_expired_code)
            }
            // This runs after every outcome. On Success the activity is already finishing.
            binding.activateButton.isEnabled = true
        }
    }

    private fun showError(resId: Int) {
        binding.errorText.visibility = View.VISIBLE
        binding.errorText.setText(resId)
    }

    private fun goMain() {
        startActivity(
            Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        finish()
    }

    companion object {
        /** Mở màn kích hoạt ở chế độ gia hạn (hiện hạn dùng hiện tại + ô dán mã mới). */
        const val EXTRA_RENEW = "renew"
    }
}
