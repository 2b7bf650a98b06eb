// Stand-in for Amazon S3 (bucket random-chat) and Amazon Cognito Identity, serving HTTPS on 127.0.0.1.
package host

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * In-memory S3 bucket plus the Cognito calls the AWS SDK makes before an upload. Uses the key in
 * the file named by javax.net.ssl.keyStore (made at build time; the test JVM trusts it).
 * start() points the app here through two system properties: the AWS SDK's endpoints file
 * (com.amazonaws.regions.RegionUtils.fileOverride) and Config's image address (chat.images).
 * The SDK reads its endpoints file once, so the port stays the same across restarts.
 */
object StorageServer {
    private const val BUCKET = "random-chat"
    private const val IDENTITY = "eu-central-1:0f1e2d3c-4b5a-6978-8796-a5b4c3d2e1f0"
    private val objects = ConcurrentHashMap<String, ByteArray>()
    private var server: HttpsServer? = null
    private var port = 0

    /** While true, uploads are refused with 403 AccessDenied. */
    @Volatile var refuse = false

    /** Images are read back at imagesUrl + "/" + key. */
    val imagesUrl get() = "https://127.0.0.1:$port/$BUCKET"

    fun stored(key: String): ByteArray? = objects[key]

    fun start() {
        val password = System.getProperty("javax.net.ssl.keyStorePassword").toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("javax.net.ssl.keyStore")).use { keys.load(it, password) }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        managers.init(keys, password)
        val tls = SSLContext.getInstance("TLS")
        tls.init(managers.keyManagers, null, null)
        val s = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.httpsConfigurator = HttpsConfigurator(tls)
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        port = s.address.port

        fun endpoint(service: String) = "<Endpoint><ServiceName>$service</ServiceName><Http>false</Http>" +
            "<Https>true</Https><Hostname>127.0.0.1:$port</Hostname></Endpoint>"
        val regions = File.createTempFile("regions", ".xml").apply { deleteOnExit() }
        regions.writeText("<XML><Regions><Region><Name>eu-central-1</Name><Domain>amazonaws.com</Domain>" +
            endpoint("s3") + endpoint("cognito-identity") + "</Region></Regions></XML>")
        System.setProperty("com.amazonaws.regions.RegionUtils.fileOverride", regions.path)
        System.setProperty("chat.images", imagesUrl)
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(ex: HttpExchange) {
        val target = ex.requestHeaders.getFirst("X-Amz-Target")
        val key = ex.requestURI.path.removePrefix("/$BUCKET/")
        when {
            target != null -> cognito(ex, target.substringAfter('.'))
            ex.requestMethod == "PUT" && refuse -> reply(ex, 403, s3Error("AccessDenied"), "application/xml")
            ex.requestMethod == "PUT" -> {
                val data = body(ex)
                objects[key] = data
                val md5 = MessageDigest.getInstance("MD5").digest(data).joinToString("") { "%02x".format(it) }
                ex.responseHeaders.add("ETag", "\"$md5\"")
                reply(ex, 200, ByteArray(0))
            }
            ex.requestMethod == "GET" && objects[key] != null -> reply(ex, 200, objects[key]!!, "image/jpeg")
            else -> reply(ex, 404, s3Error("NoSuchKey"), "application/xml")
        }
    }

    /** AWS JSON 1.1: GetId, then GetCredentialsForIdentity, with made-up ids and keys. */
    private fun cognito(ex: HttpExchange, operation: String) {
        val json = when (operation) {
            "GetId" -> """{"IdentityId":"$IDENTITY"}"""
            "GetCredentialsForIdentity" -> """{"IdentityId":"$IDENTITY","Credentials":{"AccessKeyId":"ASIASTANDIN0000000001",""" +
                """"SecretKey":"c3RhbmQtaW4gc2VjcmV0IGtleSBmb3IgdGVzdHM0MA","SessionToken":"c3RhbmQtaW4tc2Vzc2lvbg==",""" +
                """"Expiration":${System.currentTimeMillis() / 1000 + 3600}}}"""
            else -> null
        }
        if (json == null) reply(ex, 400, """{"__type":"InvalidParameterException","message":"$operation"}""".toByteArray(), "application/x-amz-json-1.1")
        else reply(ex, 200, json.toByteArray(), "application/x-amz-json-1.1")
    }

    /** The upload body, undoing the SDK's aws-chunked encoding ("<hex size>;chunk-signature=...\r\n<data>\r\n"). */
    private fun body(ex: HttpExchange): ByteArray {
        val raw = ex.requestBody.readBytes()
        if (ex.requestHeaders.getFirst("x-amz-content-sha256")?.startsWith("STREAMING") != true) return raw
        val out = ByteArrayOutputStream()
        var i = 0
        while (true) {
            var eol = i
            while (raw[eol] != '\r'.code.toByte()) eol++
            val size = String(raw, i, eol - i).substringBefore(';').toInt(16)
            if (size == 0) return out.toByteArray()
            out.write(raw, eol + 2, size)
            i = eol + 2 + size + 2
        }
    }

    private fun s3Error(code: String) = "<Error><Code>$code</Code><Message>$code</Message></Error>".toByteArray()

    private fun reply(ex: HttpExchange, code: Int, body: ByteArray, type: String? = null) {
        type?.let { ex.responseHeaders.add("Content-Type", it) }
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }
}
