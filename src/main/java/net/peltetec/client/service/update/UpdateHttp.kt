package net.peltetec.client.service.update

import java.io.IOException

/** Plain HTTP GET, abstracted away from the platform. */
interface UpdateHttp {
    /**
     * Transport failures surface as IOException, declared so Java callers must handle them.
     */
    @Throws(IOException::class)
    fun get(url: String): UpdateResponse
}
