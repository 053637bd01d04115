package net.peltetec.client.service

/** Result of a create/apply that must persist. */
enum class CreateResult { Created, Existing, WipeOwed, Failed, SaveFailed }
