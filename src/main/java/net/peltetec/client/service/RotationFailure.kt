package net.peltetec.client.service

/**
 * Why a rotation was not created.
 */
enum class RotationFailure { TOO_SOON, REFUSED, PENDING_SAVE_FAILED }
