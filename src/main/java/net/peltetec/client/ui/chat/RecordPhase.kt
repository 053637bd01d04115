/*
 * Recording phases; SENT, CANCELLED and TOO_SHORT are terminal.
 */
package net.peltetec.client.ui.chat

enum class RecordPhase { IDLE, HOLDING, LOCKED, SENT, CANCELLED, TOO_SHORT }
