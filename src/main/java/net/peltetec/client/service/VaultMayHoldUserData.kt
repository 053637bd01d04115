/*
 * Asks the data paths whether user data may be present.
 */
package net.peltetec.client.service

import net.peltetec.client.service.storage.DataPaths

internal fun vaultMayHoldUserData(paths: DataPaths): Boolean = paths.mayHoldUserData()
