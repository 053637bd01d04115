/*
 * The possible states of an update check, including a failed outcome.
 */
package net.peltetec.client.service.update

enum class CheckStatus { IDLE, CHECKING, UP_TO_DATE, FAILED }
