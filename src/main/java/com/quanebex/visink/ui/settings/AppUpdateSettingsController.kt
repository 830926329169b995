/*
 * Drives the app update dialog as a small state machine: a check through the gateway, then a
 * confirm step, an optional install-permission step, a download with live progress and a hand-off
 * to the system installer, each ending in a result or close. Every screen change goes through
 * show, which records the current Mode, sets the dialog's texts and visibility, and moves focus
 * into the dialog. The primary button and the Back key both read that Mode to decide what to do
 * next. Gateway calls run one at a time in the activity's lifecycleScope, held in job, and
 * cancelling that job is how the dialog is dismissed mid-flight.
 */
package com.quanebex.visink.ui.settings

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.quanebex.visink.R
import com.quanebex.visink.core.update.AppUpdateCheckResult
import com.quanebex.visink.core.update.AppUpdateCurrentPackage
import com.quanebex.visink.core.update.AppUpdateDownloadPlan
import com.quanebex.visink.core.update.AppUpdateDownloadResult
import com.quanebex.visink.core.update.AppUpdateFailure
import com.quanebex.visink.core.update.AppUpdateGateway
import com.quanebex.visink.core.update.AppUpdateInstallStart
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 系统更新弹窗的状态机：检查、确认、下载、安装与结果提示。
 *
 * 弹窗关闭时通过 restoreFocus 恢复设置页焦点。
 */
class AppUpdateSettingsController(
    private val activity: AppCompatActivity,
    private val overlay: View,
    private val gateway: AppUpdateGateway,
    private val setHostFocusable: (Boolean) -> Unit,
    private val restoreFocus: () -> Unit,
) {
    /**
     * Each screen the dialog can show; onPrimary, handleBack and the progress callback read it to
     * decide which actions still apply.
     */
    private enum class Mode {
        Hidden,
        Checking,
        Confirm,
        Downloading,
        Installing,
        UpToDate,
        Error,
        Permission,
    }

    private val modal = overlay.findViewById<View>(R.id.settings_about_update_modal)
    private val title = overlay.findViewById<TextView>(R.id.settings_about_update_title)
    private val message = overlay.findViewById<TextView>(R.id.settings_about_update_message)
    private val progressBlock = overlay.findViewById<LinearLayout>(R.id.settings_about_update_progress_block)
    private val progress = overlay.findViewById<ProgressBar>(R.id.settings_about_update_progress)
    private val percent = overlay.findViewById<TextView>(R.id.settings_about_update_percent)
    private val secondary = overlay.findViewById<TextView>(R.id.settings_about_update_secondary)
    private val primary = overlay.findViewById<TextView>(R.id.settings_about_update_primary)

    /**
     * The running check or download coroutine; cancelOrClose cancels it, so its result never
     * reaches the dialog.
     */
    private var job: Job? = null
    /**
     * Runs the animated dots under the checking message; it is kept apart from job so the dots can
     * stop without cancelling the check.
     */
    private var ellipsisJob: Job? = null
    private var mode: Mode = Mode.Hidden
    /**
     * The plan offered on the confirm screen, kept through the permission screen so the download
     * can start once permission is granted.
     */
    private var pendingPlan: AppUpdateDownloadPlan? = null

    init {
        secondary.setOnClickListener { cancelOrClose() }
        primary.setOnClickListener { onPrimary() }
        // Back is bound on the overlay and on every focusable child, so the key is caught wherever
        // focus sits inside the dialog.
        listOf(overlay, modal, secondary, primary).forEach { it.bindBackKey() }
    }

    val isVisible: Boolean
        get() = overlay.visibility == View.VISIBLE

    fun startCheck() {
        // Ignores calls while the dialog is already open, so two check coroutines never compete
        // for the same views.
        if (isVisible) return
        pendingPlan = null
        show(
            mode = Mode.Checking,
            titleRes = R.string.settings_about_update_checking_title,
            messageText = checkingMessageBase(),
            progressVisible = false,
            secondaryVisible = true,
            primaryVisible = false,
            focus = secondary,
        )
        startCheckingEllipsis()
        // lifecycleScope resumes on the main thread, so the when block below may touch views
        // directly.
        job = activity.lifecycleScope.launch {
            val result = try {
                gateway.check(currentPackage())
            } catch (e: CancellationException) {
                // Cancellation is rethrown so a dismissed dialog ends quietly instead of being
                // shown as a network failure.
                throw e
            } catch (e: Exception) {
                AppUpdateCheckResult.Failed(AppUpdateFailure.Network)
            }
            when (result) {
                is AppUpdateCheckResult.Failed -> {
                    // NoProductionRelease 按「已经是最新」语义处理，不作为检查失败。
                    when (result.reason) {
                        // The label comes from the local version here, because a failed result
                        // carries no version name.
                        AppUpdateFailure.NoProductionRelease -> showUpToDate(currentVersionLabel())
                        else -> showFailure(result.reason)
                    }
                }
                is AppUpdateCheckResult.UpToDate -> showUpToDate(result.currentVersionName)
                is AppUpdateCheckResult.UpdateAvailable -> showConfirm(result.plan)
            }
        }
    }

    fun handleBack(): Boolean {
        if (!isVisible) return false
        // 安装器出现后交由系统安装器处理后续。
        if (mode == Mode.Installing) return true
        cancelOrClose()
        return true
    }

    private fun View.bindBackKey() {
        setOnKeyListener { _, keyCode, event ->
            if (keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_ESCAPE) {
                return@setOnKeyListener false
            }
            // Both key-down and key-up are consumed so the host page never sees the key, but the
            // action runs only on down so one press closes the dialog once.
            if (event.action == KeyEvent.ACTION_DOWN) {
                handleBack()
            }
            true
        }
    }

    private fun onPrimary() {
        when (mode) {
            Mode.Confirm -> pendingPlan?.let(::onConfirm)
            // After returning from the system settings page, the same button checks again; if
            // permission is now granted it downloads the kept plan, otherwise it reopens settings.
            Mode.Permission -> if (canInstallPackages()) pendingPlan?.let(::startDownload) else openInstallPermissionSettings()
            Mode.UpToDate, Mode.Error -> close()
            Mode.Checking, Mode.Downloading, Mode.Installing, Mode.Hidden -> Unit
        }
    }

    private fun onConfirm(plan: AppUpdateDownloadPlan) {
        // Asks for permission before downloading, so no file is fetched that could not then be
        // installed.
        if (!canInstallPackages()) {
            pendingPlan = plan
            show(
                mode = Mode.Permission,
                titleRes = R.string.settings_about_update_permission_title,
                messageText = activity.getString(R.string.settings_about_update_permission_message),
                progressVisible = false,
                secondaryVisible = true,
                primaryVisible = true,
                primaryText = R.string.settings_about_update_permission_action,
                focus = primary,
            )
            return
        }
        startDownload(plan)
    }

    private fun startDownload(plan: AppUpdateDownloadPlan) {
        pendingPlan = plan
        show(
            mode = Mode.Downloading,
            titleRes = R.string.settings_about_update_downloading_title,
            messageText = activity.getString(
                R.string.settings_about_update_available_message,
                currentVersionLabel(),
                plan.versionName,
                plan.abi,
            ),
            progressVisible = true,
            secondaryVisible = true,
            primaryVisible = false,
            focus = secondary,
        )
        progress.progress = 0
        percent.text = activity.getString(R.string.settings_about_update_downloading_percent, 0)
        // Cancels any earlier coroutine so only one gateway call can move the dialog forward.
        job?.cancel()
        job = activity.lifecycleScope.launch {
            val result = try {
                gateway.download(currentPackage(), plan) { downloaded, total ->
                    val value = if (total > 0L) ((downloaded * 100L) / total).toInt().coerceIn(0, 100) else 0
                    // The callback may run off the main thread, so view updates are posted; the
                    // mode check drops progress that arrives after the dialog has failed, closed
                    // or moved on.
                    activity.runOnUiThread {
                        if (mode == Mode.Downloading) {
                            progress.progress = value
                            percent.text = activity.getString(
                                R.string.settings_about_update_downloading_percent,
                                value,
                            )
                        }
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                AppUpdateDownloadResult.Failed(AppUpdateFailure.Network)
            }
            when (result) {
                is AppUpdateDownloadResult.Failed -> showFailure(result.reason)
                is AppUpdateDownloadResult.Ready -> startInstall(result.apkPath)
            }
        }
    }

    /**
     * Runs from the download coroutine on the main thread; it fills the bar to 100 and hides both
     * buttons while the gateway launches the installer.
     */
    private fun startInstall(apkPath: String) {
        show(
            mode = Mode.Installing,
            titleRes = R.string.settings_about_update_installing_title,
            messageText = activity.getString(R.string.settings_about_update_installing_message),
            progressVisible = true,
            secondaryVisible = false,
            primaryVisible = false,
            focus = overlay,
        )
        progress.progress = 100
        percent.text = activity.getString(R.string.settings_about_update_downloading_percent, 100)
        // On Started the dialog closes and the system installer takes over, so backing out of the
        // installer returns to the settings page.
        when (val result = gateway.startInstall(apkPath)) {
            AppUpdateInstallStart.Started -> close()
            is AppUpdateInstallStart.Failed -> showFailure(result.reason)
        }
    }

    private fun showConfirm(plan: AppUpdateDownloadPlan) {
        pendingPlan = plan
        val messageText = activity.getString(
            R.string.settings_about_update_available_message,
            currentVersionLabel(),
            plan.versionName,
            plan.abi,
        )
        show(
            mode = Mode.Confirm,
            titleRes = R.string.settings_about_update_available_title,
            messageText = messageText,
            progressVisible = false,
            secondaryVisible = true,
            primaryVisible = true,
            primaryText = R.string.settings_about_update_confirm,
            focus = primary,
        )
    }

    private fun showFailure(reason: AppUpdateFailure) {
        val messageRes = when (reason) {
            // A missing install permission is shown as the permission screen, not as an error, so
            // the user can grant it and retry with the kept plan.
            AppUpdateFailure.InstallPermission -> {
                show(
                    mode = Mode.Permission,
                    titleRes = R.string.settings_about_update_permission_title,
                    messageText = activity.getString(R.string.settings_about_update_permission_message),
                    progressVisible = false,
                    secondaryVisible = true,
                    primaryVisible = true,
                    primaryText = R.string.settings_about_update_permission_action,
                    focus = primary,
                )
                return
            }
            // Failures are grouped into message kinds: problems with the downloaded file, problems
            // with the package, and install or check failures.
            AppUpdateFailure.ChecksumMismatch,
            AppUpdateFailure.Network,
            AppUpdateFailure.MissingChecksum -> R.string.settings_about_update_failed_download
            AppUpdateFailure.MissingAsset,
            AppUpdateFailure.UnsupportedPackage -> R.string.settings_about_update_failed_package
            AppUpdateFailure.NoProductionRelease -> {
                showUpToDate(currentVersionLabel())
                return
            }
            AppUpdateFailure.InstallFailed -> R.string.settings_about_update_failed_install
            AppUpdateFailure.Unavailable -> R.string.settings_about_update_failed_check
        }

        val titleRes = if (mode == Mode.Checking || mode == Mode.Hidden) {
            R.string.settings_about_update_failed_title
        } else {
            R.string.settings_about_update_failed_title
        }
        // 检查阶段的网络失败提示为检查失败，而不是下载失败。
        val checkNetworkFailure = reason == AppUpdateFailure.Network && mode == Mode.Checking
        showMessage(
            Mode.Error,
            titleRes,
            activity.getString(if (checkNetworkFailure) R.string.settings_about_update_failed_check else messageRes),
        )
    }

    private fun showUpToDate(versionName: String) {
        showMessage(
            target = Mode.UpToDate,
            titleRes = R.string.settings_about_update_latest_title,
            messageText = activity.getString(R.string.settings_about_update_latest_message, versionName),
        )
    }

    /**
     * Result screens have a single Close button, which onPrimary maps to close for the UpToDate
     * and Error modes.
     */
    private fun showMessage(target: Mode, titleRes: Int, messageText: String) {
        show(
            mode = target,
            titleRes = titleRes,
            messageText = messageText,
            progressVisible = false,
            secondaryVisible = false,
            primaryVisible = true,
            primaryText = R.string.action_close,
            focus = primary,
        )
    }

    private fun show(
        mode: Mode,
        titleRes: Int,
        messageText: String,
        progressVisible: Boolean,
        secondaryVisible: Boolean,
        primaryVisible: Boolean,
        primaryText: Int = R.string.settings_about_update_confirm,
        focus: View,
    ) {
        this.mode = mode
        // Any screen other than Checking stops the dots, so they cannot overwrite the new message.
        if (mode != Mode.Checking) stopCheckingEllipsis()
        title.setText(titleRes)
        message.text = messageText
        progressBlock.isVisible = progressVisible
        secondary.apply {
            isVisible = secondaryVisible
            // Focusability follows visibility, so D-pad navigation cannot land on a hidden button.
            isFocusable = secondaryVisible
        }
        primary.apply {
            isVisible = primaryVisible
            isFocusable = primaryVisible
            if (primaryVisible) setText(primaryText)
        }
        overlay.visibility = View.VISIBLE
        overlay.bringToFront()
        // The host page is made unfocusable while the dialog is shown, keeping key navigation
        // inside the dialog.
        setHostFocusable(false)
        // Posted so focus is requested after the new visibility settings have been applied.
        focus.post { focus.requestFocus() }
    }

    /**
     * Used for Cancel and Back: it drops the running coroutine and the kept plan, so reopening the
     * dialog starts over with a new check.
     */
    private fun cancelOrClose() {
        job?.cancel()
        job = null
        stopCheckingEllipsis()
        pendingPlan = null
        close()
    }

    /**
     * Unlike cancelOrClose it leaves job and pendingPlan untouched; it is used after install
     * starts and from result screens, where no coroutine is still needed.
     */
    private fun close() {
        stopCheckingEllipsis()
        mode = Mode.Hidden
        // Focus is restored to the host while the overlay is still visible, and the overlay is
        // hidden only after that.
        restoreFocus()
        overlay.visibility = View.GONE
    }

    private fun openInstallPermissionSettings() {
        // The unknown-sources settings screen exists only from API 26; below it canInstallPackages
        // already returns true, so this path does nothing there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
            data = Uri.parse("package:${activity.packageName}")
        }
        activity.startActivity(intent)
    }

    private fun canInstallPackages(): Boolean {
        // Before API 26 installing from this app needs no per-app grant, so the check is always
        // true there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
            activity.packageManager.canRequestPackageInstalls()
    }

    private fun currentPackage(): AppUpdateCurrentPackage {
        return AppUpdateCurrentPackage(
            "1.0.3",
            6,
            gateway.installedNativeLibraryAbis(),
        )
    }

    private fun currentVersionLabel(): String = "1.0.3"

    private companion object {
        /** 检查更新加载态省略号步进间隔（毫秒）。 */
        const val ELLIPSIS_INTERVAL_MS = 400L
    }

    /** 检查加载态的基础文案，去掉原文末尾的句点和空格，省略号由动画自己补。 */
    private fun checkingMessageBase(): String =
        activity.getString(R.string.settings_about_update_checking_message)
            .trimEnd('.', '\u3002', ' ')

    /** 启动「正在检查更新」省略号动画：. .. ... 循环，仅在 Checking 状态下持续。 */
    private fun startCheckingEllipsis() {
        // The base text is read once, before the loop, so each tick only appends dots.
        val base = checkingMessageBase()
        stopCheckingEllipsis()
        ellipsisJob = activity.lifecycleScope.launch {
            var dots = 0
            // The loop also ends on its own when the mode leaves Checking, in addition to being
            // cancelled.
            while (isActive && mode == Mode.Checking) {
                // dots cycles 1, 2, 3, 1, and so on; for a base of "Checking", the text reads
                // "Checking.", "Checking..", "Checking..." and then starts again.
                dots = (dots % 3) + 1
                message.text = base + ".".repeat(dots)
                delay(ELLIPSIS_INTERVAL_MS)
            }
        }
    }

    private fun stopCheckingEllipsis() {
        ellipsisJob?.cancel()
        ellipsisJob = null
    }
}
