/*
 * Exposes a Capacitor plugin method that sends one HTTP request per JavaScript call, optionally
 * presenting a client certificate built from PEM text, and resolves with the status plus the
 * parsed response. The init block registers Bouncy Castle when the plugin is created. After that,
 * request reads the call options, then moves to a background coroutine that calls buildClient to
 * get a fresh OkHttp client for that call. The response comes back to JavaScript as one JSObject.
 * Failures reject the call.
 */
package com.zentevia.plugins

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.security.KeyStore
import java.security.Security
import java.security.cert.CertificateFactory
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import org.bouncycastle.jce.provider.BouncyCastleProvider

@CapacitorPlugin(name = "ZimraHttp")
class ZimraHttpPlugin : Plugin() {

    /**
     * SupervisorJob keeps one failed request from cancelling the others. The IO dispatcher suits
     * the blocking execute call below.
     */
    private val pluginScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Register Bouncy Castle so the PEM private key can be converted with the "BC" provider.
    init {
        // Replaces any provider named "BC" that is not this library's BouncyCastleProvider, so
        // setProvider("BC") below resolves to the full class; a second plugin instance finds it
        // already in place and skips the swap.
        if (Security.getProvider("BC") !is BouncyCastleProvider) {
            Security.removeProvider("BC")
            Security.addProvider(BouncyCastleProvider())
        }
    }

    @PluginMethod
    fun request(call: PluginCall) {
        val method = call.getString("method", "GET")!!.uppercase()
        // Rejecting returns before anything is launched, so no request is sent without a URL.
        val url = call.getString("url") ?: return call.reject("url required")
        val body = call.getString("body")
        val certPem = call.getString("clientCertPem", "") ?: ""
        val keyPem = call.getString("clientKeyPem", "") ?: ""

        pluginScope.launch {
            try {
                // A new client is built per call, so each call's certificate pair applies only to
                // that request.
                val client = buildClient(certPem, keyPem)
                // With no body, POST, PUT and PATCH get an empty string because OkHttp requires a
                // body for them; other methods get null, e.g. DELETE without a body.
                val requestBody = (body ?: "".takeIf { method in setOf("POST", "PUT", "PATCH") })
                    ?.toRequestBody("application/json; charset=utf-8".toMediaType())

                // GET requests never carry a body
                val request = okhttp3.Request.Builder()
                    .url(url)
                    .method(method, if (method != "GET") requestBody else null)
                    .addHeader("Content-Type", "application/json").build()

                val response = client.newCall(request).execute()
                // string() reads and closes the body; "{}" is used only when there is no body
                // object, and an empty body stays "".
                val responseBody = response.body?.string() ?: "{}"

                val result = JSObject()
                result.put("status", response.code)
                result.put("ok", response.isSuccessful)

                try {
                    // A JSON object body has its keys copied onto result; an array, plain text or
                    // "" fails to parse and is returned under "body" instead.
                    val jsonResult = JSObject(responseBody)
                    jsonResult.keys().forEach { key -> result.put(key, jsonResult.get(key)) }
                } catch (_: Exception) {
                    result.put("body", responseBody)
                }

                call.resolve(result)
            } catch (e: Exception) {
                call.reject("HTTP request failed: ${e.message}")
            }
        }
    }

    // Falls back to plain HTTPS when client PEMs are absent or when the
    // client certificate setup fails.
    private fun buildClient(certPem: String, keyPem: String): OkHttpClient {
        val builder = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(45, TimeUnit.SECONDS)
            .writeTimeout(45, TimeUnit.SECONDS)

        if (certPem.isNotBlank() && keyPem.isNotBlank()) {
            try {
                val certificateFactory = CertificateFactory.getInstance("X.509")
                val certificate = certificateFactory.generateCertificate(
                    certPem.toByteArray(Charsets.UTF_8).inputStream()
                )

                val parser = org.bouncycastle.openssl.PEMParser(keyPem.reader())
                // The parsed object must convert to PrivateKeyInfo, as an unencrypted PKCS#8 block
                // does; other shapes throw and fall to the catch below.
                val obj = parser.readObject()
                parser.close()
                val privateKey = org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter()
                    .setProvider("BC")
                    .getPrivateKey(org.bouncycastle.asn1.pkcs.PrivateKeyInfo.getInstance(obj))

                val keyStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
                    // load(null, null) creates an empty in-memory store, which must happen before
                    // entries are added.
                    load(null, null)
                    setCertificateEntry("cert", certificate)
                    setKeyEntry("key", privateKey, "".toCharArray(), arrayOf(certificate))
                }

                val keyManagerFactory = KeyManagerFactory
                    .getInstance(KeyManagerFactory.getDefaultAlgorithm())
                // This password must match the one given to setKeyEntry, or the key cannot be
                // recovered.
                keyManagerFactory.init(keyStore, "".toCharArray())

                // Server certificates are checked against the system trust store
                val trustManagerFactory = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm())
                // A null KeyStore makes the factory use the system's default trust anchors.
                trustManagerFactory.init(null as KeyStore?)
                val trustManager = trustManagerFactory.trustManagers
                    .filterIsInstance<X509TrustManager>()
                    .first()

                val sslContext = SSLContext.getInstance("TLS")
                sslContext.init(keyManagerFactory.keyManagers, arrayOf<TrustManager>(trustManager), null)

                // OkHttp takes the trust manager alongside the socket factory so it can check
                // server chains with it.
                builder.sslSocketFactory(
                    sslContext.socketFactory,
                    trustManager
                )
            } catch (e: Exception) {
                // The builder is left with its default TLS settings, so the request still goes out
                // without a client certificate.
                android.util.Log.w("ZimraHttp", "mTLS setup failed: ${e.message} \u2014 proceeding without client cert")
            }
        }

        return builder.build()
    }
}
