package net.peltetec.client.service.keys

/** The already-made outcome of the pure device-key launch decision. */
enum class DeviceKeyDecision { USE_EXISTING, CREATE, REPLACE, REFUSE_THIS_LAUNCH }
