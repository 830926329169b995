package com.quanebex.visink.ui.login

import android.net.Uri
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.quanebex.visink.R
import com.quanebex.visink.core.provider.RecentServer
import com.quanebex.visink.ui.common.ConfirmActionOverlay

class LoginActivity : AppCompatActivity() {

    // ── Login surface state ────────────────────────────────────
    // 最近卡片上次获得焦点的 view id。
    private var lastRecentFocusViewId: Int = View.NO_ID

    private lateinit var recentRow: LinearLayout
    private lateinit var serverNameField: LoginImeField
    private lateinit var backupSwitchChip: TextView
    private lateinit var errorRecoveryPanel: View
    private lateinit var errorDetail: TextView
    private lateinit var btnErrorDiagnostics: TextView
    private lateinit var btnConnect: TextView
    private lateinit var btnDiagnostics: TextView
    private lateinit var addressField: LoginImeField
    private lateinit var connectingOverlay: View
    private lateinit var connectingServerName: TextView
    private lateinit var recentActionOverlay: ConfirmActionOverlay

    private var recentActionServer: com.quanebex.visink.core.provider.RecentServer? = null
    private var recentActionSourceId: Int = View.NO_ID

    /**
     * Inline edit field swapped into a backup row. The returned TextView mirrors the typed URL;
     * [onChanged] receives every edit and [onDone] fires on the IME done action.
     */
    private fun createBackupInlineEditor(
        rowId: Int,
        initialUrl: String,
        onChanged: (String) -> Unit,
        onDone: () -> Unit
    ): Pair<LoginImeField, TextView> {
        val measure = TextView(this).apply {
            text = initialUrl
            setTextColor(getColor(R.color.fg_1))
            typeface = resources.getFont(R.font.app_mono)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.login_backup_url_text_size))
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            gravity = Gravity.CENTER_VERTICAL
        }
        val row = LoginImeField(this).apply {
            id = rowId
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            // End padding keeps the URL text out from under the add button.
            setPadding(
                resources.getDimensionPixelSize(R.dimen.login_backup_url_padding_start), 0,
                resources.getDimensionPixelSize(R.dimen.login_backup_add_button_reserve), 0
            )
            setBackgroundResource(R.drawable.backup_option_background)
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_URI
        }
        // Zero width with weight 1 makes the text fill the remaining space, ending with an
        // ellipsis when too long.
        row.addView(measure, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        row.setTextDirectly(initialUrl)
        // The mirror text is updated before onChanged is called.
        row.setOnTextChanged { value -> measure.text = value; onChanged(value) }
        row.setOnImeDone(onDone)
        return row to measure
    }

    // ── Render: recent cards ──────────────────────────────────
    private fun renderRecent(state: LoginUiState) {
        // All cards are rebuilt on each render, and their listeners are bound again.
        recentRow.removeAllViews()
        val inflater = LayoutInflater.from(this)
        var cardIdx = 0
        for (server in state.recentServers) {
            val card = inflater.inflate(R.layout.view_login_recent_card, recentRow, false)
            // The first two cards keep fixed resource ids that stay the same across re-renders.
            // Later cards get a new generated id on every render.
            card.id = when (cardIdx++) {
                0 -> R.id.recent_card_primary
                1 -> R.id.recent_card_secondary
                else -> View.generateViewId()
            }
            // The tag holds the server id.
            card.tag = server.id
            card.nextFocusDownId = R.id.server_name_field
            card.nextFocusUpId = R.id.login_settings
            // Remembers which card or add tile last held focus.
            card.setOnFocusChangeListener { v, hasFocus -> if (hasFocus) lastRecentFocusViewId = v.id }
            card.findViewById<TextView>(R.id.recent_host).apply {
                text = server.name.ifBlank { getString(R.string.login_server_unnamed) }
            }
            card.findViewById<TextView>(R.id.recent_url).text = server.url
            card.findViewById<TextView>(R.id.recent_last_user).apply {
                text = server.lastUser
                visibility = if (server.lastUser.isNotBlank()) View.VISIBLE else View.GONE
            }
            val backupCount = backupCountFor(server)
            // The count badge and dot appear only when the count exceeds 1.
            val hasBackups = backupCount > 1
            card.findViewById<TextView>(R.id.recent_backup_count).apply {
                text = getString(R.string.login_recent_backup_count, backupCount)
                visibility = if (hasBackups) View.VISIBLE else View.GONE
            }
            card.findViewById<View>(R.id.recent_backup_dot).visibility = if (hasBackups) View.VISIBLE else View.GONE
            card.findViewById<TextView>(R.id.recent_time).text = formatRelativeTime(server.lastConnectedAt)
            card.setOnClickListener {
                viewModel.selectRecentServer(server)
                // Posting defers focus until after the current click handling returns.
                addressField.post { requestLoginFocus(addressField) }
            }
            // Returning true consumes the long press, so the click listener does not also fire.
            card.setOnLongClickListener { showRecentActionSheet(server, card); true }
            recentRow.addView(card)
        }
        val add = inflater.inflate(R.layout.view_login_recent_add, recentRow, false)
        add.nextFocusDownId = R.id.server_name_field
        add.nextFocusUpId = R.id.login_settings
        add.setOnFocusChangeListener { v, hasFocus -> if (hasFocus) lastRecentFocusViewId = v.id }
        add.setOnClickListener {
            viewModel.startAddingRecent()
            serverNameField.post { requestLoginFocus(serverNameField) }
        }
        recentRow.addView(add)
        // After the rebuild, the server name field's up-focus target is resynced.
        syncServerNameUpFocus(state)
    }

    // 长按最近卡片弹出动作浮层：显示名称与当前地址，主按钮抓焦。
    private fun showRecentActionSheet(server: com.quanebex.visink.core.provider.RecentServer, source: View) {
        // Kept so hideRecentActionSheet can clear the server and return focus to the source card.
        recentActionServer = server
        recentActionSourceId = source.id
        // If activeAddressId matches no entry in addresses, the server's own url is shown.
        val activeAddress = server.addresses.firstOrNull { it.id == server.activeAddressId }
        val displayUrl = (activeAddress?.url ?: server.url)
        val displayName = server.name.ifBlank { getString(R.string.login_server_unnamed) }
        // A blank address shows the no-address text.
        val detailText = displayUrl.trim().ifBlank { getString(R.string.login_no_address) }
        recentActionOverlay.show(
            name = displayName,
            detail = detailText,
            primaryLabel = getString(R.string.login_connect),
            destructiveLabel = getString(R.string.login_backup_delete),
            favoriteVisible = true
        )
        recentActionOverlay.primary.post { requestLoginFocus(recentActionOverlay.primary) }
    }

    /** 关闭动作浮层；restoreFocus=false 时不在这里恢复焦点 */
    private fun hideRecentActionSheet(restoreFocus: Boolean = true) {
        // Capture the id before it is reset to NO_ID below, because focus restoration still needs
        // it.
        val sourceId = recentActionSourceId
        recentActionOverlay.hide()
        recentActionServer = null
        recentActionSourceId = View.NO_ID
        if (!restoreFocus) return
        // 焦点回到发起长按的卡片；该卡已不在 recentRow 或不可见时，回退到 backupSwitchChip
        val restoreTarget = recentRow.findViewById<View>(sourceId)?.takeIf { it.isShown }
        if (restoreTarget != null) restoreTarget.post { requestLoginFocus(restoreTarget) }
        else backupSwitchChip.post { requestLoginFocus(backupSwitchChip) }
    }

    // 连接失败时显示恢复面板；有两个以上地址时提供切换到下一个备用地址的按钮
    private fun renderError(state: LoginUiState) {
        val error = state.connectError
        errorRecoveryPanel.visibility = if (error == null) View.GONE else View.VISIBLE
        btnDiagnostics.visibility = View.GONE
        if (error != null) {
            btnErrorDiagnostics.elevation = 0f
            btnErrorDiagnostics.translationZ = 0f
            errorDetail.text = error.message
            // With no active address, indexOfFirst gives -1, which is clamped to 0. The next
            // backup is then index 1. With 3 addresses and the active one at index 2, the next
            // wraps to (2 + 1) % 3 = 0.
            val activeIndex = state.backupAddresses.indexOfFirst { it.isActive }.coerceAtLeast(0)
            // Fewer than two addresses gives null, which hides the try-backup button.
            val nextBackup = state.backupAddresses
                .takeIf { it.size >= 2 }
                ?.let { it[(activeIndex + 1) % it.size] }
            btnErrorDiagnostics.visibility = if (nextBackup != null) View.VISIBLE else View.GONE
            btnErrorDiagnostics.text = nextBackup
                ?.let { backup -> getString(R.string.login_try_backup, Uri.parse(backup.url).host ?: backup.url) }
            // Height is reserved only while the backup button is shown. A value of 0 lets the
            // panel shrink to its content.
            errorRecoveryPanel.minimumHeight = if (nextBackup != null) {
                resources.getDimensionPixelSize(R.dimen.login_error_panel_height)
            } else {
                0
            }
        }
    }

    // ── Render: CTAs ──────────────────────────────────────────
    private fun renderCtas(state: LoginUiState) {
        val connecting = state.connectStatus == LoginUiState.ConnectStatus.Connecting
        btnConnect.isEnabled = !connecting
        btnConnect.alpha = if (connecting) 0.6f else 1f
        btnConnect.text = getString(
            if (state.connectStatus == LoginUiState.ConnectStatus.Error) R.string.login_retry_connect else R.string.login_connect
        )
        // 需要聚焦连接按钮且不在连接中时，布局后抢焦并消费该标记。
        if (state.shouldFocusConnect && !connecting) {
            btnConnect.post {
                // Status can change before the posted runnable runs, so visibility and enabled
                // state are checked again.
                if (btnConnect.visibility == View.VISIBLE && btnConnect.isEnabled) {
                    requestLoginFocus(btnConnect)
                }
                viewModel.consumeFocusConnect()
            }
        }
    }

    // ── Render: connecting overlay ────────────────────────────

    /** Shows the connecting overlay with the entered server name while connecting. */
    private fun renderConnectingOverlay(state: LoginUiState) {
        val show = state.connectStatus == LoginUiState.ConnectStatus.Connecting
        connectingOverlay.visibility = if (show) View.VISIBLE else View.GONE
        if (!show) return
        // 连接中焦点移到浮层上。
        connectingServerName.text = state.serverNameInput.trim()
            .ifEmpty { getString(R.string.login_server_unnamed) }
        connectingOverlay.post {
            // The overlay may already be hidden by a later render when this runs.
            if (connectingOverlay.visibility == View.VISIBLE) {
                requestLoginFocus(connectingOverlay)
            }
        }
    }

}
