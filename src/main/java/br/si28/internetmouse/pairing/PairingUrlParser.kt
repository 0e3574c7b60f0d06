/*
 * Turns a scanned pairing string into a PairingPayload, or null when it can't be used. parse
 * checks the internetmouse scheme and then picks a reader by URI host: "pair" goes to the unified
 * reader and "lan" to the legacy one. Both readers trim their values and treat a missing or
 * non-numeric port as BuildConfig.DEFAULT_WS_PORT. Both pass the pairing code through formatCode.
 * The unified form needs only fp, while the legacy form needs host, fp and code.
 */
package br.si28.internetmouse.pairing

import android.net.Uri
import br.si28.internetmouse.BuildConfig

/**
 * Parser de URLs internetmouse://pair e internetmouse://lan.
 * Formato unificado: internetmouse://pair?fp=...&code=XXXX-XXXX
 *   Campos opcionais: host, port, name, pid, tok, sid, srv.
 * Formato legado: internetmouse://lan?host=...&port=...&fp=...&code=...&name=...
 */
object PairingUrlParser {
    fun parse(raw: String): PairingPayload? {
        // runCatching turns a parse exception into null. trim drops whitespace or line breaks that
        // a scanner may leave around the text.
        val uri = runCatching { Uri.parse(raw.trim()) }.getOrNull() ?: return null
        if (uri.scheme != "internetmouse") return null
        return when (uri.host) {
            "pair" -> parseUnified(uri)
            "lan"  -> parseLegacyLan(uri)
            else   -> null
        }
    }

    // QR unificado
    private fun parseUnified(uri: Uri): PairingPayload? {
        val fp = uri.getQueryParameter("fp")?.trim().orEmpty()
        // fp is the only required field here. host, code, name and the extra fields fall back to
        // null when they are absent or blank.
        if (fp.isEmpty()) return null
        val host     = uri.getQueryParameter("host")?.trim()?.takeIf { it.isNotBlank() }
        // "port=abc" gives the default port, but "port=0" or "port=99999" is taken as is, since
        // there is no range check.
        val port     = uri.getQueryParameter("port")?.toIntOrNull() ?: BuildConfig.DEFAULT_WS_PORT
        val code     = uri.getQueryParameter("code")?.trim()?.takeIf { it.isNotBlank() }
        val name     = uri.getQueryParameter("name")?.trim()?.takeIf { it.isNotBlank() }
        val formatted = code?.let { formatCode(it) }
        // Campos opcionais — null quando ausentes ou em branco
        val pid = uri.getQueryParameter("pid")?.trim()?.takeIf { it.isNotBlank() }
        val tok = uri.getQueryParameter("tok")?.trim()?.takeIf { it.isNotBlank() }
        val sid = uri.getQueryParameter("sid")?.trim()?.takeIf { it.isNotBlank() }
        val srv = uri.getQueryParameter("srv")?.trim()?.takeIf { it.isNotBlank() }
        return PairingPayload(
            host         = host,
            port         = port,
            fingerprint  = fp,
            pairingCode  = formatted,
            pcName       = name,
            vpsPairingId = pid,
            vpsToken     = tok,
            serverDeviceId = sid,
            serverBaseUrl = srv
        )
    }

    // Formato antigo — compatibilidade retroativa
    private fun parseLegacyLan(uri: Uri): PairingPayload? {
        val host = uri.getQueryParameter("host")?.trim().orEmpty()
        val port = uri.getQueryParameter("port")?.toIntOrNull() ?: BuildConfig.DEFAULT_WS_PORT
        val fp   = uri.getQueryParameter("fp")?.trim().orEmpty()
        val code = uri.getQueryParameter("code")?.trim().orEmpty()
        val name = uri.getQueryParameter("name")?.trim()?.takeIf { it.isNotBlank() }
        // A blank name is allowed, but a blank host, fp or code rejects the whole URL.
        if (host.isEmpty() || fp.isEmpty() || code.isEmpty()) return null
        return PairingPayload(host, port, fp, formatCode(code), name)
    }

    /**
     * "abcd-efgh" becomes "ABCDEFGH", which has length 8 and so returns "ABCD-EFGH". Any other
     * length returns the input only uppercased, so "ab-c" gives "AB-C".
     */
    private fun formatCode(raw: String): String {
        val clean = raw.replace("-", "").uppercase()
        return if (clean.length == 8) "${clean.substring(0, 4)}-${clean.substring(4)}"
        else raw.uppercase()
    }
}
