package net.peltetec.client.service

/** Raised when a device key is refused. */
internal class DeviceKeyRefused : Exception()
