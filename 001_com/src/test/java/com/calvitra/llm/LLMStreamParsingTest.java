/*
 * Each test feeds a scripted model reply through the streaming chain and then checks two outputs:
 * the JSON messages written into out, read back by messages(), and the events the processor passed
 * to its listener. run turns plain text chunks into newline-separated Ollama lines that end with a
 * done line. It fakes the upstream status with a mocked CloseableHttpResponse and calls process
 * once. JUnit 5 creates a new instance for each test method, so out, events and httpResponse start
 * empty in every test.
 */
package com.calvitra.llm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.calvitra.domain.DocumentChunksRag;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.http.HttpVersion;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.message.BasicStatusLine;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Streams an Ollama-style reply through the chain LLMService builds: ClosableHttpEntityStream,
 * LLMStreamReader, LLMStreamingProcessor with a TagParser, writing through LLMStreamWriter.
 */
class LLMStreamParsingTest {
    /**
     * Receives the status the writer sets: 200 on success, 500 on a formatting error, or the
     * upstream status, such as 503.
     */
    private final MockHttpServletResponse httpResponse = new MockHttpServletResponse();
    /**
     * Collects every JSON message the writer emits; messages() splits it back into objects.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * Listener sink; tests read index 0 as the complete or error event and expect an empty list
     * when upstream failed.
     */
    private final List<LLMStreamEvent> events = new ArrayList<>();

    @Test
    void visiOptionsAreStreamedPerOptionWithTagsAndNewlinesSplitAcrossChunks() throws IOException {
        // Both VISI tags are split mid-name across chunks. Option 1 arrives as "First\n option"
        // and is expected as "First option", so the newline is dropped from option text. "Sure: "
        // before the first tag and " bye" after the last belong to no option.
        run(200, new VisiTagParser(), "Sure: <VI", "SI>First\n op", "tion</VISI><VISI>Sec", "ond</VI", "SI> bye");

        List<JSONObject> messages = messages();
        assertEquals("First option", optionText(messages, 1));
        assertEquals("Second", optionText(messages, 2));
        // The closing message carries done=true with an empty response rather than more text.
        JSONObject last = messages.get(messages.size() - 1);
        assertTrue(last.getBoolean("done"));
        assertEquals("", last.getString("response"));
        // The complete event's segments must hold the same option texts that were streamed.
        ParserResult result = ((LLMStreamingOnCompleteEvent) events.get(0)).getParserResult();
        assertEquals(List.of("First option", "Second"), result.getSegments().stream().map(ParsedSegment::getContent).toList());
        assertEquals(200, httpResponse.getStatus());
    }

    @Test
    void replyWithoutVisiTagGivesFormattingErrorWith500() throws IOException {
        // A reply with no VISI tag at all must end as one error message for option 1, with status
        // 500 and an error event.
        run(200, new VisiTagParser(), "Here is a simpler text.");

        JSONObject error = messages().get(0);
        assertEquals(LLMStreamingProcessor.FORMAT_ERROR_MESSAGE, error.getString("response"));
        assertTrue(error.getBoolean("error"));
        assertEquals(1, error.getInt("option"));
        assertEquals(500, httpResponse.getStatus());
        assertTrue(events.get(0) instanceof LLMStreamingOnErrorEvent);
    }

    @Test
    void upstreamErrorStatusIsPassedToTheClient() throws IOException {
        // With upstream status 503, the body text is passed on as the error response, the status
        // is copied, and no event is fired.
        run(503, new VisiTagParser(), "model overloaded");

        JSONObject error = messages().get(0);
        assertEquals("model overloaded", error.getString("response"));
        assertEquals(503, httpResponse.getStatus());
        assertTrue(events.isEmpty());
    }

    @Test
    void citationsAreRenumberedInCitedOrderAndListed() throws IOException {
        List<DocumentChunksRag> chunks = List.of(
                new DocumentChunksRag("a", "chunk one", Map.of("source", "one.pdf"), null),
                new DocumentChunksRag("b", "chunk two", Map.of("source", "two.pdf"), null));

        // The model cites chunk b (§2§) before chunk a (§1§), and the first marker is wrapped in
        // parentheses split across chunks. The expected text drops the parentheses and renumbers
        // by first use: b becomes 1 and a becomes 2.
        run(200, new CitationTagParser(chunks), "Paris is the capital (", "§2§) and big §", "1§.");

        ParserResult result = ((LLMStreamingOnCompleteEvent) events.get(0)).getParserResult();
        assertEquals("Paris is the capital §1§ and big §2§.", result.getRawContent());
        // The citation list follows the new numbering: entry 0 is chunk two, and entry 1 has id 2
        // and holds chunk one.
        JSONArray citations = (JSONArray) result.getAdditionalMetadata(LLMService.CITATIONS);
        assertEquals("chunk two", citations.getJSONObject(0).getString("text"));
        assertEquals(2, citations.getJSONObject(1).getInt("id"));
        assertEquals("chunk one", citations.getJSONObject(1).getString("text"));
        // The streamed text already carries the renumbered markers, so the client never sees the
        // model's own numbers.
        String streamed = messages().stream().map(m -> m.getString("response")).collect(Collectors.joining());
        assertEquals("Paris is the capital §1§ and big §2§.", streamed);
    }

    @Test
    void chatTextIsPassedThroughChunkByChunk() throws IOException {
        // ChatStreamParser leaves "<VISI>" untouched and writes one message per chunk, followed by
        // a done message.
        run(200, new ChatStreamParser(), "Hello ", "<VISI>world");

        List<JSONObject> messages = messages();
        assertEquals("Hello ", messages.get(0).getString("response"));
        assertEquals("<VISI>world", messages.get(1).getString("response"));
        assertTrue(messages.get(2).getBoolean("done"));
        assertEquals("Hello <VISI>world", ((LLMStreamingOnCompleteEvent) events.get(0)).getParserResult().getRawContent());
    }

    @Test
    void legacyVisiTagStreamUsesTheSameTags() throws IOException {
        // "\\" here is one backslash, so the reply holds a literal backslash-n split across two
        // chunks. "One\n two" is expected as "One two", so the sequence is removed even when it is
        // split.
        String body = ollamaLines("<VISI>One\\", "n two</VISI><VISI>Three</VISI>");
        // The legacy stream reads the raw body directly, with no status check, and is given a
        // no-op text callback.
        LLMResponseStreamVisiTag stream = new LLMResponseStreamVisiTag(
                new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)), "id", text -> { });

        // getResponse yields an Optional; orElseThrow makes an empty result fail the test before
        // anything is written.
        stream.getResponse().orElseThrow().writeTo(out);

        List<JSONObject> messages = messages();
        assertEquals("One two", optionText(messages, 1));
        assertEquals("Three", optionText(messages, 2));
        assertTrue(messages.get(messages.size() - 1).getBoolean("done"));
        assertFalse(messages.get(messages.size() - 1).getBoolean("retry"));
    }

    @Test
    void openAiChunkWithNullContentDoesNotSwallowTheReply() throws IOException {
        // OpenAI-style server-sent events: the first delta has content null, the last has no
        // content and finish_reason stop, and then comes [DONE]. Only "Hello there" may reach the
        // result.
        String body = "data: {\"choices\":[{\"delta\":{\"role\":\"assistant\",\"content\":null},\"finish_reason\":null}]}\n"
                + "data: {\"choices\":[{\"delta\":{\"content\":\"Hello there\"},\"finish_reason\":null}]}\n"
                + "data: {\"choices\":[{\"delta\":{},\"finish_reason\":\"stop\"}]}\n"
                + "data: [DONE]\n";
        CloseableHttpResponse response = mock(CloseableHttpResponse.class);
        when(response.getStatusLine()).thenReturn(new BasicStatusLine(HttpVersion.HTTP_1_1, 200, "status"));
        LLMStreamReader reader = new LLMStreamReader(new ClosableHttpEntityStream(
                new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)), response), new OpenAIConfiguration(null));
        LLMStreamingProcessor processor = new LLMStreamingProcessor(new LLMStreamWriter(out, httpResponse), reader, new ChatStreamParser());
        processor.addListener(events::add);
        processor.process();

        assertEquals("Hello there", ((LLMStreamingOnCompleteEvent) events.get(0)).getParserResult().getRawContent());
    }

    @Test
    void citationLikeTextIsStreamedAndKept() throws IOException {
        List<DocumentChunksRag> chunks = List.of(new DocumentChunksRag("a", "chunk one", Map.of("source", "one.pdf"), null));

        // "§5a" is not a complete marker, and "(" ends a chunk before plain text. Both must be
        // streamed and kept unchanged, not held back or dropped.
        run(200, new CitationTagParser(chunks), "Costs §5a each (", "x");

        assertEquals("Costs §5a each (x", ((LLMStreamingOnCompleteEvent) events.get(0)).getParserResult().getRawContent());
        assertEquals("Costs §5a each (x", messages().stream().map(m -> m.getString("response")).collect(Collectors.joining()));
    }

    private void run(int status, TagParser parser, String... chunks) throws IOException {
        CloseableHttpResponse response = mock(CloseableHttpResponse.class);
        // The status line is all the reader takes from the mocked response; the body comes from
        // the entity stream.
        when(response.getStatusLine()).thenReturn(new BasicStatusLine(HttpVersion.HTTP_1_1, status, "status"));
        ByteArrayInputStream entity = new ByteArrayInputStream(ollamaLines(chunks).getBytes(StandardCharsets.UTF_8));
        LLMStreamReader reader = new LLMStreamReader(new ClosableHttpEntityStream(entity, response),
                new OllamaConfiguration("http://localhost", "model", true, null));
        LLMStreamingProcessor processor = new LLMStreamingProcessor(new LLMStreamWriter(out, httpResponse), reader, parser);
        processor.addListener(events::add);
        processor.process();
    }

    /**
     * One JSON object per chunk with done=false, then a closing {"response":"","done":true}. For
     * example, ("a","b") gives three lines.
     */
    private static String ollamaLines(String... chunks) {
        StringBuilder lines = new StringBuilder();
        for (String chunk : chunks) {
            lines.append(new JSONObject().put("response", chunk).put("done", false)).append('\n');
        }
        return lines.append(new JSONObject().put("response", "").put("done", true)).append('\n').toString();
    }

    private List<JSONObject> messages() {
        // The writer's messages are read as consecutive JSON values, whatever whitespace separates
        // them.
        JSONTokener tokener = new JSONTokener(out.toString(StandardCharsets.UTF_8));
        List<JSONObject> messages = new ArrayList<>();
        while (tokener.more()) {
            messages.add((JSONObject) tokener.nextValue());
        }
        return messages;
    }

    /**
     * Joins the responses of the non-done messages for one option. optInt gives 0 when "option" is
     * absent, so unnumbered messages never match options 1 or 2. Because of &&, "done" is read
     * only on messages that do match.
     */
    private static String optionText(List<JSONObject> messages, int option) {
        return messages.stream()
                .filter(m -> m.optInt("option") == option && !m.getBoolean("done"))
                .map(m -> m.getString("response"))
                .collect(Collectors.joining());
    }
}
