package net.peltetec.client.model.db

/** Row id together with its recovery marker. */
data class RecoveryRow(val id: String, val recovery: String)
