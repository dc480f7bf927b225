package com.example.squarechatmobile

import java.io.File
import org.json.JSONObject

/**
 * Runs the stand-in server (stubs/server/server.js) once per JVM, with the key, certificate and
 * mailbox in the folder of system property stub.dir (filled by stubs/server/setup.sh). The mailbox
 * stands in for email: codes and reset tokens are read from it.
 */
object StubServer {
    private const val PROCESS_KEY = "stub.server.process"
    /**
     * Falls back to target/stub when the system property is not set.
     */
    private val dir get() = File(System.getProperty("stub.dir") ?: "target/stub")

    /**
     * Robolectric loads this object once per sandbox class loader, so the running process is kept
     * in the system properties, which every loader shares. While another JVM's stand-in holds the
     * port (a parallel build), node exits at once and the start is retried for up to ten minutes.
     */
    fun start() = synchronized(System.getProperties().computeIfAbsent("$PROCESS_KEY.lock") { Any() }) {
        // A live process kept by any class loader means the server is already up.
        if ((System.getProperties()[PROCESS_KEY] as? Process)?.isAlive == true) return@synchronized
        val log = File(dir, "server.log")
        val deadline = System.currentTimeMillis() + 600_000
        while (true) {
            // --watch-stdin: node exits when this JVM dies, even without running the shutdown hook.
            val process = ProcessBuilder("node", File("stubs/server/server.js").absolutePath, "--watch-stdin")
                .redirectErrorStream(true)
                .redirectOutput(log)
                .apply {
                    environment()["STUB_KEY"] = File(dir, "key.pem").absolutePath
                    environment()["STUB_CERT"] = File(dir, "cert.pem").absolutePath
                    environment()["STUB_MAILBOX"] = File(dir, "mailbox.json").absolutePath
                }
                .start()
            // The server logs "listening" once its port accepts connections.
            while (process.isAlive && !log.readText().contains("listening")) Thread.sleep(100)
            // Alive after "listening" means it owns the port. Each start truncates server.log, so
            // an older run's line cannot count.
            if (process.isAlive) {
                System.getProperties()[PROCESS_KEY] = process
                // Stops node on a normal JVM exit; --watch-stdin covers the other exits.
                Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
                return@synchronized
            }
            check(System.currentTimeMillis() < deadline) { "Stand-in server did not start: ${log.readText()}" }
            // Waits two seconds before retrying, so the other JVM can free the port.
            Thread.sleep(2000)
        }
    }

    fun mailbox(): JSONObject = JSONObject(File(dir, "mailbox.json").readText())

    fun codeFor(email: String): String = mailbox().getJSONObject("codes").getString(email.lowercase())

    fun resetTokenFor(identifier: String): String =
        mailbox().getJSONObject("resetTokens").getString(identifier.lowercase())
}
