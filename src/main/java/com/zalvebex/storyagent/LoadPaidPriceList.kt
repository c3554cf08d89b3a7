package com.zalvebex.storyagent

/** 加载付费价目列表。*/
internal fun loadPaidPriceList(): List<Triple<String, String, Boolean>> = ImageGen.paidPriceList()
