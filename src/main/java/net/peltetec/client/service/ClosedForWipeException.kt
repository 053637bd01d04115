package net.peltetec.client.service

// Signals that a store was closed for a reset.
class ClosedForWipeException : IllegalStateException("closed for reset")
