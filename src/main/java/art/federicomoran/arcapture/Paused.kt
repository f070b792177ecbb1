package art.federicomoran.arcapture

/**
 * It is file-private and carries no data, so it can only be thrown and caught within this file.
 */
private class Paused : Exception()
