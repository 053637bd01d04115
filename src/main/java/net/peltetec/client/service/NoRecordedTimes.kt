package net.peltetec.client.service

// Default lookup: no recorded times for any contact.
internal val noRecordedTimes: suspend (String) -> List<Long> = { emptyList() }
