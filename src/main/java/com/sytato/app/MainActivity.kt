package com.sytato.app

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker
import com.google.mediapipe.tasks.vision.poselandmarker.PoseLandmarker

/**
 * The native fit assessment: questions, optional front and side photos, and the results of
 * PillowEngine. Nothing here leaves the phone.
 */
class MainActivity : ComponentActivity() {
    private lateinit var questions: ScrollView
    private lateinit var heightInput: EditText
    private lateinit var weightInput: EditText
    private lateinit var headInput: EditText
    private lateinit var answers: (Double, ScanMetrics?) -> FitProfile
    private val photos = mutableMapOf<String, VisionSignals>()
    private val photoStatus = mutableMapOf<String, TextView>()
    private var pendingAngle = "front"
    private val poseLandmarker by lazy { PoseLandmarker.createFromFile(this, "pose_landmarker.task") }
    private val faceLandmarker by lazy { FaceLandmarker.createFromFile(this, "face_landmarker.task") }
    private val takePhoto = registerForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        if (bitmap != null) capture(pendingAngle, bitmap)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = AslTheme.BACKGROUND
        window.navigationBarColor = AslTheme.BACKGROUND
        Lang.load(this)
        questions = screen(t("Fit assessment", "Evaluación de ajuste"), t(
            "Answer the fit and safety questions. Photos are optional and are not uploaded.",
            "Responde las preguntas de ajuste y seguridad. Las fotos son opcionales y no se suben."
        )) {
            section(t("About you", "Sobre ti"))
            heightInput = input(t("Height in cm", "Estatura en cm"))
            weightInput = input(t("Weight in kg (optional)", "Peso en kg (opcional)"))
            headInput = input(t("Head circumference in cm (optional)", "Circunferencia de cabeza en cm (opcional)"))
            val ageBand = choice(t("Age", "Edad"), listOf("18-29", "30-44", "45-64", "65+").map { it to it }, 1)
            section(t("Sleep", "Sueño"))
            val positionNames = listOf("side" to t("Side", "De lado"), "back" to t("Back", "Boca arriba"), "stomach" to t("Stomach", "Boca abajo"))
            val primary = choice(t("Main sleeping position", "Posición principal"), positionNames)
            val positions = checks(t("Other positions", "Otras posiciones"), positionNames)
            val firmness = choice(t("Mattress firmness", "Firmeza del colchón"),
                listOf("soft" to t("Soft", "Suave"), "medium" to t("Medium", "Media"), "firm" to t("Firm", "Firme")), 1)
            val avoid = checks(t("Materials to avoid", "Materiales a evitar"),
                listOf("latex" to t("Latex", "Látex"), "hybrid" to t("Hybrid", "Híbrido"), "memory-foam" to t("Memory foam", "Espuma viscoelástica")))
            val adjustable = check(t("I prefer an adjustable pillow", "Prefiero una almohada ajustable"))
            val changes = check(t("I often change position", "Cambio de posición a menudo"))
            val hot = check(t("I sleep hot", "Duermo con calor"))
            section(t("Neck, shoulder and back", "Cuello, hombro y espalda"))
            val region = choice(t("Area of pain or injury", "Zona de dolor o lesión"), listOf("none" to t("None", "Ninguna"),
                "neck" to t("Neck", "Cuello"), "shoulder" to t("Shoulder", "Hombro"), "upper-back" to t("Upper back", "Espalda alta")))
            val status = choice(t("Status", "Estado"), listOf("none" to t("None", "Ninguno"), "resolved" to t("Resolved", "Resuelto"),
                "chronic" to t("Long-standing and stable", "Prolongado y estable"), "recent" to t("Recent", "Reciente"),
                "worsening" to t("Worsening", "Empeorando"), "post-surgery" to t("After surgery", "Después de cirugía")))
            val evaluated = check(t("A professional has evaluated it", "Un profesional lo ha evaluado"))
            section(t("Do any of these apply now?", "¿Aplica alguno de estos ahora?"))
            val flags = listOf(
                t("Recent significant trauma", "Trauma significativo reciente"),
                t("New numbness or tingling", "Entumecimiento u hormigueo nuevo"),
                t("New weakness", "Debilidad nueva"),
                t("Balance or walking difficulty", "Dificultad de equilibrio o para caminar"),
                t("Bowel or bladder change", "Cambio intestinal o urinario"),
                t("Fever with spine pain", "Fiebre con dolor de columna"),
                t("Trouble breathing or swallowing", "Dificultad para respirar o tragar"),
                t("Rapidly worsening severe pain", "Dolor intenso que empeora rápido")
            ).map { check(it) }
            section(t("Optional photos", "Fotos opcionales"))
            body(t(
                "A front and a side photo, standing, head to ankles, one person on a plain background. Photos are not uploaded.",
                "Una foto de frente y una de lado, de pie, de la cabeza a los tobillos, una persona sobre un fondo liso. Las fotos no se suben."
            ))
            for (angle in listOf("front", "side")) {
                button(angleLabel(angle, t("Take %s photo", "Tomar foto %s")), primary = false) { takePhoto(angle) }
                photoStatus[angle] = body(t("Not taken.", "Sin tomar."))
            }
            button(t("See my fit", "Ver mi ajuste"), primary = true) { submit() }
            button(t("Back to home", "Volver al inicio"), primary = false) { finish() }
            answers = { heightCm, scan ->
                FitProfile(
                    basic = BasicProfile(
                        heightCm = heightCm,
                        weightKg = weightInput.text.toString().trim().toDoubleOrNull(),
                        headCircumferenceCm = headInput.text.toString().trim().toDoubleOrNull(),
                        ageBand = ageBand()
                    ),
                    sleep = SleepProfile(primary(), positions(), firmness(), avoid(), adjustable.isChecked, changes.isChecked, hot.isChecked),
                    injury = InjuryProfile(region(), status(), evaluated.isChecked, flags.map { it.isChecked }.let {
                        RedFlags(it[0], it[1], it[2], it[3], it[4], it[5], it[6], it[7])
                    }),
                    scan = scan
                )
            }
        }
        setContentView(questions)
    }

    private fun t(en: String, es: String) = Lang.t(en, es)

    private fun angleLabel(angle: String, pattern: String) =
        pattern.format(if (angle == "front") t("front", "de frente") else t("side", "de lado"))

    private fun takePhoto(angle: String) {
        pendingAngle = angle
        takePhoto.launch(null)
    }

    /** Measures the photo, finds the person in it and tells at once whether it can be used. */
    private fun capture(angle: String, bitmap: Bitmap) {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val frame = CaptureQualityMath.measure(pixels, bitmap.width, bitmap.height)
        val image = BitmapImageBuilder(bitmap).build()
        val poses = poseLandmarker.detect(image).landmarks()
        val faces = faceLandmarker.detect(image).faceLandmarks()
        val signals = VisionSignals(
            pose = poses.firstOrNull()?.map(::landmark),
            face = faces.firstOrNull()?.map(::landmark),
            quality = frame.quality(),
            warnings = frame.warnings(),
            aspectRatio = bitmap.width.toDouble() / bitmap.height,
            personCount = poses.size,
            faceCount = faces.size,
            issues = frame.blockingIssues()
        )
        photos[angle] = signals
        val validation = NativeVisionMath.validate(angle, signals)
        photoStatus[angle]?.text = if (validation.valid) t("Photo ready.", "Foto lista.")
        else validation.issues.joinToString("\n") { it.message() }
    }

    private fun landmark(point: NormalizedLandmark) = VisionLandmark(
        point.x().toDouble(), point.y().toDouble(), point.z().toDouble(),
        point.visibility().orElse(0f).toDouble(), point.presence().orElse(0f).toDouble()
    )

    private fun submit() {
        val heightCm = heightInput.text.toString().trim().toDoubleOrNull()
        if (heightCm == null) {
            toast(t("Enter your height in centimetres.", "Ingresa tu estatura en centímetros."))
            return
        }
        val front = photos["front"]
        val side = photos["side"]
        val scan = if (front != null && side != null) {
            try {
                NativeVisionMath.metrics(front, side, heightCm)
            } catch (error: InvalidPersonPhotosException) {
                showPhotoProblems(error)
                return
            } catch (error: IllegalArgumentException) {
                toast(error.message ?: t("Check your height.", "Revisa tu estatura."))
                return
            }
        } else null
        showResult(PillowEngine.generate(answers(heightCm, scan)), scan)
    }

    private fun showPhotoProblems(error: InvalidPersonPhotosException) {
        setContentView(screen(t("Photos need a retake", "Las fotos deben repetirse"), t(
            "A recognizable full person was not found in every photo.",
            "No se encontró una persona completa reconocible en cada foto."
        )) {
            for (validation in error.validations.filterNot { it.valid }) {
                section(angleLabel(validation.angle, t("The %s photo", "La foto %s")))
                body(validation.issues.joinToString("\n") { it.message() })
                button(angleLabel(validation.angle, t("Retake %s photo", "Repetir foto %s")), primary = true) {
                    setContentView(questions)
                    takePhoto(validation.angle)
                }
            }
            button(t("Continue without photos", "Continuar sin fotos"), primary = false) {
                photos.clear()
                photoStatus.values.forEach { it.text = t("Not taken.", "Sin tomar.") }
                submit()
            }
            button(t("Back to questions", "Volver a las preguntas"), primary = false) { setContentView(questions) }
        })
    }

    private fun showResult(result: FitResult, scan: ScanMetrics?) {
        setContentView(screen(t("Your support profile", "Tu perfil de soporte"), t(
            "Native fits stay on this phone. Verify current dimensions, price, returns and materials with the manufacturer.",
            "Los ajustes nativos quedan en este teléfono. Verifica dimensiones, precio, devoluciones y materiales con el fabricante."
        )) {
            if (result.blocked) {
                section(t("Please pause here", "Haz una pausa aquí"))
                body(result.safetyMessage.orEmpty(), AslTheme.AMBER)
            } else {
                section(t("Head load", "Carga de la cabeza"))
                body("%.2f-%.2f kg".format(result.headLoad.minimumKg, result.headLoad.maximumKg))
                body(result.headLoad.explanation, AslTheme.MUTED)
                section(t("Support targets", "Alturas objetivo"))
                for (target in result.targets) {
                    body(t("%s: %.1f-%.1f in compressed", "%s: %.1f-%.1f in comprimida").format(positionName(target.position), target.minimum, target.maximum))
                }
                if (scan != null) {
                    section(t("From your photos", "De tus fotos"))
                    body(t("Scan confidence: %d%%", "Confianza del escaneo: %d%%").format((scan.confidence * 100).toInt()))
                    scan.visibleWarnings.forEach { body("! $it", AslTheme.AMBER) }
                }
                section(t("Product matches", "Productos que coinciden"))
                for (match in result.recommendations) {
                    val card = LinearLayout(this@MainActivity).apply {
                        orientation = LinearLayout.VERTICAL
                        background = AslTheme.rounded(context, AslTheme.PANEL)
                        setPadding(dp(14), dp(10), dp(14), dp(14))
                    }
                    addView(card, full(dp(12)))
                    card.apply {
                        text("${match.product.brand} ${match.product.model} - ${match.product.variant}", 18f, TEXT, bold = true)
                        body(t("Product ID: %s", "ID del producto: %s").format(match.product.id), AslTheme.MUTED)
                        body(t("Score: %d/100", "Puntuación: %d/100").format(match.score))
                        body(t("Compressed loft: %.2f in", "Altura comprimida: %.2f in").format(match.compressedLoft))
                        match.reasons.forEach { body("+ $it", AslTheme.ICE) }
                        match.cautions.forEach { body("! $it", AslTheme.AMBER) }
                        button(t("View at manufacturer", "Ver en el fabricante"), primary = false) {
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(match.product.purchaseUrl)))
                        }
                    }
                }
            }
            button(t("Back to questions", "Volver a las preguntas"), primary = true) { setContentView(questions) }
            button(t("Back to home", "Volver al inicio"), primary = false) { finish() }
        })
    }

    private fun positionName(position: String) = when (position) {
        "side" -> t("Side", "De lado")
        "back" -> t("Back", "Boca arriba")
        else -> t("Stomach", "Boca abajo")
    }

    private fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_LONG).show()

    private fun screen(title: String, subtitle: String, content: LinearLayout.() -> Unit): ScrollView {
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(22), dp(28), dp(22), dp(42))
        }
        root.text(title, 31f, TEXT, bold = true)
        root.body(subtitle, AslTheme.MUTED)
        content(root)
        return ScrollView(this).apply {
            fitsSystemWindows = true
            setBackgroundColor(AslTheme.BACKGROUND)
            addView(root)
        }
    }

    private fun LinearLayout.text(value: String, size: Float, color: Int, bold: Boolean = false) = TextView(this@MainActivity).apply {
        text = value
        textSize = size
        setTextColor(color)
        if (bold) setTypeface(typeface, android.graphics.Typeface.BOLD)
        setPadding(0, dp(4), 0, dp(4))
    }.also { addView(it, full()) }

    private fun LinearLayout.section(value: String) = text(value, 20f, TEXT, bold = true).setPadding(0, dp(18), 0, dp(6))

    private fun LinearLayout.body(value: String, color: Int = TEXT) = text(value, 16f, color)

    private fun LinearLayout.input(hint: String) = EditText(this@MainActivity).apply {
        this.hint = hint
        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        setTextColor(TEXT)
        setHintTextColor(AslTheme.MUTED)
        background = AslTheme.rounded(context, AslTheme.PANEL)
        setPadding(dp(14), dp(12), dp(14), dp(12))
    }.also { addView(it, full(dp(10))) }

    private fun LinearLayout.check(label: String) = CheckBox(this@MainActivity).apply {
        text = label
        setTextColor(TEXT)
    }.also { addView(it, full()) }

    /** A labelled drop-down of (value, label) pairs; the returned function reads the chosen value. */
    private fun LinearLayout.choice(label: String, options: List<Pair<String, String>>, selected: Int = 0): () -> String {
        body(label, AslTheme.MUTED)
        val spinner = Spinner(this@MainActivity).apply {
            adapter = SpinnerAdapter(this@MainActivity, options.map { it.second })
            setSelection(selected)
        }
        addView(spinner, full(dp(10)))
        return { options[spinner.selectedItemPosition].first }
    }

    /** A labelled group of check boxes; the returned function reads the checked values. */
    private fun LinearLayout.checks(label: String, options: List<Pair<String, String>>): () -> List<String> {
        body(label, AslTheme.MUTED)
        val boxes = options.map { check(it.second) to it.first }
        return { boxes.filter { it.first.isChecked }.map { it.second } }
    }

    private fun LinearLayout.button(label: String, primary: Boolean, action: () -> Unit) = addView(Button(this@MainActivity).apply {
        text = label
        isAllCaps = false
        textSize = 16f
        setTextColor(if (primary) AslTheme.BACKGROUND else TEXT)
        background = if (primary) AslTheme.primary(context) else AslTheme.rounded(context, AslTheme.PANEL_ALT)
        minHeight = dp(52)
        setOnClickListener { action() }
    }, full(dp(10)))

    private fun full(bottom: Int = 0) = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
    ).apply { setMargins(0, 0, 0, bottom) }

    fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    companion object {
        val TEXT = AslTheme.TEXT
    }
}
