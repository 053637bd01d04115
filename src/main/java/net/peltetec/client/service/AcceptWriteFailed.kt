package net.peltetec.client.service

/**
 * Signals a failed write while accepting a request.
 */
internal class AcceptWriteFailed : Exception()
