package net.peltetec.client.service

/** Save actions for a received file. */
enum class SaveAction { PHOTOS, FILES, SHARE }
