/*
 * Checks three text helpers by exact output. FilterUtils.filter splits a reply into kept text and
 * cut quote. SubjectParser finds standalone issue ids and cleans subjects. HtmlMatcher locates the
 * html that matches a plain body and the element after it.
 */
package jetbrains.youtrack.mailbox.fetch

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class TextRulesTest {
    /**
     * Turns the tuple into a Pair, so each case compares both parts in one assertion; localAddress
     * defaults to the address used in the signature case.
     */
    private fun cut(text: String?, localAddress: String = "me@mail.test") = FilterUtils.filter(text, localAddress).let { it._0() to it._1() }

    @Test
    fun `FilterUtils cuts header blocks, Thunderbird quotes and quotes before a signature`() {
        assertEquals("Thanks!\n" to "From: Support <support@localhost>\nSent: Monday\nSubject: Printer\n\nold text\n",
                cut("Thanks!\n\nFrom: Support <support@localhost>\nSent: Monday\nSubject: Printer\n\nold text"))
        assertEquals("Danke\n" to "Von: A\nBetreff: B\n> x\n", cut("Danke\nVon: A\nBetreff: B\n> x"))
        assertEquals("Спасибо\n" to "От: A\nТема: B\ntext\n", cut("Спасибо\nОт: A\nТема: B\ntext"))
        // The quote comes before the answer here: the wrote line and the quoted lines are cut, and
        // the later text is kept.
        assertEquals("My answer\n" to "On Monday Jane wrote:\n> old\n> text\n\n", cut("On Monday Jane wrote:\n> old\n> text\n\nMy answer"))
        // The wrote line names the local address, and everything from it through the signature is
        // cut.
        assertEquals("Hi\n" to "On Mon <me@mail.test> wrote:\n> q\n--\nsig line\n", cut("Hi\nOn Mon <me@mail.test> wrote:\n> q\n--\nsig line"))
        // Text with no quote comes back unchanged, CRLF included, with no newline added; null
        // gives two empty parts.
        assertEquals("Just text\r\nmore" to "", cut("Just text\r\nmore"))
        assertEquals("" to "", cut(null))
    }

    @Test
    fun `SubjectParser finds a standalone issue id and strips reply prefixes and brackets`() {
        // An id must stand alone: a letter before it, a missing number or a trailing letter each
        // give null. The id keeps the case it had in the subject.
        assertEquals(listOf("jt-12", null, null, null, "JT-7", "JT-6"),
                listOf("Re: jt-12 fails", "XJT-5 broken", "JT- x", "JT-12a", "see JT-7", "XJT-5 and JT-6").map { SubjectParser.getSubjectIssueId("JT", it) })
        assertEquals(listOf("x", "a  b", "keep [x", "", "Score: 5"), listOf("Re: Fwd[2]: x", "a [x [y] z] b", "keep [x", null, "Re: Score: 5").map { SubjectParser.stripSubject(it, true) })
        assertEquals("[ext] Printer", SubjectParser.stripSubject("Re: [ext] Printer", false))
    }

    @Test
    fun `HtmlMatcher maps the stripped plain body onto the html and takes the next element as quote`() {
        val matched = HtmlMatcher.match("Hello world", "<div><p>Hello world</p><blockquote>old</blockquote></div>")
        assertEquals("<div><p>Hello world</p></div>" to "<blockquote>old</blockquote>", matched._0() to matched._1())
        val entities = HtmlMatcher.match("a & b", "<p>a &amp; b</p>")
        // Html entities still match the decoded plain text, and with no element after the match
        // the quote is null.
        assertEquals("<p>a &amp; b</p>" to null, entities._0() to entities._1())
    }
}
