package dev.taltania.fileloom.office

import java.io.IOException

/**
 * Thrown by every parser for a file that is not a valid package of its kind, for malformed XML,
 * and for a part that breaks one of the [OfficeLiteLimits].
 */
class OfficeLiteException(message: String) : IOException(message)
