// Stand-in for ARCore's com.google.ar.core.SemanticLabel (com.google.ar:core:1.56.0), part of a simulated
// device for this project, not ARCore: the real constants in the real order (their ordinals are the label
// image's pixel values and are written to session files).
package com.google.ar.core

enum class SemanticLabel {
    UNLABELED,
    SKY,
    BUILDING,
    TREE,
    ROAD,
    SIDEWALK,
    TERRAIN,
    STRUCTURE,
    OBJECT,
    VEHICLE,
    PERSON,
    WATER,
}
