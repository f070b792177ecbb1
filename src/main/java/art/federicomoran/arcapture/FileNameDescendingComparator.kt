package art.federicomoran.arcapture

import java.io.File

/** Orden descendente por nombre de archivo. */
class FileNameDescendingComparator : Comparator<File> {
    /**
     * Compares b to a, reversing natural name order so larger names come first.
     */
    override fun compare(a: File, b: File): Int = b.name.compareTo(a.name)
}
