package net.peltetec.client.service

/** Raised when a device key is refused. */
private class DeviceKeyRefused : Exception()
