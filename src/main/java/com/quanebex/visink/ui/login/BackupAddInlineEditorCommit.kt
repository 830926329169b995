/*
 * Exposes commitBackupAddInlineEditor as a no-argument callback bound to this activity.
 */
package com.quanebex.visink.ui.login

private fun LoginActivity.backupAddInlineEditorCommit(): () -> Unit = ::commitBackupAddInlineEditor
