package net.peltetec.client.service.storage

/**
 * Thrown when a state operation is attempted while the state key is unavailable.
 */
class StateKeyUnavailable : IllegalStateException("state key unavailable")
