/*
 * Holds millisecond limits: 45 seconds for FIRST_BYTE_MS and 90 seconds for STALL_MS.
 */
package com.zalvebex.storyagent

/** 首字节 / 流停滞看门狗 */
private const val FIRST_BYTE_MS = 45_000L
private const val STALL_MS = 90_000L
