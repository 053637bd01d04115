package net.peltetec.client.service.keys

/** Storage for a seed pending rotation and for replacing the stored seed. */
interface RotationSeedVault {
    fun storePendingRotationSeed(seed: ByteArray)
    fun loadPendingRotationSeed(): SecretLoad
    fun deletePendingRotationSeed(): Boolean
    /**
     * IdentityVault's replaceSeed overwrites the stored seed without checking for an existing one.
     */
    fun replaceSeed(seed: ByteArray)
}
