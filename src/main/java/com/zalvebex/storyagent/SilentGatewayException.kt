/*
 * Runtime exception that carries only a message and adds no behavior of its own.
 */
package com.zalvebex.storyagent

class SilentGatewayException(msg: String) : RuntimeException(msg)
