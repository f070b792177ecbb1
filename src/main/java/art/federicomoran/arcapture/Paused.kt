package art.federicomoran.arcapture

/**
 * Carries no data; HttpUploader throws and catches it when the user pauses.
 */
internal class Paused : Exception()
