/*
 * Splits a run's output into plain text and test events. processChunk finds each
 * `<ijLog>…</ijLog>` block, parses its XML into a GradleTestEvent and returns the events along
 * with the remaining text. The pending field carries text from one call to the next, so a block or
 * start tag cut off at the end of a chunk is completed by the following chunk. This shared state
 * means the chunks of one stream must go to one parser, in order.
 */
package fleet.gradle.workspace

import java.io.StringReader
import java.util.Base64
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.xml.sax.InputSource

private const val LOG_START = "<ijLog>"
private const val LOG_END = "</ijLog>"

/**
 * Takes the `<ijLog>` lines that the testListener init script prints out of a run's output. A line
 * cut between two chunks waits for the rest of it.
 */
class GradleLogParser {
  /**
   * Unconsumed tail of the previous chunk: an opened block still missing its end tag, or a prefix
   * of LOG_START, or empty.
   */
  private var pending = ""

  fun processChunk(text: String): Pair<List<GradleTestEvent>, String> {
    val events = ArrayList<GradleTestEvent>()
    val output = StringBuilder()
    var rest = pending + text
    while (true) {
      val start = rest.indexOf(LOG_START)
      if (start < 0) {
        // the chunk may end in the first characters of a start tag
        val cut = (LOG_START.length - 1 downTo 1).firstOrNull { rest.endsWith(LOG_START.take(it)) } ?: 0
        // With rest "done\n<ij", cut is 3, so "done\n" is output and "<ij" waits in pending.
        output.append(rest, 0, rest.length - cut)
        pending = rest.takeLast(cut)
        break
      }
      // Text before a start tag is output even when the block itself is not yet complete.
      output.append(rest, 0, start)
      val end = rest.indexOf(LOG_END, start)
      if (end < 0) {
        // The whole block, from its start tag on, waits for the next chunk.
        pending = rest.substring(start)
        break
      }
      // Each <ijLogEol/> marker in the block becomes a newline before parsing.
      events += parseEvent(rest.substring(start + LOG_START.length, end).replace("<ijLogEol/>", "\n"))
      // One newline right after the end tag is dropped, so a block's own line leaves no empty line
      // in the output.
      rest = rest.substring(end + LOG_END.length).removePrefix("\n")
    }
    return events to output.toString()
  }

  /**
   * The event element's type attribute picks the GradleTestEvent. The descriptor is built lazily,
   * so ReportLocation and ConfigurationError events, which need no test element, never touch it.
   */
  private fun parseEvent(xml: String): GradleTestEvent {
    // Malformed XML makes parse throw, and nothing here catches it.
    val event = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(InputSource(StringReader(xml))).documentElement
    val test = event.child("test")
    val descriptor = test?.child("descriptor")
    val testDescriptor by lazy {
      GradleTestDescriptor(test!!.getAttribute("id"), test.getAttribute("parentId"), descriptor!!.getAttribute("name"), descriptor.getAttribute("className"))
    }
    // A missing type attribute reads as "" under DOM rules, and like any other unknown type it
    // becomes a ConfigurationError.
    return when (val type = event.getAttribute("type")) {
      "beforeSuite", "beforeTest" -> GradleTestEvent.Started(testDescriptor, type == "beforeSuite")
      "afterSuite", "afterTest" -> {
        // Finish events must carry a result element, or the !! throws.
        val result = test!!.child("result")!!
        GradleTestEvent.Finished(
          testDescriptor, type == "afterSuite", result.getAttribute("resultType"),
          result.child("errorMsg")?.decoded(), result.child("stackTrace")?.decoded()
        )
      }
      "onOutput" -> test!!.child("event")!!.let { GradleTestEvent.Output(testDescriptor, it.getAttribute("destination"), it.decoded()) }
      "reportLocation" -> GradleTestEvent.ReportLocation(event.getAttribute("testReport"))
      else -> GradleTestEvent.ConfigurationError(event.child("title")?.textContent.orEmpty(), event.child("message")?.textContent.orEmpty())
    }
  }

  /**
   * Searches direct children only and returns the first element with that tag name.
   */
  private fun Element.child(name: String): Element? =
    (0 until childNodes.length).map { childNodes.item(it) }.firstOrNull { it is Element && it.tagName == name } as Element?

  // CDATA values are Base64 of UTF-8 text
  private fun Element.decoded(): String = Base64.getDecoder().decode(textContent.trim()).decodeToString()
}
