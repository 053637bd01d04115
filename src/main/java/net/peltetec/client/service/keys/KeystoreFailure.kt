package net.peltetec.client.service.keys

import android.security.keystore.KeyPermanentlyInvalidatedException
import java.security.UnrecoverableKeyException

/**
 * Recognises a gone wrapping key: a [KeyGoneException], a [KeyPermanentlyInvalidatedException],
 * or an `UnrecoverableKeyException` whose cause is a `KeyPermanentlyInvalidatedException`.
 */
object KeystoreFailure {
    /**
     * An UnrecoverableKeyException with any other cause is not treated as gone, so the vault
     * retries it.
     */
    fun isGone(t: Throwable): Boolean = when (t) {
        is KeyGoneException -> true
        is KeyPermanentlyInvalidatedException -> true
        is UnrecoverableKeyException -> t.cause is KeyPermanentlyInvalidatedException
        else -> false
    }
}
