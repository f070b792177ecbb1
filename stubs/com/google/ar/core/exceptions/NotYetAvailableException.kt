// Stand-in for ARCore's com.google.ar.core.exceptions.NotYetAvailableException (com.google.ar:core:1.56.0), part of a
// simulated device for this project, not ARCore: thrown by the simulated session where ARCore throws it.
package com.google.ar.core.exceptions

class NotYetAvailableException(message: String?) : java.lang.Exception(message) {
    constructor() : this(null)
}
