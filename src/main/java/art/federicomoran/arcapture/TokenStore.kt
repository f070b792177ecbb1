package art.federicomoran.arcapture

/** Persistence for tokens and pending state. */
interface TokenStore {
    fun load(): Tokens?
    fun save(t: Tokens)
    fun clear()
    /**
     * Like load, this is null when none was saved.
     */
    fun loadPending(): Pending?
    fun savePending(pending: Pending?)
}
