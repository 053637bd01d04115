package net.peltetec.client.service.keys

import java.security.GeneralSecurityException

/** The wrapping key is gone from the Keystore. */
class KeyGoneException : GeneralSecurityException("wrapping key gone")
