/*
 * Supplies access token strings: a current one, or a renewed one after a server 401.
 */
package art.federicomoran.arcapture

import java.io.IOException

interface AccessSource {
    @Throws(NeedsLoginException::class, IOException::class)
    fun freshAccess(): String

    @Throws(NeedsLoginException::class, IOException::class)
    fun refreshAfter401(stale: String?): String
}
