package com.obnetor.xfdm.core

import java.util.Base64
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream

/** Reads what the replacement backend stored (its PostgreSQL cluster under /tmp/xfdm-server, or xfdm.server.state and xfdm.pg.port). */
object ReplacementDb {
    fun query(sql: String): List<String> {
        val process = ProcessBuilder("psql", "-h", System.getProperty("xfdm.server.state") ?: "/tmp/xfdm-server", "-p", System.getProperty("xfdm.pg.port") ?: "54329", "-U", "postgres", "-tAc", sql, "xfdm")
            .redirectErrorStream(true).start()
        process.waitFor(10, TimeUnit.SECONDS)
        return process.inputStream.bufferedReader().readLines().filter(String::isNotBlank)
    }

    fun count(sql: String): Int = query(sql).single().trim().toInt()

    /** Polls [sql] until it counts at least [atLeast] rows. */
    fun awaitCount(sql: String, atLeast: Int, timeoutMillis: Long = 15_000): Int {
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (true) {
            val n = count(sql)
            if (n >= atLeast || System.currentTimeMillis() > deadline) return n
            Thread.sleep(200)
        }
    }

    fun lastCrashReportId(): Long = query("select coalesce(max(id), 0) from crash_reports").single().toLong()

    /** Bodies of the crash reports received after [afterId], unzipped when sent gzip-encoded. */
    fun crashReports(afterId: Long): List<String> =
        query("select replace(encode(body, 'base64'), E'\\n', '') from crash_reports where id > $afterId order by id").map { line ->
            val bytes = Base64.getMimeDecoder().decode(line)
            val plain = if (bytes.size > 2 && bytes[0] == 0x1f.toByte() && bytes[1] == 0x8b.toByte()) {
                GZIPInputStream(bytes.inputStream()).readBytes()
            } else {
                bytes
            }
            String(plain)
        }
}
