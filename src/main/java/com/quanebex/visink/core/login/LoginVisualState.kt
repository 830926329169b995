/*
 * The three visual states of the login screen.
 */
package com.quanebex.visink.core.login

enum class LoginVisualState { Idle, BackupOpen, Error }
