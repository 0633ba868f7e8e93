package com.talveno.internal

/**
 * Ensure that any string keys in queries are formatted correctly to be document paths.
 * These are the keys used to query document paths, such as "user.name" and "user['age']".
 */
object DocumentPathSanitizer {
    private val unquotedAcceptableKeyRegex = Regex("^[A-Za-z_][A-Za-z0-9_]*$")

    /**
     * "name" gives ".name", or "name" if isInitial; "first name" and "1a" become "['first name']"
     * and "['1a']".
     */
    fun sanitizeStringKey(key: String, isInitial: Boolean = false): String {
        return if (unquotedAcceptableKeyRegex.matches(key)) {
            if (isInitial) key else ".$key"
        } else {
            "['" + key.replace("\\", "\\\\").replace("'", "\\'") + "']"
        }
    }
}
