/*
 * Supplies a random avatar asset name from the account catalog each time it is invoked.
 */
package com.quanebex.visink.ui.login

import com.quanebex.visink.core.account.AccountAvatarCatalog

internal class LoginViewModelFactoryAvatar(
    private val accountAvatarCatalog: AccountAvatarCatalog,
) : () -> String {
    override operator fun invoke() = accountAvatarCatalog.randomAssetName()
}
