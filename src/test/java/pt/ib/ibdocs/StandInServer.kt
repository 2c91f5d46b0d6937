/*
 * Runs the Python web service script as a child process on a free port, with a temporary data
 * folder that may be seeded with documents.json. The constructor blocks until the first output
 * line, from which the URL is read. documents() reads the data file back, and close() stops the
 * process and deletes the folder.
 */
package pt.ib.ibdocs

import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit

/**
 * Starts stubs/ibdocs_server.py on a free loopback port with a fresh data folder; close() stops it.
 */
class StandInServer(tokenTtlSeconds: Int = 3600, documents: String? = null) : AutoCloseable {
    val dataDir: File = Files.createTempDirectory("ibdocs-server").toFile()
    private val process: Process
    val url: String

    init {
        // Written before the process starts.
        documents?.let { File(dataDir, "documents.json").writeText(it) }
        process = ProcessBuilder(
            "python3", "-u", "stubs/ibdocs_server.py", "--port", "0", "--data", dataDir.path, "--token-ttl", tokenTtlSeconds.toString()
        ).redirectErrorStream(true).start()
        // Blocks until the server prints its first line. Port 0 leaves the choice of port to the
        // server, so the URL is only known from this line.
        val banner = process.inputStream.bufferedReader().readLine() ?: error("the stand-in server did not start")
        url = Regex("http://127\\.0\\.0\\.1:\\d+").find(banner)!!.value
    }

    /**
     * Returns an empty string while the server has written no documents file.
     */
    fun documents(): String = File(dataDir, "documents.json").takeIf { it.exists() }?.readText().orEmpty()

    override fun close() {
        process.destroy()
        process.waitFor(5, TimeUnit.SECONDS)
        dataDir.deleteRecursively()
    }
}
