package android.gpswox.com.gpswoxclientv3.models.login

/** Stored by the login under key_checklist_qr_code; view tells whether the QR card is shown. */
data class ChecklistQrCode(val view: Boolean = false)
