/*
 * Runs a real BedrockRuntimeClient against a JDK HttpServer on a free loopback port, so each test
 * checks both the JSON the client sends and how it parses scripted replies. Each test sets
 * `answer` to script the server. The handler records every request's path and body in `requests`
 * before replying. Tests cover converse (image, tool spec, usage, metrics, guardrail trace), the
 * mapping of error types to exception classes, and a small in-memory async-invoke store. Each test
 * ends with assertProjectClasses, which requires the serde classes it used to have been loaded
 * from target/classes.
 */
package com.zalvebex.storyagent.bedrock

import aws.sdk.kotlin.runtime.auth.credentials.StaticCredentialsProvider
import aws.sdk.kotlin.services.bedrockruntime.BedrockRuntimeClient
import aws.sdk.kotlin.services.bedrockruntime.converse
import aws.sdk.kotlin.services.bedrockruntime.getAsyncInvoke
import aws.sdk.kotlin.services.bedrockruntime.listAsyncInvokes
import aws.sdk.kotlin.services.bedrockruntime.startAsyncInvoke
import aws.sdk.kotlin.services.bedrockruntime.model.*
import aws.smithy.kotlin.runtime.auth.awscredentials.Credentials
import aws.smithy.kotlin.runtime.content.Document
import aws.smithy.kotlin.runtime.net.url.Url
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.*
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import java.io.File
import java.net.InetSocketAddress

/**
 * The bundled aws pieces in place of the bedrockruntime jar's classes: a BedrockRuntimeClient talks to
 * a local endpoint. Runs in the surefire execution "bedrock" (android-all off the class path: smithy
 * takes the presence of android.os.Build to mean Android).
 */
class BedrockClientTest {
    /**
     * One scripted HTTP reply. `error`, when set, is sent as the x-amzn-ErrorType header, which
     * the error tests rely on to get a specific exception class.
     */
    private class Reply(val status: Int, val body: String, val error: String? = null)
    /**
     * Path and body of each request in arrival order. Tests read it with single(), size and
     * last().
     */
    private val requests = mutableListOf<Pair<String, String>>()
    /**
     * A test that never sets `answer` gets a 404 with an empty JSON object.
     */
    private var answer: (method: String, path: String, body: String) -> Reply = { _, _, _ -> Reply(404, "{}") }
    /**
     * Port 0 lets the OS pick a free port, and the server starts as soon as the test instance is
     * built. It must be created before `client`, which reads its port.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            // The request is recorded before `answer` runs, so requests that end in an error reply
            // are still counted.
            requests += ex.requestURI.path to body
            val r = answer(ex.requestMethod, ex.requestURI.path, body)
            ex.responseHeaders.add("Content-Type", "application/json")
            // The header is added only for replies that carry an error type; success replies send
            // none.
            r.error?.let { ex.responseHeaders.add("x-amzn-ErrorType", it) }
            val bytes = r.body.toByteArray()
            // The length comes from the encoded bytes, not the string length, so multi-byte UTF-8
            // text is framed correctly.
            ex.sendResponseHeaders(r.status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    /**
     * Aimed at the local server, with fixed static credentials so requests can be signed without
     * any real account.
     */
    private val client = BedrockRuntimeClient {
        region = "us-east-1"
        endpointUrl = Url.parse("http://127.0.0.1:${server.address.port}")
        credentialsProvider = StaticCredentialsProvider(Credentials("AKID", "SECRET"))
        // One attempt means no retries: a 429 or 500 reaches the test on the first reply, and
        // `requests` holds exactly one entry.
        retryStrategy { maxAttempts = 1 }
    }

    /**
     * Runs after every test, so each test starts with a fresh server, client and request list.
     */
    @After fun stop() { client.close(); server.stop(0) }

    /**
     * For each simple class name in the bedrockruntime serde package, finds the location the JVM
     * loaded the class from. It fails, with the class name as the message, unless that location is
     * target/classes.
     */
    private fun assertProjectClasses(vararg names: String) = names.forEach {
        val where = File(Class.forName("aws.sdk.kotlin.services.bedrockruntime.serde.$it").protectionDomain.codeSource.location.toURI())
        assertEquals(it, File("target/classes").absoluteFile, where.absoluteFile)
    }

    /**
     * Sends one user message made of the given text plus a three-byte PNG image block, along with
     * one tool whose input schema is a JSON document. runBlocking is needed because converse
     * suspends.
     */
    private fun converse(text: String) = runBlocking {
        client.converse {
            modelId = "story-model"
            messages = listOf(Message {
                role = ConversationRole.User
                content = listOf(ContentBlock.Text(text), ContentBlock.Image(ImageBlock {
                    format = ImageFormat.Png
                    source = ImageSource.Bytes(byteArrayOf(1, 2, 3))
                }))
            })
            toolConfig = ToolConfiguration {
                tools = listOf(Tool.ToolSpec(ToolSpecification {
                    name = "add_node"
                    description = "adds a node"
                    inputSchema = ToolInputSchema.Json(Document(mapOf("type" to Document("object"))))
                }))
            }
        }
    }

    @Test fun converseSendsImageAndToolSpecAndReadsUsageMetricsAndGuardrails() {
        // Echoes the first content block's text back, which proves the text reached the server and
        // the reply was parsed. The canned trace reaches the nested guardrail assessment
        // deserializers: PII entities, regexes, custom words and invocation usage.
        answer = { _, _, body ->
            val said = Json.parseToJsonElement(body).jsonObject["messages"]!!.jsonArray[0].jsonObject["content"]!!.jsonArray[0].jsonObject["text"]!!.jsonPrimitive.content
            Reply(200, """{"output":{"message":{"role":"assistant","content":[{"text":"echo: $said"}]}},"stopReason":"guardrail_intervened",
                "usage":{"inputTokens":5,"outputTokens":7,"totalTokens":12},"metrics":{"latencyMs":42},
                "trace":{"guardrail":{"inputAssessment":{"g1":{
                  "sensitiveInformationPolicy":{"piiEntities":[{"type":"EMAIL","match":"a@b.c","action":"ANONYMIZED","detected":true}],
                    "regexes":[{"name":"ids","match":"X-1","regex":"X-\\d","action":"BLOCKED"}]},
                  "wordPolicy":{"customWords":[{"match":"darn","action":"BLOCKED"}],"managedWordLists":[]},
                  "invocationMetrics":{"guardrailProcessingLatency":9,"usage":{"sensitiveInformationPolicyUnits":1,"wordPolicyUnits":2,
                    "topicPolicyUnits":0,"contentPolicyUnits":0,"contextualGroundingPolicyUnits":0,"sensitiveInformationPolicyFreeUnits":0}}}}}}}""")
        }
        val res = converse("hello")

        // single() also asserts that exactly one HTTP call was made.
        val (path, body) = requests.single()
        // The modelId is placed in the request path, not the body.
        assertEquals("/model/story-model/converse", path)
        val message = Json.parseToJsonElement(body).jsonObject["messages"]!!.jsonArray[0].jsonObject
        // Content block 1 is the image. Comparing parsed JSON makes key order and whitespace
        // irrelevant.
        assertEquals(Json.parseToJsonElement("""{"image":{"format":"png","source":{"bytes":"AQID"}}}"""), message["content"]!!.jsonArray[1])
        assertEquals(Json.parseToJsonElement("""{"toolSpec":{"name":"add_node","description":"adds a node","inputSchema":{"json":{"type":"object"}}}}"""),
            Json.parseToJsonElement(body).jsonObject["toolConfig"]!!.jsonObject["tools"]!!.jsonArray[0])

        // The output is a union type and must be cast to its Message variant before its content
        // can be read.
        assertEquals("echo: hello", ((res.output as ConverseOutput.Message).value.content[0] as ContentBlock.Text).value)
        assertEquals(StopReason.GuardrailIntervened, res.stopReason)
        // The value is read as-is from the reply's usage object: 5 input plus 7 output tokens,
        // canned as 12.
        assertEquals(12, res.usage?.totalTokens)
        assertEquals(42L, res.metrics?.latencyMs)
        val g = res.trace!!.guardrail!!.inputAssessment!!["g1"]!!
        assertEquals("a@b.c", g.sensitiveInformationPolicy!!.piiEntities[0].match)
        assertEquals(GuardrailPiiEntityType.Email, g.sensitiveInformationPolicy!!.piiEntities[0].type)
        // In the raw reply the JSON text is X-\\d, which JSON decodes to X-\d. The Kotlin literal
        // "X-\\d" is also X-\d, so the two match.
        assertEquals("X-\\d", g.sensitiveInformationPolicy!!.regexes[0].regex)
        assertEquals("darn", g.wordPolicy!!.customWords[0].match)
        assertEquals(2, g.invocationMetrics!!.usage!!.wordPolicyUnits)
        assertProjectClasses("MessageDocumentSerializerKt", "ImageBlockDocumentSerializerKt", "ToolSpecificationDocumentSerializerKt",
            "ConverseOperationDeserializer", "ConverseOperationDeserializerKt", "GuardrailSensitiveInformationPolicyAssessmentDocumentDeserializerKt")
    }

    @Test fun aThrottledConverseBecomesThrottlingException() {
        // A 429 tagged ThrottlingException. The JSON "message" field becomes the exception's
        // message.
        answer = { _, _, _ -> Reply(429, """{"message":"slow down"}""", "ThrottlingException") }
        try { converse("hello"); fail("no exception") } catch (e: ThrottlingException) { assertEquals("slow down", e.message) }
        // Exactly one request confirms that the maxAttempts = 1 setting stopped any retry.
        assertEquals(1, requests.size)
        assertProjectClasses("ThrottlingExceptionDeserializer")
    }

    /** A small async-invoke store: start keeps the job, list and get read it back, a reused request token conflicts. */
    private fun serveAsyncInvokes() {
        // Jobs are keyed by ARN. Insertion order is kept, so the list reply returns jobs in the
        // order they were started.
        val jobs = linkedMapOf<String, JsonObject>()
        answer = { method, path, body ->
            when {
                method == "POST" && path == "/async-invoke" -> {
                    val req = Json.parseToJsonElement(body).jsonObject
                    val token = req["clientRequestToken"]!!.jsonPrimitive.content
                    // Any stored job with the same token yields 409 ConflictException. The check
                    // runs before insertion, so the rejected start adds nothing.
                    if (jobs.values.any { it["clientRequestToken"]!!.jsonPrimitive.content == token })
                        Reply(409, """{"message":"token $token already used"}""", "ConflictException")
                    else {
                        // The first job gets the suffix job1, the second job2, and so on, taken
                        // from the store size.
                        val arn = "arn:aws:bedrock:us-east-1:1:async-invoke/job${jobs.size + 1}"
                        jobs[arn] = buildJsonObject {
                            put("invocationArn", arn); put("modelArn", req["modelId"]!!); put("clientRequestToken", token)
                            put("status", "InProgress"); put("submitTime", "2025-01-02T03:04:05Z"); put("outputDataConfig", req["outputDataConfig"]!!)
                        }
                        Reply(200, """{"invocationArn":"$arn"}""")
                    }
                }
                // Every non-POST call to /async-invoke is treated as a list and returns all jobs;
                // maxResults is ignored.
                path == "/async-invoke" -> Reply(200, buildJsonObject { put("asyncInvokeSummaries", JsonArray(jobs.values.toList())) }.toString())
                else -> jobs[path.removePrefix("/async-invoke/")]?.let { Reply(200, it.toString()) } ?: Reply(404, """{"message":"no job"}""", "ResourceNotFoundException")
            }
        }
    }

    /**
     * The token is a parameter so that tests can start twice with the same token.
     */
    private fun start(token: String) = runBlocking {
        client.startAsyncInvoke {
            modelId = "video-model"
            clientRequestToken = token
            modelInput = Document(mapOf("prompt" to Document("a cat")))
            outputDataConfig = AsyncInvokeOutputDataConfig.S3OutputDataConfig(AsyncInvokeS3OutputDataConfig { s3Uri = "s3://bucket/out" })
        }
    }

    @Test fun asyncInvokesStartListAndGetRoundTrip() {
        serveAsyncInvokes()
        val arn = start("token-1").invocationArn
        // single() requires the store to report exactly one job.
        val listed = runBlocking { client.listAsyncInvokes { maxResults = 10 } }.asyncInvokeSummaries!!.single()
        assertEquals(arn, listed.invocationArn)
        assertEquals(AsyncInvokeStatus.InProgress, listed.status)
        val got = runBlocking { client.getAsyncInvoke { invocationArn = arn } }
        assertEquals("video-model", got.modelArn)
        assertEquals("token-1", got.clientRequestToken)
        // The timestamp stored by the fake server must round-trip to the same text through the
        // client's parsed time value.
        assertEquals("2025-01-02T03:04:05Z", got.submitTime.toString())
        assertEquals("s3://bucket/out", (got.outputDataConfig as AsyncInvokeOutputDataConfig.S3OutputDataConfig).value.s3Uri)
        // The last call was the get, and its path is /async-invoke/ followed by the ARN, showing
        // the ARN travels in the path.
        assertTrue(requests.last().first.startsWith("/async-invoke/arn"))
        assertProjectClasses("ListAsyncInvokesOperationDeserializer", "ListAsyncInvokesOperationDeserializerKt",
            "GetAsyncInvokeOperationDeserializerKt", "StartAsyncInvokeOperationDeserializerKt")
    }

    /**
     * Covers three error paths: a modelled conflict, an unmodelled 404 and a modelled 500.
     */
    @Test fun errorStatusesMapToTheirExceptions() {
        serveAsyncInvokes()
        start("token-1")
        // The first start("token-1") succeeded, so reusing the token hits the store's conflict
        // branch.
        try { start("token-1"); fail("no exception") } catch (e: ConflictException) { assertEquals("token token-1 already used", e.message) }
        // a code getAsyncInvoke does not model falls back to the service's base exception
        try { runBlocking { client.getAsyncInvoke { invocationArn = "arn:none" } }; fail("no exception") }
        catch (e: BedrockRuntimeException) { assertEquals(BedrockRuntimeException::class, e::class); assertEquals("no job", e.message) }
        // From here on, every request gets a 500 tagged InternalServerException.
        answer = { _, _, _ -> Reply(500, """{"message":"store down"}""", "InternalServerException") }
        try { runBlocking { client.listAsyncInvokes {} }; fail("no exception") } catch (e: InternalServerException) { assertEquals("store down", e.message) }
        assertProjectClasses("ConflictExceptionDeserializer", "ConflictExceptionDeserializerKt", "InternalServerExceptionDeserializerKt")
    }
}
