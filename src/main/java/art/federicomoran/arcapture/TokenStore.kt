package art.federicomoran.arcapture

/** Persistence for tokens and pending state. */
interface TokenStore {
    fun load(): Tokens?
    fun save(t: Tokens)
    fun clear()
    /**
     * Unlike load, this is non-null, so implementations must return a Pending even when none was
     * saved.
     */
    fun loadPending(): Pending
    fun savePending(p: Pending)
}
