package com.sytato.app

import com.sytato.stubs.api.PillowApiStub
import com.sytato.stubs.keystore.AndroidKeyStoreProvider

/** What the app needs from stubs/ in every test: the keystore and one API stand-in, set before the client reads its origin. */
object TestHost {
    val api: PillowApiStub by lazy { PillowApiStub().start().also { System.setProperty("pillowpair.origin", it.origin) } }

    fun setUp() {
        AndroidKeyStoreProvider.install()
        api
    }
}
