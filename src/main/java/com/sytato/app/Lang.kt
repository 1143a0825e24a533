package com.sytato.app

import android.content.Context

/** Global language switch (English default, Spanish optional). Persisted via
 *  SecureStore("language")="es". */
object Lang {
    @Volatile
    var spanish: Boolean = false

    fun load(context: Context) {
        // A read failure or missing value falls back to English.
        spanish = runCatching { SecureStore(context).get("language") }.getOrNull() == "es"
    }

    fun t(en: String, es: String): String = if (spanish) es else en
}
