// Stand-in for ARCore's com.google.ar.core.exceptions.SessionPausedException (com.google.ar:core:1.56.0), part of a
// simulated device for this project, not ARCore: thrown by the simulated session where ARCore throws it.
package com.google.ar.core.exceptions

class SessionPausedException(message: String?) : java.lang.IllegalStateException(message) {
    constructor() : this(null)
}
