/*
 * Exception InterpreterRuntime throws when a model file's input differs from its BenchModel.
 */
package art.federicomoran.arcapture.bench

class InputMismatch(msg: String) : RuntimeException(msg)
