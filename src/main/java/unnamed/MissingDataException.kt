/*
 * A NoSuchElementException subtype that carries only a message.
 */
package unnamed

import java.util.NoSuchElementException

class MissingDataException(message: String): NoSuchElementException(message)
