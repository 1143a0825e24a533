/*
 * Lists the reasons a capture can be rejected and maps each one to a user-facing message, in
 * English or Spanish through Lang.t. CaptureFrameQuality.blockingIssues adds LOW_DETAIL when
 * contrast is below 0.015, CLIPPED_LIGHTING when more than 0.75 of channels are clipped, and
 * EXCESSIVE_NOISE when spatial difference is above 0.24.
 */
package com.sytato.app

enum class CaptureIssue {
    NO_PERSON,
    ONE_PERSON_ONLY,
    OUTSIDE_FRAME,
    FACE_REQUIRED,
    POSE_INCOMPLETE,
    INVALID_GEOMETRY,
    LOW_DETAIL,
    CLIPPED_LIGHTING,
    EXCESSIVE_NOISE;

    /**
     * The when covers every constant without an else branch, so adding a constant will not compile
     * until it is given a message here.
     */
    fun message(): String = when (this) {
        NO_PERSON -> Lang.t("A full person was not detected.", "No se detectó una persona completa.")
        ONE_PERSON_ONLY -> Lang.t("Include only one person in each photo.", "Incluye solo una persona en cada foto.")
        OUTSIDE_FRAME -> Lang.t("Move back so the detected body stays inside the photo.", "Aléjate para que el cuerpo detectado quede dentro de la foto.")
        FACE_REQUIRED -> Lang.t("Show a clear face in the front photo.", "Muestra el rostro claramente en la foto de frente.")
        POSE_INCOMPLETE -> Lang.t("Keep the head, shoulders and an ankle clearly visible.", "Mantén visibles la cabeza, los hombros y un tobillo.")
        INVALID_GEOMETRY -> Lang.t("Use a normal, uncropped photo and a valid height.", "Usa una foto normal sin recortar y una estatura válida.")
        LOW_DETAIL -> Lang.t("Retake a sharp photo with visible detail.", "Repite una foto nítida con detalle visible.")
        CLIPPED_LIGHTING -> Lang.t("Avoid deep shadows and washed-out highlights.", "Evita sombras profundas y zonas sobreexpuestas.")
        EXCESSIVE_NOISE -> Lang.t("Use a clear photo, not a noisy or patterned image.", "Usa una foto clara, no una imagen con ruido o patrones.")
    }
}
