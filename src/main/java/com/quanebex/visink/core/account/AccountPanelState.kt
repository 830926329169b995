/*
 * Lists the four states the account panel can be in.
 */
package com.quanebex.visink.core.account

enum class AccountPanelState { Idle, Servers, LineOnly, SignOut }
