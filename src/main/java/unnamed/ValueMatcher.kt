/*
 * Decides whether schema names, aliases or free-text labels refer to the same thing, and picks the
 * label to show for a ValueMap. Name checks ignore case and use only the part of a qualified name
 * after its last dot.
 */
package unnamed

import uk.co.norviria.pcmtd.data.ValueMap

/**
 * Name matching for schema fields and keys.
 */
object ValueMatcher {

    fun matchesNameOrAlias(data: ValueMap, name: String): Boolean {
        // For "a.b.Income" this gives "Income"; a name without a dot is kept whole.
        val shortName = data.name.substringAfterLast('.')
        return name.equals(shortName, ignoreCase = true) ||
            data.aliases.any { name.equals(it, ignoreCase = true) }
    }

    fun matchesByShortName(data: ValueMap, candidate: ValueMap): Boolean {
        return matchesNameOrAlias(data, candidate.name.substringAfterLast('.'))
    }

    fun namesEquivalent(a: String, b: String): Boolean {
        fun normalize(s: String) = s.filter { it.isLetterOrDigit() }
        // Only letters and digits are compared, so "Net-Pay" matches "net pay".
        if (normalize(a).equals(normalize(b), ignoreCase = true)) return true
        if (a.contains("&") || b.contains("&")) {
            // For "Tax & NI" against "tax and ni", the first check compares TaxNI with taxandni
            // and fails; the recursive call then compares TaxandNI with taxandni and succeeds. The
            // recursion runs at most once, since no & remains.
            return namesEquivalent(a.replace("&", "and"), b.replace("&", "and"))
        }
        return false
    }

    fun getDisplayLabel(data: ValueMap): String {
        return data.displayName.ifEmpty { AgentPaths.humanizeName(data.name) }
    }
}

// The same checks in extension form, as most screens call them.
fun ValueMap.matchesNameOrAlias(name: String): Boolean = ValueMatcher.matchesNameOrAlias(this, name)
fun ValueMap.getDisplayLabel(): String = ValueMatcher.getDisplayLabel(this)
fun String.namesEquivalent(other: String): Boolean = ValueMatcher.namesEquivalent(this, other)
infix fun String.equivalentTo(other: String): Boolean = ValueMatcher.namesEquivalent(this, other)
