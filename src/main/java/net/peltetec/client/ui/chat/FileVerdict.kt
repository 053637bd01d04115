package net.peltetec.client.ui.chat

/** The verdict on a file about to be sent. */
enum class FileVerdict { SEND, TOO_LARGE, BLOCKED }
