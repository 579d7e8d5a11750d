/*
 * Checks how MarkdownParser breaks text into paragraphs, each a list of MarkdownRun values
 * carrying text plus bold, italic or a link address, and how toAnnotatedString turns those runs
 * into text with clickable link annotations.
 */
package unnamed

import androidx.compose.ui.text.LinkAnnotation
import kotlin.test.Test
import kotlin.test.assertEquals

class MarkdownParserTest {
    private fun parse(s: String) = MarkdownParser().parse(s).paragraphs

    @Test
    fun paragraphsAndLineBreaks() {
        // DisplayAlertMessages doubles each newline so that every message line is its own paragraph.
        val alert = buildString { "one\ntwo".split("\n").forEach { append(it).append("\n\n") } }
        assertEquals(listOf("one", "two"), parse(alert).map { p -> p.joinToString("") { it.text } })
        // A single newline joins the lines with a space into one run.
        assertEquals(listOf(MarkdownRun("a b")), parse("a\nb").single())
        // Two trailing spaces or a backslash before a newline force a hard break, which is kept as
        // its own "\n" run between the text runs.
        assertEquals(listOf("a", "\n", "b", "\n", "c"), parse("a  \nb\\\nc").single().map { it.text })
    }

    @Test
    fun emphasisAndStrong() {
        assertEquals(
            listOf(MarkdownRun("x "), MarkdownRun("bold", bold = true), MarkdownRun(" "), MarkdownRun("it", italic = true)),
            parse("x **bold** _it_").single()
        )
        // A lone asterisk between spaces and underscores inside a word are not emphasis, so the
        // whole string stays one plain run.
        assertEquals(listOf(MarkdownRun("2 * 3 and snake_case_name")), parse("2 * 3 and snake_case_name").single())
    }

    @Test
    fun linksOpenTheirUrl() {
        val runs = parse("See [HMRC](https://www.gov.uk/hmrc), <https://a.example/x> or https://b.example/y.").single()
        assertEquals(
            listOf("https://www.gov.uk/hmrc", "https://a.example/x", "https://b.example/y"),
            runs.mapNotNull { it.url }
        )
        // A [label](url) link shows its label, while angle-bracketed and bare addresses show the
        // address itself; the closing full stop stays outside the bare link.
        assertEquals("See HMRC, https://a.example/x or https://b.example/y.", runs.joinToString("") { it.text })
        val text = runs.toAnnotatedString(MarkdownSpanStyles())
        assertEquals(
            listOf("https://www.gov.uk/hmrc", "https://a.example/x", "https://b.example/y"),
            text.getLinkAnnotations(0, text.length).map { (it.item as LinkAnnotation.Url).url }
        )
    }
}
