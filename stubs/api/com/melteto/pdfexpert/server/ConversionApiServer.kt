/*
 * Stand-in for the conversion API server, which can't be had here: a small working replacement
 * that the tests and the README's start command run in their own JVM, on 127.0.0.1 at a free
 * port. It answers the calls of utils/HttpApi.kt and ActionHelper from what it receives, and
 * converts for real with Apache PDFBox and Apache POI: a PDF's text to docx, xlsx, pptx or txt, and
 * the text of doc, docx, xls, xlsx, ppt, pptx or txt to PDF.
 */
package com.melteto.pdfexpert.server

import com.google.gson.Gson
import com.lzy.okgo.OkGo
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.apache.pdfbox.text.PDFTextStripper
import org.apache.poi.extractor.ExtractorFactory
import org.apache.poi.xslf.usermodel.XMLSlideShow
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.apache.poi.xwpf.usermodel.XWPFDocument
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

object ConversionApiServer {
    /** The key that the app decrypts the info response with (getHostInfo). */
    private const val AES_KEY = "YOUR_AES_KEY"

    class Task(val name: String, val format: String) {
        @Volatile var state = 4
        @Volatile var progress = 0.0
        var result: File? = null
    }

    private val gson = Gson()
    private val workDir: File = Files.createTempDirectory("conversion-api").toFile()
    private val workers = Executors.newCachedThreadPool()
    private var server: HttpServer? = null
    val apiKey = UUID.randomUUID().toString()
    val tasks = ConcurrentHashMap<String, Task>()
    val events = CopyOnWriteArrayList<Map<String, String>>()
    lateinit var host: String

    /** Starts the server once a JVM and returns its base URL. */
    @Synchronized
    fun start(): String {
        if (server == null) {
            server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
                createContext("/") { exchange -> workers.execute { handle(exchange) } }
                start()
                host = "http://127.0.0.1:${address.port}/"
            }
        }
        return host
    }

    /** Points the app's https://api.example/ at this server, through OkGo's client. */
    fun pointAppHere() {
        start()
        val port = server!!.address.port
        val okGo = OkGo.getInstance()
        okGo.setOkHttpClient(okGo.getOkHttpClient().newBuilder().addInterceptor { chain ->
            val request = chain.request()
            if (request.url().host() != "api.example") chain.proceed(request)
            else chain.proceed(request.newBuilder().url(request.url().newBuilder().scheme("http").host("127.0.0.1").port(port).build()).build())
        }.build())
    }

    private fun handle(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.toString().substringBefore("?").replace(Regex("/+"), "/")
            val keyed = exchange.requestHeaders.getFirst("X-API-KEY") == apiKey
            when {
                path == "/api/pdf-convert/info" ->
                    reply(exchange, 200, mapOf("status" to 200, "data" to mapOf("data" to encrypt(gson.toJson(mapOf("host" to host, "key" to apiKey))))))
                path.startsWith("/files/") -> {
                    val file = tasks[path.split("/")[2]]?.result
                    if (file == null) reply(exchange, 404, mapOf("status" to 404, "message" to "no such file"))
                    else {
                        exchange.sendResponseHeaders(200, file.length())
                        exchange.responseBody.use { it.write(file.readBytes()) }
                    }
                }
                !keyed -> reply(exchange, 401, mapOf("status" to 401, "message" to "invalid X-API-KEY"))
                path == "/api/tasks/conversion" && exchange.requestMethod == "POST" -> createTask(exchange)
                path.startsWith("/api/tasks/") -> {
                    val id = path.removePrefix("/api/tasks/")
                    val task = tasks[id]
                    val data = when {
                        task == null -> null
                        task.state == 1 -> mapOf("state" to 1, "file" to "${host}files/$id/${task.name}.${task.format}")
                        else -> mapOf("state" to task.state, "progress" to task.progress)
                    }
                    reply(exchange, 200, if (data == null) mapOf("status" to 404, "message" to "no such task") else mapOf("status" to 200, "data" to data))
                }
                path == "/api/events" -> {
                    val body = String(exchange.requestBody.readBytes())
                    events.add(body.split("&").associate { p -> p.split("=", limit = 2).map { URLDecoder.decode(it, "UTF-8") }.let { it[0] to it.getOrElse(1) { "" } } })
                    reply(exchange, 200, mapOf("status" to 200))
                }
                else -> reply(exchange, 404, mapOf("status" to 404, "message" to "not found"))
            }
        } catch (e: Exception) {
            reply(exchange, 500, mapOf("status" to 500, "message" to e.toString()))
        }
    }

    /** Reads the multipart body (file and format), answers the task's id, and converts in the background. */
    private fun createTask(exchange: HttpExchange) {
        val boundary = exchange.requestHeaders.getFirst("Content-Type").substringAfter("boundary=")
        val body = String(exchange.requestBody.readBytes(), Charsets.ISO_8859_1)
        var fileName: String? = null
        var content: ByteArray? = null
        var format: String? = null
        for (part in body.split("--$boundary").drop(1).dropLast(1)) {
            val head = part.substringBefore("\r\n\r\n")
            val value = part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
            when (Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1)) {
                "file" -> {
                    fileName = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
                    content = value.toByteArray(Charsets.ISO_8859_1)
                }
                "format" -> format = value
            }
        }
        if (fileName == null || content == null || format == null) {
            return reply(exchange, 400, mapOf("status" to 400, "message" to "file and format are required"))
        }
        val id = UUID.randomUUID().toString()
        val input = File(workDir, "$id-$fileName").apply { writeBytes(content!!) }
        val task = Task(fileName!!.substringBeforeLast("."), format!!)
        tasks[id] = task
        workers.execute {
            try {
                val text = readText(input)
                task.progress = 50.0
                task.result = File(workDir, "$id.${task.format}").also { writeDocument(text, task.format, it) }
                task.progress = 100.0
                task.state = 1
            } catch (e: Exception) {
                task.state = -1
            }
        }
        reply(exchange, 200, mapOf("status" to 200, "data" to mapOf("task_id" to id)))
    }

    private fun readText(input: File): String = when (input.extension.lowercase()) {
        "pdf" -> Loader.loadPDF(input).use { PDFTextStripper().getText(it) }
        "txt" -> input.readText()
        "doc", "docx", "xls", "xlsx", "ppt", "pptx" -> ExtractorFactory.createExtractor(input).use { it.text }
        else -> throw IllegalArgumentException("cannot read ${input.name}")
    }

    private fun writeDocument(text: String, format: String, out: File) {
        val lines = text.trimEnd().lines()
        when (format) {
            "txt" -> out.writeText(text)
            "docx" -> XWPFDocument().use { doc ->
                lines.forEach { doc.createParagraph().createRun().setText(it) }
                out.outputStream().use(doc::write)
            }
            "xlsx" -> XSSFWorkbook().use { book ->
                val sheet = book.createSheet()
                lines.forEachIndexed { i, line -> sheet.createRow(i).createCell(0).setCellValue(line) }
                out.outputStream().use(book::write)
            }
            "pptx" -> XMLSlideShow().use { show ->
                val box = show.createSlide().createTextBox()
                box.anchor = java.awt.Rectangle(40, 40, 640, 460)
                box.text = lines.joinToString("\n")
                out.outputStream().use(show::write)
            }
            "pdf" -> PDDocument().use { doc ->
                val font = PDType1Font(Standard14Fonts.FontName.HELVETICA)
                for (page in lines.chunked(45)) {
                    val pdPage = PDPage().also { doc.addPage(it) }
                    PDPageContentStream(doc, pdPage).use { stream ->
                        stream.beginText()
                        stream.setFont(font, 12f)
                        stream.setLeading(15f)
                        stream.newLineAtOffset(50f, 740f)
                        // Helvetica encodes WinAnsi only
                        page.forEach { stream.showText(it.map { c -> if (c.code in 32..126 || c.code in 160..255) c else '?' }.joinToString("")); stream.newLine() }
                        stream.endText()
                    }
                }
                doc.save(out)
            }
            else -> throw IllegalArgumentException("cannot write $format")
        }
    }

    private fun encrypt(text: String): String {
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(AES_KEY.toByteArray().copyOf(16), "AES"))
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.toByteArray()))
    }

    private fun reply(exchange: HttpExchange, code: Int, body: Any) {
        val bytes = gson.toJson(body).toByteArray()
        exchange.responseHeaders.set("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
