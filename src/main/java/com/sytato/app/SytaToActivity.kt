/*
 * Drives the app's home, account, cloud-results, follow-up and help screens from one activity, and
 * rebuilds the whole view tree in code each time a screen is shown. Every screen goes through
 * showScreen, which sets homeVisible and hands a vertical LinearLayout to a builder lambda. That
 * lambda adds widgets with the field, primary, secondary, danger, section, body, caption, notice
 * and card helpers. Network work is passed to runApi, which runs it on one background thread, so
 * any UI change from that work must be posted back with runOnUiThread or the OnUi helpers. The
 * signed-in user is kept in account and mirrored to the SecureStore under "account", and the
 * language choice is kept under "language".
 */
package com.sytato.app

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class SytaToActivity : ComponentActivity() {
    private lateinit var store: SecureStore
    private lateinit var api: PillowApiClient
    /**
     * A single thread, so queued API tasks run one at a time in the order they were submitted;
     * onDestroy shuts it down.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Selects the Spanish text in t; it is loaded from the stored language in onCreate and flipped
     * by the home-screen toggle.
     */
    private var spanish = false
    /**
     * The user object returned by the server, or null in guest mode; each change is paired with a
     * put or remove of the stored "account" entry.
     */
    private var account: JSONObject? = null
    /**
     * True only while the home screen is shown, as set by showScreen; refreshSession checks it so
     * it can redraw home without pulling the user off another screen.
     */
    private var homeVisible = true
    /**
     * Holds the export JSON between the download on the worker thread and the file-save callback,
     * which writes it and then clears it.
     */
    private var pendingExport: String? = null
    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the activity reaches the started state. The callback receives a null uri when the
     * user cancels the save dialog, and in that case nothing is written.
     */
    private val exportDocument: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        val content = pendingExport
        if (uri != null && content != null) {
            // openOutputStream can itself throw for an unusable uri; runCatching sends that, and
            // any write error, to the failure toast with the exception message.
            runCatching { contentResolver.openOutputStream(uri)?.use { it.write(content.toByteArray()) } }
                .onSuccess { toast(t("Account export saved.", "Exportación guardada.")) }
                .onFailure { toast(it.message ?: t("Export failed.", "Falló la exportación.")) }
        }
        // Cleared whether the save succeeded, failed or was cancelled, so a later callback cannot
        // write stale data.
        pendingExport = null
    }

    /**
     * Order matters here. The store must exist before the API client that takes it, and the
     * language and cached account must be loaded before showHome draws its text and sign-in
     * caption. A stored account that is not valid JSON is ignored by runCatching, which leaves
     * guest mode until refreshSession answers.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = AslTheme.BACKGROUND
        window.navigationBarColor = AslTheme.BACKGROUND
        window.decorView.systemUiVisibility = 0
        store = SecureStore(this)
        api = PillowApiClient(store)
        spanish = store.get("language") == "es"
        Lang.spanish = spanish
        store.get("account")?.let { existing -> runCatching { account = JSONObject(existing) } }
        showHome()
        // Runs after the first draw, so home appears at once from the cached account and is
        // redrawn when the server session check returns.
        refreshSession()
        // A launch intent carrying this extra opens straight into the follow-up form, which
        // replaces the home screen just drawn.
        if (intent.getBooleanExtra("open_follow_up", false)) showFollowUp()
    }

    override fun onDestroy() {
        // shutdownNow interrupts the running task and discards queued ones, so no new request
        // starts after the activity is gone.
        worker.shutdownNow()
        super.onDestroy()
    }

    /**
     * Strings are chosen when a screen is built, so changing the language means rebuilding the
     * screen, as the toggle does.
     */
    private fun t(en: String, es: String) = if (spanish) es else en

    /**
     * Passes home = true so showScreen marks it visible for refreshSession. The account button
     * label and the bottom caption switch between guest and signed-in wording based on account.
     */
    private fun showHome(): Unit = showScreen(
        "Pillow Pair",
        t(
            "Find the height and support that fit the way you sleep.",
            "Encuentra la altura y el soporte que se adaptan a tu descanso."
        ),
        true
    ) {
        notice(
            t(
                "Pillow Pair is educational wellness guidance, not medical advice. Stop and seek urgent care for new weakness, numbness, walking difficulty, bowel or bladder changes, serious trauma, fever with spine pain, or trouble breathing or swallowing.",
                "Pillow Pair ofrece orientación educativa, no consejo médico. Busca atención urgente ante debilidad, entumecimiento, dificultad al caminar, cambios intestinales o urinarios, trauma grave, fiebre con dolor de columna o dificultad para respirar o tragar."
            )
        )
        primary(t("Start fit assessment", "Comenzar evaluación")) {
            startActivity(Intent(this@SytaToActivity, MainActivity::class.java))
        }
        secondary(if (account == null) t("Optional account", "Cuenta opcional") else t("Account and cloud", "Cuenta y nube")) { showAccount() }
        secondary(t("Saved cloud results", "Resultados guardados")) { showSavedResults() }
        secondary(t("Record a follow-up", "Registrar seguimiento")) { showFollowUp() }
        secondary(t("Help, privacy and safety", "Ayuda, privacidad y seguridad")) { showHelp() }
        // Goes through openTrusted, so the link opens only if its host is on that method's allow
        // list.
        secondary(t("Support development", "Apoyar el desarrollo")) {
            openTrusted("https://donate.stripe.com/PAYMENT_LINK_ID")
        }
        // The button shows the language it switches to. Lang.spanish carries the choice to other
        // screens, the store keeps it across launches, and showHome redraws in the new language.
        secondary(if (spanish) "English" else "Español") {
            spanish = !spanish
            Lang.spanish = spanish
            store.put("language", if (spanish) "es" else "en")
            showHome()
        }
        caption(
            account?.let { t("Signed in as ${it.optString("email")}", "Sesión: ${it.optString("email")}") }
                ?: t("Guest mode: no sign-in required.", "Modo invitado: no requiere inicio de sesión.")
        )
    }

    /**
     * Draws one of two forms. The signed-in panel returns early; otherwise the guest form is
     * built, and its three fields feed the sign-in, create-account and reset buttons.
     */
    private fun showAccount(): Unit = showScreen(
        t("Account and cloud", "Cuenta y nube"),
        t(
            "Accounts are optional. Guest assessments remain available without signing in.",
            "Las cuentas son opcionales. Las evaluaciones de invitado siguen disponibles sin iniciar sesión."
        ),
        false
    ) {
        val current = account
        if (current != null) {
            section(t("Signed in", "Sesión iniciada"))
            body(current.optString("name") + "\n" + current.optString("email"))
            primary(t("View cloud results", "Ver resultados en nube")) { showSavedResults() }
            secondary(t("Export my account data", "Exportar mis datos")) { exportAccount() }
            secondary(t("Sign out", "Cerrar sesión")) {
                // The local sign-out steps follow the server call in the same block, so if the
                // request throws they are skipped and the user stays signed in locally.
                runApi {
                    api.post("/api/auth/sign-out")
                    api.clearSession()
                    account = null
                    store.remove("account")
                    showHomeOnUi()
                }
            }
            danger(t("Delete account and cloud data", "Eliminar cuenta y datos")) { confirmDeleteAccount() }
            secondary(t("Back", "Volver")) { showHome() }
            // Ends the builder so the guest form below is not also added.
            return@showScreen
        }

        val name = field(t("Name (for a new account)", "Nombre (cuenta nueva)"))
        val email = field(t("Email", "Correo"), InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        val password = field(
            t("Password (8+ characters)", "Contraseña (8+ caracteres)"),
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        )
        // The email is trimmed and lower-cased here, as in the create-account and reset buttons,
        // so all three send the same normalized form.
        primary(t("Sign in", "Iniciar sesión")) {
            authenticate(
                "/api/auth/sign-in/email",
                JSONObject()
                    .put("email", email.text.toString().trim().lowercase())
                    .put("password", password.text.toString())
                    .put("rememberMe", true)
            )
        }
        secondary(t("Create account", "Crear cuenta")) {
            authenticate(
                "/api/auth/sign-up/email",
                JSONObject()
                    .put("name", name.text.toString().trim())
                    .put("email", email.text.toString().trim().lowercase())
                    .put("password", password.text.toString())
            )
        }
        // Checked here rather than in authenticate because only the email is needed. The
        // confirmation toast has the same wording whether or not the account exists, and it
        // appears only after the request returns without throwing.
        secondary(t("Email password-reset link", "Enviar enlace para restablecer")) {
            val destination = email.text.toString().trim().lowercase()
            if (destination.isBlank()) {
                toast(t("Enter your email first.", "Primero ingresa tu correo."))
                return@secondary
            }
            runApi {
                api.post(
                    "/api/auth/request-password-reset",
                    JSONObject().put("email", destination).put(
                        "redirectTo",
                        "https://fitguide.example/?lang=${if (spanish) "es" else "en"}"
                    )
                )
                toastOnUi(t("If that account exists, a reset message was sent.", "Si la cuenta existe, se envió un mensaje."))
            }
        }
        caption(
            t(
                "Credentials go directly to Pillow Pair over HTTPS. They are not sent to another Acme service.",
                "Las credenciales van directamente a Pillow Pair por HTTPS. No se envían a otro servicio de Acme."
            )
        )
        secondary(t("Back", "Volver")) { showHome() }
    }

    /**
     * Validates locally, then runs the request on the worker thread. Sign-up is recognised by the
     * path containing "sign-up", which adds the name check. The user comes from the first place it
     * is found: the response's user, its data.user, or a separate session request. If none has it,
     * the thrown message is shown as a toast by runApi. For example, a response of data.user skips
     * the extra session request.
     */
    private fun authenticate(path: String, body: JSONObject) {
        // Example: a 7-character password is rejected here before any network call.
        if (body.optString("email").isBlank() || body.optString("password").length < 8) {
            toast(t("Enter a valid email and password.", "Ingresa un correo y una contraseña válidos."))
            return
        }
        if (path.contains("sign-up") && body.optString("name").isBlank()) {
            toast(t("Enter your name.", "Ingresa tu nombre."))
            return
        }
        runApi {
            val response = api.post(path, body)
            val user = response.optJSONObject("user")
                ?: response.optJSONObject("data")?.optJSONObject("user")
                ?: api.get("/api/auth/get-session").optJSONObject("user")
                ?: throw IllegalStateException(t("The account session was not returned.", "No se recibió la sesión."))
            account = user
            store.put("account", user.toString())
            showHomeOnUi()
        }
    }

    /**
     * Skips the call when the client holds no session. Runs silently, so a network failure leaves
     * the cached account as it is and shows nothing. A reply without a user clears both the field
     * and the stored copy, which drops the app back to guest mode.
     */
    private fun refreshSession() {
        if (!api.hasSession()) return
        runApi(silent = true) {
            val user = api.get("/api/auth/get-session").optJSONObject("user")
            runOnUiThread {
                // The activity may have been closed while the request ran; in that case the result
                // is dropped.
                if (!isFinishing && !isDestroyed) {
                    account = user
                    if (user == null) store.remove("account") else store.put("account", user.toString())
                    // Redraws only if home is still showing, so a user already on another screen
                    // is not moved.
                    if (homeVisible) showHome()
                }
            }
        }
    }

    /**
     * Guests get a prompt to sign in. Signed-in users see a progress bar while the list loads on
     * the worker thread, and both the success and failure paths remove it before adding their
     * content to the same root layout.
     */
    private fun showSavedResults(): Unit = showScreen(
        t("Saved cloud results", "Resultados en nube"),
        t(
            "Cloud results are available only after optional sign-in.",
            "Los resultados en nube requieren un inicio de sesión opcional."
        ),
        false
    ) {
        if (account == null) {
            notice(
                t(
                    "Sign in to view cloud results. Guest assessments stay on this device.",
                    "Inicia sesión para ver los resultados en nube. Las evaluaciones de invitado permanecen en este dispositivo."
                )
            )
            primary(t("Go to account", "Ir a cuenta")) { showAccount() }
        } else {
            val loading = ProgressBar(this@SytaToActivity)
            addView(loading)
            // The failure lambda uses the screen's root as its receiver, so its notice and retry
            // button land on this screen; runApi skips it if the activity has been destroyed but
            // still shows its error toast.
            runApi(onFailure = {
                removeView(loading)
                notice(
                    t(
                        "Cloud results could not be loaded. Check your connection and try again.",
                        "No se pudieron cargar los resultados. Revisa tu conexión y vuelve a intentar."
                    )
                )
                secondary(t("Try again", "Intentar de nuevo")) { showSavedResults() }
            }) {
                // A reply without an items array counts as empty.
                val items = api.get("/api/saved-results").optJSONArray("items") ?: JSONArray()
                runOnUiThread {
                    removeView(loading)
                    if (items.length() == 0) {
                        notice(
                            t(
                                "No cloud results yet. Cloud history contains results saved on the Pillow Pair website. Native fits stay on this phone.",
                                "Aún no hay resultados en nube. El historial contiene resultados guardados en el sitio web. Los ajustes nativos quedan en este teléfono."
                            )
                        )
                    }
                    for (index in 0 until items.length()) {
                        // Entries that are not JSON objects are skipped.
                        val item = items.optJSONObject(index) ?: continue
                        card {
                            section(item.optString("label", t("Saved result", "Resultado guardado")))
                            caption(item.optString("createdAt"))
                            secondary(t("Share summary", "Compartir resumen")) { shareResult(item) }
                            danger(t("Delete saved result", "Eliminar resultado")) {
                                runApi {
                                    // Uri.encode keeps an id with slashes or other reserved
                                    // characters inside one path segment. After deletion the whole
                                    // screen is rebuilt, which fetches the list again.
                                    api.delete("/api/saved-results/${Uri.encode(item.optString("id"))}")
                                    showSavedResultsOnUi()
                                }
                            }
                        }
                    }
                }
            }
        }
        secondary(t("Back", "Volver")) { showHome() }
    }

    /**
     * Builds a plain-text summary and hands it to the system share sheet. The top match is the
     * product of the first entry in result.recommendations; if any step of that path is missing,
     * the top-match line is left out.
     */
    private fun shareResult(item: JSONObject) {
        val result = item.optJSONObject("result")
        val top = result?.optJSONArray("recommendations")?.optJSONObject(0)?.optJSONObject("product")
        val text = buildString {
            appendLine("Pillow Pair - " + item.optString("label", t("Saved result", "Resultado guardado")))
            if (top != null) appendLine(t("Top match: ", "Mejor coincidencia: ") + top.optString("brand") + " " + top.optString("model"))
            appendLine(t("Saved: ", "Guardado: ") + item.optString("createdAt"))
            appendLine(
                t(
                    "Educational wellness guidance only; verify product specifications with the manufacturer.",
                    "Orientación educativa de bienestar solamente; verifica las especificaciones del producto con el fabricante."
                )
            )
        }
        startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
        }, t("Share result", "Compartir resultado")))
    }

    /**
     * Collects a follow-up, stores it in the SecureStore under "latest_follow_up" and then uploads
     * it. Signed-in users send the full record; guests send a reduced feedback record.
     */
    private fun showFollowUp(): Unit = showScreen(
        t("Pillow follow-up", "Seguimiento de almohada"),
        t(
            "Record fit after several nights. This does not diagnose or treat a condition.",
            "Registra el ajuste después de varias noches. Esto no diagnostica ni trata una condición."
        ),
        false
    ) {
        val resultId = field(t("Saved result ID", "ID del resultado"))
        val productId = field(t("Product ID", "ID del producto"))
        val productName = field(t("Pillow name", "Nombre de almohada"))
        val nights = field(t("Nights used (1-365)", "Noches de uso (1-365)"), InputType.TYPE_CLASS_NUMBER)
        val neck = field(t("Neck comfort 0-10", "Comodidad de cuello 0-10"), InputType.TYPE_CLASS_NUMBER)
        val headache = field(t("Headache frequency 0-10", "Frecuencia de dolor de cabeza 0-10"), InputType.TYPE_CLASS_NUMBER)
        val upperBack = field(t("Upper-back comfort 0-10", "Comodidad dorsal 0-10"), InputType.TYPE_CLASS_NUMBER)
        val sleep = field(t("Sleep quality 0-10", "Calidad de sueño 0-10"), InputType.TYPE_CLASS_NUMBER)
        // Spinner positions 0 to 3 map by index to the code list in the save handler, so the two
        // lists must keep the same order.
        val fit = Spinner(this@SytaToActivity).apply {
            adapter = ArrayAdapter(
                this@SytaToActivity,
                android.R.layout.simple_spinner_dropdown_item,
                listOf(
                    t("Just right", "En su punto"),
                    t("Too high", "Demasiado alta"),
                    t("Too low", "Demasiado baja"),
                    t("Unsure", "No estoy seguro")
                )
            )
        }
        addView(fit, match())
        val notes = field(t("Notes (optional)", "Notas (opcional)"), InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE)

        primary(t("Save follow-up", "Guardar seguimiento")) {
            // Blank or non-numeric score fields become null and fail the check below.
            val scores = listOf(neck, headache, upperBack, sleep).map { it.text.toString().toIntOrNull() }
            val nightValue = nights.text.toString().toIntOrNull()
            // Example: 0 or 400 nights, or a neck score of 11, fails; 14 nights with all scores in
            // 0..10 and the three text fields filled passes. After this check every score is
            // non-null.
            if (resultId.text.isBlank() || productId.text.isBlank() || productName.text.isBlank() ||
                nightValue == null || nightValue !in 1..365 || scores.any { it == null || it !in 0..10 }
            ) {
                toast(t("Complete every required field with valid values.", "Completa todos los campos con valores válidos."))
                return@primary
            }
            val fitValue = listOf("just-right", "too-high", "too-low", "unsure")[fit.selectedItemPosition]
            // Uses the account's id, or "guest" when signed out or when the account object has no
            // id.
            val ownerId = account?.optString("id", "guest") ?: "guest"
            // Notes are trimmed and cut to 1000 characters, and productAdjustable is always false
            // from this form. guidanceCode is computed here, so the stored record carries it even
            // if the upload fails.
            val localFollowUp = JSONObject()
                .put("id", UUID.randomUUID().toString())
                .put("ownerId", ownerId)
                .put("createdAt", nowIsoTimestamp())
                .put("savedResultId", resultId.text.toString().trim())
                .put("productId", productId.text.toString().trim())
                .put("productLabel", productName.text.toString().trim())
                .put("productAdjustable", false)
                .put("nightsUsed", nightValue)
                .put("neckComfort", scores[0])
                .put("headacheFrequency", scores[1])
                .put("upperBackComfort", scores[2])
                .put("sleepQuality", scores[3])
                .put("fitFeel", fitValue)
                .put("notes", notes.text.toString().trim().take(1000))
                .put("guidanceCode", guidance(fitValue, scores))
                .put("synced", false)
            // The draft is kept locally first and marked as synced once the upload succeeds.
            store.put("latest_follow_up", localFollowUp.toString())
            // Guest mode posts a different body: the fit choice becomes two booleans, and
            // savedResultId, product name, owner and guidance code are not sent.
            runApi {
                if (account != null) {
                    api.post("/api/followups", localFollowUp)
                } else {
                    api.post(
                        "/api/feedback",
                        JSONObject()
                            .put("productId", localFollowUp.getString("productId"))
                            .put("nightsUsed", nightValue)
                            .put("neckComfort", scores[0])
                            .put("headacheFrequency", scores[1])
                            .put("upperBackComfort", scores[2])
                            .put("sleepQuality", scores[3])
                            .put("feltTooHigh", fitValue == "too-high")
                            .put("feltTooLow", fitValue == "too-low")
                            .put("notes", localFollowUp.getString("notes"))
                    )
                }
                // Reached only if the post did not throw; on failure the stored copy keeps synced
                // false and runApi shows the error.
                localFollowUp.put("synced", true)
                store.put("latest_follow_up", localFollowUp.toString())
                toastOnUi(t("Follow-up saved.", "Seguimiento guardado."))
            }
        }
        // On Android 13 and later the notification permission is requested with request code 81,
        // but the reminder is scheduled right away without waiting for the answer.
        secondary(t("Remind me in 7 days", "Recordarme en 7 días")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 81)
            }
            FollowUpReminderReceiver.schedule(this@SytaToActivity, 7)
            toast(t("Reminder scheduled.", "Recordatorio programado."))
        }
        secondary(t("Back", "Volver")) { showHome() }
    }

    /**
     * A too-high or too-low fit returns lower or raise. Otherwise comfort is the mean of the neck,
     * upper-back and sleep scores. Continue needs a just-right fit, comfort of at least 7 and a
     * headache score of at most 3; anything else gives reassess. Example: just-right with scores
     * 8, 2, 7, 9 gives comfort 8.0 and headache 2, so continue; the same scores with unsure give
     * reassess.
     */
    private fun guidance(fit: String, scores: List<Int?>): String {
        if (fit == "too-high") return "lower"
        if (fit == "too-low") return "raise"
        // If all three are null the mean is NaN, which fails the comparison below and yields
        // reassess.
        val comfort = listOfNotNull(scores[0], scores[2], scores[3]).average()
        // A missing headache score counts as 10, the worst value, so it can never produce
        // continue.
        val headache = scores[1] ?: 10
        return if (fit == "just-right" && comfort >= 7 && headache <= 3) "continue" else "reassess"
    }

    /**
     * Static help screen; every outbound button goes through openTrusted.
     */
    private fun showHelp(): Unit = showScreen(
        t("Help, privacy and safety", "Ayuda, privacidad y seguridad"),
        t("Everything needed to understand and use this native app.", "Todo lo necesario para entender y usar esta aplicación nativa."),
        false
    ) {
        section(t("How it works", "Cómo funciona"))
        body(
            t(
                "1. Continue as a guest or use an optional account.\n2. Complete the native fit and safety questions.\n3. Optional photos are captured with Android camera controls.\n4. Review the support profile and product matches.\n5. Verify current dimensions, price, returns and materials with the manufacturer.\n6. Record a follow-up after several nights.",
                "1. Continúa como invitado o usa una cuenta opcional.\n2. Completa las preguntas de ajuste y seguridad.\n3. Las fotos opcionales usan la cámara de Android.\n4. Revisa el perfil de soporte y las coincidencias de productos.\n5. Verifica dimensiones, precio, devoluciones y materiales con el fabricante.\n6. Registra un seguimiento después de varias noches."
            )
        )
        section(t("Privacy", "Privacidad"))
        body(
            t(
                "Guest use does not require an account. Account credentials and cloud requests go directly to fitguide.example over HTTPS. Session cookies and native follow-up drafts are encrypted with Android Keystore. Photos are not uploaded by this native build. Account holders can export or delete their cloud data from Account and cloud.",
                "El modo invitado no requiere cuenta. Las credenciales y solicitudes van directamente a fitguide.example por HTTPS. Las cookies de sesión y los borradores de seguimiento se cifran con Android Keystore. Esta versión nativa no sube fotos. Los titulares de cuenta pueden exportar o eliminar sus datos en la nube desde Cuenta y nube."
            )
        )
        secondary(t("Open full privacy policy", "Abrir política de privacidad completa")) { openTrusted("https://fitguide.example/privacy") }
        secondary(t("Account deletion instructions", "Instrucciones para eliminar la cuenta")) { openTrusted("https://fitguide.example/delete-account/") }
        section(t("Safety and limitations", "Seguridad y limitaciones"))
        body(
            t(
                "Pillow Pair is not a medical device and does not provide diagnosis, treatment, emergency screening, or a guarantee of symptom improvement. Product specifications may change. Stop using a pillow that causes worsening symptoms and consult a qualified clinician when appropriate. Call local emergency services for an emergency.",
                "Pillow Pair no es un dispositivo médico y no ofrece diagnóstico, tratamiento ni una garantía de mejora de síntomas. Las especificaciones pueden cambiar. Deja de usar una almohada que empeore los síntomas y consulta a un profesional calificado. Llama a los servicios de emergencia locales ante una emergencia."
            )
        )
        section(t("Offline behavior", "Uso sin conexión"))
        body(
            t(
                "The native questionnaire and local recommendation engine work without an account. Sign-in, cloud history, export, deletion, support pages and manufacturer links require a network connection.",
                "El cuestionario nativo y el motor local de recomendaciones funcionan sin cuenta. El inicio de sesión, el historial en nube, la exportación, la eliminación, las páginas de soporte y los enlaces del fabricante requieren conexión."
            )
        )
        section(t("Support", "Soporte"))
        secondary("contact@fitguide.example") { openTrusted("mailto:contact@fitguide.example") }
        secondary(t("Pillow Pair website", "Sitio de Pillow Pair")) { openTrusted("https://fitguide.example") }
        caption(
            t(
                "Donations are optional and never change assessment access, results, account access, or support.",
                "Las donaciones son opcionales y nunca cambian el acceso a la evaluación, los resultados, la cuenta ni el soporte."
            )
        )
        secondary(t("Back", "Volver")) { showHome() }
    }

    /**
     * Downloads the export on the worker thread and pretty-prints it with a two-space indent into
     * pendingExport. It then launches the save dialog on the UI thread, and the launcher callback
     * writes the file. The suggested file name carries the current epoch milliseconds, so repeated
     * exports get distinct names.
     */
    private fun exportAccount() {
        runApi {
            pendingExport = api.get("/api/account/export").toString(2)
            runOnUiThread { exportDocument.launch("pillow-pair-account-${System.currentTimeMillis()}.json") }
        }
    }

    /**
     * The delete request runs only after the positive button is pressed. As with sign-out, the
     * local session and cached account are cleared only after the server call returns without
     * throwing.
     */
    private fun confirmDeleteAccount() {
        AlertDialog.Builder(this)
            .setTitle(t("Delete account?", "¿Eliminar la cuenta?"))
            .setMessage(
                t(
                    "This permanently deletes the Pillow Pair account and its cloud data. Local guest data is not affected.",
                    "Esto elimina permanentemente la cuenta de Pillow Pair y sus datos en la nube. Los datos locales de invitado no se ven afectados."
                )
            )
            .setNegativeButton(t("Cancel", "Cancelar"), null)
            .setPositiveButton(t("Delete permanently", "Eliminar permanentemente")) { _, _ ->
                runApi {
                    api.delete("/api/account", JSONObject().put("confirm", true))
                    api.clearSession()
                    account = null
                    store.remove("account")
                    showHomeOnUi()
                }
            }
            .show()
    }

    /**
     * Any mailto link passes whatever its recipient; https links pass only for the two listed
     * hosts, and every other scheme is refused. If startActivity fails, for example because no app
     * handles the intent, the failure becomes a toast.
     */
    private fun openTrusted(url: String) {
        val uri = Uri.parse(url)
        // Only mail links and HTTPS links to known hosts may leave the app.
        val allowed = uri.scheme == "mailto" ||
            uri.scheme == "https" && uri.host in setOf("fitguide.example", "donate.stripe.com")
        if (!allowed) {
            toast(t("That link is not allowed.", "Ese enlace no está permitido."))
            return
        }
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, uri)) }
            .onFailure { toast(t("No compatible app is available.", "No hay una aplicación compatible.")) }
    }

    // Runs the block on the worker thread; failures run onFailure on the UI thread and, unless silent, show a toast.
    private fun runApi(silent: Boolean = false, onFailure: (() -> Unit)? = null, block: () -> Unit) {
        // block must not touch views directly; it posts UI work with runOnUiThread or the OnUi
        // helpers.
        worker.execute {
            try {
                block()
            } catch (error: Exception) {
                // onFailure is skipped if the activity has been destroyed, but the toast below
                // still runs.
                onFailure?.let { runOnUiThread { if (!isDestroyed) it() } }
                // IOException covers connection problems and gets a fixed message. Other
                // exceptions show their own message, which is how authenticate's missing-session
                // error reaches the user.
                if (!silent) toastOnUi(
                    when (error) {
                        is IOException -> t("Could not connect. Check your connection and try again.", "No se pudo conectar. Revisa tu conexión e inténtalo de nuevo.")
                        else -> error.message ?: t("Network request failed.", "Falló la solicitud de red.")
                    }
                )
            }
        }
    }

    // UTC in ISO 8601 with milliseconds, e.g. 2026-12-17T19:50:00.123Z.
    private fun nowIsoTimestamp(): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())

    /**
     * These wrappers let worker-thread blocks redraw or toast; each posts its work to the UI
     * thread.
     */
    private fun showHomeOnUi() = runOnUiThread { showHome() }
    private fun showSavedResultsOnUi() = runOnUiThread { showSavedResults() }
    private fun toastOnUi(message: String) = runOnUiThread { toast(message) }
    private fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_LONG).show()

    /**
     * Builds a fresh screen and replaces the content view with it, so no views or listeners carry
     * over between screens. The title and subtitle go first, then content adds to the same root,
     * which is wrapped in a ScrollView that fills the viewport.
     */
    private fun showScreen(title: String, subtitle: String, home: Boolean, content: LinearLayout.() -> Unit) {
        homeVisible = home
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(22.dp(), 28.dp(), 22.dp(), 42.dp())
            setBackgroundColor(AslTheme.BACKGROUND)
        }
        root.addView(TextView(this).apply {
            text = title
            textSize = 31f
            setTextColor(AslTheme.TEXT)
            setTypeface(typeface, android.graphics.Typeface.BOLD)
        }, match())
        root.addView(TextView(this).apply {
            text = subtitle
            textSize = 17f
            setTextColor(AslTheme.TEXT)
            setPadding(0, 8.dp(), 0, 22.dp())
        }, match())
        content(root)
        val scroll = ScrollView(this).apply { isFillViewport = true; addView(root) }
        // Keep content clear of the system bars.
        ViewCompat.setOnApplyWindowInsetsListener(scroll) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Replaces the initial padding with the base margins plus the bar insets, using a 24
            // dp bottom base instead of the initial 42 dp. Example: a 24 dp status bar gives a top
            // padding of 52 dp.
            root.setPadding(
                22.dp() + bars.left,
                28.dp() + bars.top,
                22.dp() + bars.right,
                24.dp() + bars.bottom
            )
            insets
        }
        setContentView(scroll)
        // Asks for a fresh inset pass so the listener runs for the new view tree.
        ViewCompat.requestApplyInsets(scroll)
    }

    /**
     * Adds a styled text input with a 10 dp bottom margin and returns it so the caller can read
     * its text later; the type defaults to plain text.
     */
    private fun LinearLayout.field(hint: String, type: Int = InputType.TYPE_CLASS_TEXT): EditText {
        val edit = EditText(this@SytaToActivity).apply {
            this.hint = hint
            inputType = type
            setTextColor(AslTheme.TEXT)
            setHintTextColor(AslTheme.MUTED)
            background = AslTheme.rounded(this@SytaToActivity, AslTheme.PANEL)
            setPadding(14.dp(), 12.dp(), 14.dp(), 12.dp())
        }
        addView(edit, match(10.dp()))
        return edit
    }

    /**
     * The primary, secondary and danger helpers differ only in color; each adds a full-width
     * button with a 10 dp bottom margin.
     */
    private fun LinearLayout.primary(label: String, action: () -> Unit) = addView(
        button(label, AslTheme.ACCENT, action),
        match(10.dp())
    )

    private fun LinearLayout.secondary(label: String, action: () -> Unit) = addView(
        button(label, AslTheme.PANEL_ALT, action),
        match(10.dp())
    )

    private fun LinearLayout.danger(label: String, action: () -> Unit) = addView(
        button(label, AslTheme.RED, action),
        match(10.dp())
    )

    /**
     * Colors are compared as plain Int values. Only ACCENT gets the primary background drawable;
     * every other color gets a rounded fill.
     */
    private fun button(label: String, color: Int, action: () -> Unit) = Button(this).apply {
        text = label
        isAllCaps = false
        textSize = 16f
        // Accent and red buttons get background-colored text; every other color gets the text color.
        setTextColor(when (color) { AslTheme.ACCENT, AslTheme.RED -> AslTheme.BACKGROUND; else -> AslTheme.TEXT })
        background = if (color == AslTheme.ACCENT) AslTheme.primary(context) else AslTheme.rounded(context, color)
        minHeight = 52.dp()
        setPadding(12.dp(), 13.dp(), 12.dp(), 13.dp())
        setOnClickListener { action() }
    }

    private fun LinearLayout.section(value: String) = addView(TextView(this@SytaToActivity).apply {
        text = value
        textSize = 20f
        setTextColor(AslTheme.TEXT)
        setTypeface(typeface, android.graphics.Typeface.BOLD)
        setPadding(0, 18.dp(), 0, 6.dp())
    }, match())

    private fun LinearLayout.body(value: String) = addView(TextView(this@SytaToActivity).apply {
        text = value
        textSize = 16f
        setTextColor(AslTheme.TEXT)
        setLineSpacing(0f, 1.18f)
    }, match(10.dp()))

    private fun LinearLayout.caption(value: String) = addView(TextView(this@SytaToActivity).apply {
        text = value
        textSize = 13f
        setTextColor(AslTheme.MUTED)
        setPadding(0, 8.dp(), 0, 8.dp())
    }, match())

    private fun LinearLayout.notice(value: String) = addView(TextView(this@SytaToActivity).apply {
        text = value
        textSize = 15f
        setTextColor(AslTheme.TEXT)
        background = AslTheme.rounded(context, AslTheme.PANEL_ALT)
        setPadding(16.dp(), 14.dp(), 16.dp(), 14.dp())
    }, match(16.dp()))

    /**
     * Builds the nested layout first, lets content fill it, then adds it to this layout with a 12
     * dp gap below.
     */
    private fun LinearLayout.card(content: LinearLayout.() -> Unit) {
        val inner = LinearLayout(this@SytaToActivity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(14.dp(), 8.dp(), 14.dp(), 14.dp())
            background = AslTheme.rounded(this@SytaToActivity, AslTheme.PANEL)
        }
        content(inner)
        addView(inner, match(12.dp()))
    }

    /**
     * Full width, content height, and the given bottom margin in pixels; callers pass dp() values.
     */
    private fun match(bottom: Int = 0) = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
    ).apply { setMargins(0, 0, 0, bottom) }
    /**
     * Converts dp to pixels and truncates the result. Example: 22 at density 2.75 gives 60.5,
     * which is stored as 60.
     */
    private fun Int.dp() = (this * resources.displayMetrics.density).toInt()
}
