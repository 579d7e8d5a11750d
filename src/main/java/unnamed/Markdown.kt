/*
 * Turns the short plain-text messages into styled Compose text in two stages. MarkdownParser.parse
 * splits the text into paragraphs and hands each one to Inline, which scans it once into a flat
 * list of MarkdownRun values, recursing into emphasis spans with the bold or italic flag turned
 * on. toAnnotatedString then maps each run's flags onto the theme's span styles and its url onto a
 * link annotation. MarkdownText supplies a MarkdownBlockScope whose render draws one Text per
 * paragraph inside a spaced column.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

/**
 * A run of paragraph text with one style: bold, italic, a link target, or a hard line break
 * (text "\n").
 */
data class MarkdownRun(val text: String, val bold: Boolean = false, val italic: Boolean = false, val url: String? = null)

/** A parsed message: its paragraphs, each a list of runs. */
class MarkdownDocument(val paragraphs: List<List<MarkdownRun>>)

/**
 * Reads the small Markdown subset the messages use: paragraphs split by blank lines, soft line
 * breaks joined with a space, hard breaks (two trailing spaces or a backslash before the newline),
 * *emphasis* / _emphasis_, **strong** / __strong__, [text](url), <url> and bare http(s) links.
 * Delimiters without a partner stay as literal text.
 */
class MarkdownParser {
    /**
     * Lines are trimmed only at the start, so trailing double spaces survive long enough to mark
     * hard breaks.
     */
    fun parse(text: String): MarkdownDocument {
        val paragraphs = mutableListOf<List<MarkdownRun>>()
        val lines = mutableListOf<String>()
        fun flush() {
            // trimEnd drops the trailing spaces of the last line, so a paragraph never ends in a
            // hard break run.
            if (lines.isNotEmpty()) paragraphs += Inline(lines.joinToString("\n").trimEnd()).runs()
            lines.clear()
        }
        for (line in text.replace("\r\n", "\n").split('\n')) {
            // Whitespace-only lines count as blank, so "a\n  \nb" gives two paragraphs.
            if (line.isBlank()) flush() else lines += line.trimStart()
        }
        flush()
        return MarkdownDocument(paragraphs)
    }

    /**
     * Holds one paragraph's source and collects its runs in out, which is never cleared, so each
     * instance serves a single runs() call.
     */
    private class Inline(val src: String) {
        private val out = mutableListOf<MarkdownRun>()

        fun runs(): List<MarkdownRun> {
            parse(0, src.length, bold = false, italic = false)
            return out
        }

        /**
         * Appends to the previous run when both are plain text with the same bold and italic
         * flags, so "a" then "b" become one run "ab". Links and "\n" breaks always stay separate
         * runs, so toAnnotatedString can annotate or break them on their own.
         */
        private fun emit(text: String, bold: Boolean, italic: Boolean, url: String? = null) {
            val last = out.lastOrNull()
            if (url == null && last != null && last.url == null && last.text != "\n" && text != "\n" &&
                last.bold == bold && last.italic == italic
            ) out[out.size - 1] = last.copy(text = last.text + text)
            else out += MarkdownRun(text, bold, italic, url)
        }

        /**
         * Scans src from from up to but not including to, with the style inherited from the
         * enclosing span. Plain characters gather in plain and are emitted before any break, span
         * or link, so the runs keep source order.
         */
        private fun parse(from: Int, to: Int, bold: Boolean, italic: Boolean) {
            var i = from
            val plain = StringBuilder()
            fun flushPlain() {
                if (plain.isNotEmpty()) emit(plain.toString(), bold, italic)
                plain.clear()
            }
            while (i < to) {
                val c = src[i]
                when {
                    c == '\\' && i + 1 < to && src[i + 1] == '\n' -> {
                        flushPlain(); emit("\n", bold, italic); i += 2
                    }
                    c == '\\' && i + 1 < to && src[i + 1] in ESCAPABLE -> {
                        plain.append(src[i + 1]); i += 2
                    }
                    c == '\n' -> {
                        // A hard break needs at least two spaces before the newline, and those
                        // spaces are removed either way: "a  \nb" gives runs "a", "\n", "b", while
                        // "a \nb" gives "a b".
                        val hard = plain.endsWith("  ")
                        while (plain.endsWith(" ")) plain.setLength(plain.length - 1)
                        if (hard) {
                            flushPlain(); emit("\n", bold, italic)
                        } else plain.append(' ')
                        i++
                    }
                    c == '*' || c == '_' -> {
                        // A doubled character opens strong text and a single one opens emphasis.
                        val delim = if (i + 1 < to && src[i + 1] == c) "$c$c" else "$c"
                        val close = closing(delim, i + delim.length, to)
                        // With no closer, or with an underscore inside a word such as snake_case,
                        // the delimiter stays literal text and scanning goes on after it.
                        if (close < 0 || (c == '_' && i > 0 && src[i - 1].isLetterOrDigit())) {
                            plain.append(delim); i += delim.length
                        } else {
                            flushPlain()
                            // Setting to at the closer keeps links and nested spans inside the
                            // span. Flags only ever turn on, so "**a *b* c**" makes "b" both bold
                            // and italic.
                            if (delim.length == 2) parse(i + 2, close, true, italic) else parse(i + 1, close, bold, true)
                            i = close + delim.length
                        }
                    }
                    c == '[' -> {
                        val link = LINK.matchAt(src, i)
                        // A match that runs past to would cross the end of the enclosing span, so
                        // it is refused and the bracket stays literal. Link text is emitted as one
                        // run, so emphasis inside it is not parsed.
                        if (link != null && link.range.last < to) {
                            flushPlain()
                            emit(link.groupValues[1], bold, italic, link.groupValues[2])
                            i = link.range.last + 1
                        } else {
                            plain.append(c); i++
                        }
                    }
                    c == '<' -> {
                        val auto = AUTOLINK.matchAt(src, i)
                        if (auto != null && auto.range.last < to) {
                            flushPlain()
                            // The URL is both the shown text and the target; the angle brackets
                            // are dropped.
                            emit(auto.groupValues[1], bold, italic, auto.groupValues[1])
                            i = auto.range.last + 1
                        } else {
                            plain.append(c); i++
                        }
                    }
                    c == 'h' && (i == 0 || !src[i - 1].isLetterOrDigit()) && BARE_URL.matchAt(src, i) != null -> {
                        val url = BARE_URL.matchAt(src, i)!!.value.take(to - i).trimEnd('.', ',', ';', ':', ')', '!', '?')
                        flushPlain()
                        emit(url, bold, italic, url)
                        i += url.length
                    }
                    else -> {
                        plain.append(c); i++
                    }
                }
            }
            flushPlain()
        }

        /** Index of the delimiter that closes one opened just before [from], or -1. */
        private fun closing(delim: String, from: Int, to: Int): Int {
            // An opener at the end of the span, or one followed by whitespace, opens nothing.
            if (from >= to || src[from].isWhitespace()) return -1
            // Searching from one past from makes a span hold at least one character, so "****"
            // stays literal rather than forming empty strong text.
            var j = src.indexOf(delim, from + 1)
            while (j in 0 until to) {
                // For a single delimiter, a character that is half of a doubled pair is skipped,
                // and the next search starts after the pair. In "*a **b** c*" the closer found is
                // the last '*'.
                val single = delim.length == 1 && ((j + 1 < to && src[j + 1] == delim[0]) || src[j - 1] == delim[0])
                val intraword = delim[0] == '_' && j + delim.length < to && src[j + delim.length].isLetterOrDigit()
                // A closer directly after whitespace cannot close. Neither can an underscore
                // followed by a letter or digit, since that underscore sits inside a word.
                if (!src[j - 1].isWhitespace() && !single && !intraword) return j
                j = src.indexOf(delim, j + if (single) 2 else 1)
            }
            return -1
        }

        companion object {
            /**
             * Only these characters are made literal by a backslash; a backslash before any other
             * character stays in the text.
             */
            const val ESCAPABLE = "\\`*_{}[]()#+-.!<>"
            /**
             * LINK takes bracketed text without ']' or a newline, then a parenthesised target
             * without ')' or whitespace. AUTOLINK takes only http, https and mailto targets.
             */
            val LINK = Regex("""\[([^\]\n]+)]\(([^)\s]+)\)""")
            val AUTOLINK = Regex("""<((?:https?|mailto):[^>\s]+)>""")
            val BARE_URL = Regex("""https?://[^\s<>\[\]]+""")
        }
    }
}

data class MarkdownSpanStyles(
    val linkStyles: TextLinkStyles? = null,
    val strong: SpanStyle = SpanStyle(fontWeight = FontWeight.Bold),
    val emphasis: SpanStyle = SpanStyle(fontStyle = FontStyle.Italic),
)

data class MarkdownTheme(val spanStyles: MarkdownSpanStyles = MarkdownSpanStyles())

/** Links become URL annotations, which open in the browser through the platform's URI handler. */
fun List<MarkdownRun>.toAnnotatedString(styles: MarkdownSpanStyles): AnnotatedString = buildAnnotatedString {
    for (run in this@toAnnotatedString) {
        // Each style starts empty and merges in strong and emphasis by flag, so a run with both
        // flags gets both. A "\n" run is appended as a literal line break.
        val style = SpanStyle()
            .let { if (run.bold) it.merge(styles.strong) else it }
            .let { if (run.italic) it.merge(styles.emphasis) else it }
        withStyle(style) {
            if (run.url != null) withLink(LinkAnnotation.Url(run.url, styles.linkStyles)) { append(run.text) }
            else append(run.text)
        }
    }
}

class MarkdownBlockScope(val theme: MarkdownTheme) {
    @Composable
    fun render(document: MarkdownDocument) {
        // Each paragraph becomes its own Text, so the spacing of MarkdownText's column separates
        // the paragraphs.
        for (paragraph in document.paragraphs) Text(paragraph.toAnnotatedString(theme.spanStyles))
    }
}

/** Lays out the blocks that content renders through its scope, one under another. */
@Composable
fun MarkdownText(theme: MarkdownTheme = MarkdownTheme(), content: @Composable (MarkdownBlockScope) -> Unit) {
    // Keyed on theme, a data class, so the scope is rebuilt only when an unequal theme arrives.
    val scope = remember(theme) { MarkdownBlockScope(theme) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { content(scope) }
}
