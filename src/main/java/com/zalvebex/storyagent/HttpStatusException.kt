package com.zalvebex.storyagent

/** HTTP 状态异常，带状态码和响应体。 */
class HttpStatusException(val code: Int, val body: String) : RuntimeException("HTTP $code  $body")
