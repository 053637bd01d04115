package net.peltetec.client.service.keys

/** The hardware guarantee backing the software wrapping key. */
enum class SwkGuarantee { STRONGBOX, TEE }
