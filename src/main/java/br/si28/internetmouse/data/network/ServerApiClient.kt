/*
 * Talks to the pairing server over HTTP for the device identity held in the keystore. Each suspend
 * method moves to the IO dispatcher, sends a JSON or GET request through one shared OkHttp client,
 * and wraps HTTP failures and parsing errors in a failed Result via runCatching. Registration
 * comes first: ensureRegistered reuses what the token store saved or calls register, and the
 * access token it yields is the bearer token the other three calls take.
 */
package br.si28.internetmouse.data.network

import android.util.Base64

import br.si28.internetmouse.data.identity.KeystoreIdentity

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

class ServerApiClient(
    private val config: ServerConfig,
    private val identity: KeystoreIdentity,
    private val tokenStore: ServerTokenStore,
) {
    /**
     * One client serves every call; a call fails after 15 seconds trying to connect or 30 seconds
     * waiting on a read.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    /**
     * A cached registration is returned as stored, expiresIn included, with no request; only a
     * null from the store leads to a network registration.
     */
    suspend fun ensureRegistered(): Result<DeviceRegistration> = withContext(Dispatchers.IO) {
        val cached = tokenStore.load()
        if (cached != null) {
            return@withContext Result.success(
                DeviceRegistration(cached.serverDeviceId, cached.accessToken, cached.expiresIn),
            )
        }
        register()
    }

    /**
     * Sends the keystore public key as unwrapped base64 with the device id and fingerprint; the
     * parsed reply is both saved and returned.
     */
    suspend fun register(): Result<DeviceRegistration> = withContext(Dispatchers.IO) {
        runCatching {
            val body = JSONObject()
                .put("device_id", identity.deviceId)
                .put("device_type", "android")
                .put("public_key", Base64.encodeToString(identity.publicKeyBytes, Base64.NO_WRAP))
                .put("fingerprint", identity.fingerprint)
                .put("display_name", "Android")

            val request = Request.Builder()
                .url(config.apiUrl("/devices/register"))
                .post(body.toString().toRequestBody(jsonMedia))
                .build()

            val response = client.newCall(request).execute()
            if (!response.isSuccessful) {
                response.close()
                // error throws IllegalStateException, which runCatching turns into a failed Result
                // such as "register failed: 500".
                error("register failed: ${response.code}")
            }
            // string reads and closes the body; a missing body becomes an empty string, which
            // JSONObject rejects, so that case also fails.
            val json = JSONObject(response.body?.string().orEmpty())
            val reg = DeviceRegistration(
                serverDeviceId = json.getString("server_device_id"),
                accessToken = json.getString("access_token"),
                expiresIn = json.getInt("expires_in"),
            )
            // Saving before returning lets later ensureRegistered calls skip the network.
            tokenStore.save(reg)
            reg
        }
    }

    suspend fun claimPairing(
        accessToken: String,
        pairingId: String,
        token: String,
    ): Result<PairingClaimResult> = withContext(Dispatchers.IO) {
        runCatching {
            val body = JSONObject()
                .put("pairing_id", pairingId)
                .put("token", token)
                .put("device_id", identity.deviceId)
                .put("public_key", Base64.encodeToString(identity.publicKeyBytes, Base64.NO_WRAP))
                .put("fingerprint", identity.fingerprint)
                .put("display_name", "Android")
                .put("platform", "android")

            val request = Request.Builder()
                .url(config.apiUrl("/pairings/claim"))
                .addHeader("Authorization", "Bearer $accessToken")
                .post(body.toString().toRequestBody(jsonMedia))
                .build()

            val response = client.newCall(request).execute()
            if (!response.isSuccessful) {
                // The error body is read and discarded; only the status code decides the message.
                response.body?.string()
                // Every branch throws, so a failed status never reaches the parsing below; 404,
                // 409 and 410 get specific messages asking for a new QR code, and any other code
                // gets a generic retry message with its number.
                when (response.code) {
                    404 -> error("Pareamento nao encontrado. Gere um novo QR no PC.")
                    409 -> error("Este QR ja foi usado. Gere um novo no PC.")
                    410 -> error("QR expirado. No PC, use Gerar novo QR e escaneie de novo.")
                    else -> error("Falha no pareamento (HTTP ${response.code}). Tente novamente.")
                }
            }
            val json = JSONObject(response.body?.string().orEmpty())
            PairingClaimResult(
                pairingId = json.getString("pairing_id"),
                pairedDeviceId = json.getString("paired_device_id"),
                pcDeviceId = json.getString("pc_device_id"),
                pcDisplayName = json.getString("pc_display_name"),
                pcFingerprint = json.getString("pc_fingerprint"),
                pcPublicKey = Base64.decode(json.getString("pc_public_key"), Base64.NO_WRAP),
            )
        }
    }

    suspend fun fetchIceServers(accessToken: String): Result<List<IceServerConfig>> =
        withContext(Dispatchers.IO) {
            runCatching {
                val request = Request.Builder()
                    .url(config.apiUrl("/turn/credentials"))
                    .addHeader("Authorization", "Bearer $accessToken")
                    .get()
                    .build()
                val response = client.newCall(request).execute()
                if (!response.isSuccessful) {
                    response.close()
                    error("turn credentials failed: ${response.code}")
                }
                val json = JSONObject(response.body?.string().orEmpty())
                val array = json.getJSONArray("ice_servers")
                (0 until array.length()).map { index ->
                    val item = array.getJSONObject(index)
                    val urls = item.getJSONArray("urls")
                    IceServerConfig(
                        urls = (0 until urls.length()).map { urls.getString(it) },
                        username = item.optString("username").takeIf { it.isNotEmpty() },
                        credential = item.optString("credential").takeIf { it.isNotEmpty() },
                    )
                }
            }
        }

    suspend fun fetchPairedDevices(accessToken: String): Result<List<JSONObject>> =
        withContext(Dispatchers.IO) {
            runCatching {
                val request = Request.Builder()
                    .url(config.apiUrl("/paired-devices"))
                    .addHeader("Authorization", "Bearer $accessToken")
                    .get()
                    .build()
                val response = client.newCall(request).execute()
                if (!response.isSuccessful) {
                    response.close()
                    error("list paired failed: ${response.code}")
                }
                // Here the top level must be a JSON array, and each element is returned as a raw
                // JSONObject without field checks.
                val array = JSONArray(response.body?.string().orEmpty())
                (0 until array.length()).map { array.getJSONObject(it) }
            }
        }
}
