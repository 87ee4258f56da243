/*
 * Starts the example web application on a free port and drives index.jsp over HTTP for a feature
 * with id 7, varying the name, description and Accept-Language. It reads the repository bean out
 * of the web application's own Spring context, so the rows the tag writes are the ones the test
 * inspects. The table is emptied before each test. The page's paragraphs are parsed into a map by
 * id and compared whole, which checks every output of the tag at once.
 */
package com.ro.lib.localization.taglib;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ro.lib.localization.entity.LocalizationEntity;
import com.ro.lib.localization.example.ExampleApplication;
import com.ro.lib.localization.repo.LocalizationRepository;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse.BodyHandlers;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.web.context.support.WebApplicationContextUtils;

/** The tag on the example's page, served by the example's embedded Tomcat. */
class LocalizationTagTest {
    private static final String BEAN = "com.ro.lib.content.entity.FeatureEntity";
    private static Tomcat tomcat;
    private static LocalizationRepository repository;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets Tomcat choose a free port; page() reads the real one back from the
        // connector.
        tomcat = ExampleApplication.start(0);
        // The webapp was added with context path "", which is the name findChild looks up.
        repository = WebApplicationContextUtils
                .getRequiredWebApplicationContext(((Context) tomcat.getHost().findChild("")).getServletContext())
                .getBean(LocalizationRepository.class);
    }

    @AfterAll
    static void stop() throws Exception {
        tomcat.stop();
        tomcat.destroy();
    }

    @BeforeEach
    void noRows() {
        repository.deleteAllInBatch();
    }

    /** The page's paragraphs by id, for a feature with id 7. */
    private static Map<String, String> page(String language, String name, String description) throws Exception {
        URI uri = URI.create("http://localhost:" + tomcat.getConnector().getLocalPort() + "/index.jsp?id=7&name="
                + URLEncoder.encode(name, UTF_8) + "&description=" + URLEncoder.encode(description, UTF_8));
        String body = HttpClient.newHttpClient()
                .send(HttpRequest.newBuilder(uri).header("Accept-Language", language).build(), BodyHandlers.ofString())
                .body();
        Map<String, String> paragraphs = new HashMap<>();
        // (.*) does not cross line ends, so each paragraph must sit on its own line; two on one
        // line would merge into one value.
        Matcher matcher = Pattern.compile("<p id=\"(\\w+)\">(.*)</p>").matcher(body);
        while (matcher.find()) {
            paragraphs.put(matcher.group(1), matcher.group(2));
        }
        return paragraphs;
    }

    private static Map<String, String> shown(String name, String description) {
        // Fits only short plain names: "name", "short" and "var" all show the name unchanged, and
        // "description" shows the description.
        return Map.of("name", name, "short", name, "var", name, "description", description);
    }

    @Test
    void englishShowsThePropertyAndStoresNothing() throws Exception {
        assertEquals(shown("Cheese", "Soft"), page("en", "Cheese", "Soft"));
        assertEquals(0, repository.count());
    }

    @Test
    void firstSightStoresTheSourceThenTheEditedValueIsShown() throws Exception {
        assertEquals(shown("Cheese", ""), page("fr-FR", "Cheese", ""));
        LocalizationEntity row = repository.findOne(BEAN, "name", "7", "fr");
        // The fr-FR request is stored under language "fr". The first row copies the source into
        // both original and value, with humanEdited false.
        assertEquals(List.of("Cheese", "Cheese", false), List.of(row.getOriginal(), row.getValue(), row.isHumanEdited()));

        row.setValue("Fromage");
        row.setHumanEdited(true);
        repository.saveAndFlush(row);
        // The page still sends "Cheese" but shows the stored "Fromage", and the count of 1 shows
        // no second row was added.
        assertEquals(shown("Fromage", ""), page("fr-FR", "Cheese", ""));
        assertEquals(1, repository.count());
    }

    @Test
    void changedSourceClearsTheFlagsAndStillShowsTheTranslation() throws Exception {
        LocalizationEntity row = new LocalizationEntity();
        row.setBeanName(BEAN);
        row.setProperty("name");
        row.setRowIdentifier("7");
        row.setLanguage("fr");
        row.setOriginal("Cheese");
        row.setValue("Fromage");
        row.setHumanEdited(true);
        row.setHumanReview(true);
        repository.saveAndFlush(row);

        // The source changed from Cheese to Cheddar: the stored original follows it and both flags
        // are cleared, but the translated value is kept and shown.
        assertEquals(shown("Fromage", ""), page("fr", "Cheddar", ""));
        row = repository.findOne(BEAN, "name", "7", "fr");
        assertEquals(List.of("Cheddar", "Fromage", false, false),
                List.of(row.getOriginal(), row.getValue(), row.isHumanEdited(), row.isHumanReview()));
    }

    @Test
    void aFailedSaveIsReportedAndTheStoredValueStillShown() throws Exception {
        // 300 characters is more than the column takes, as the "Data too long" error the tag
        // prints shows.
        String tooLong = "x".repeat(300);
        PrintStream err = System.err;
        ByteArrayOutputStream reported = new ByteArrayOutputStream();
        // Tomcat runs in this JVM, so the tag's error output lands in the captured stream; the
        // finally block restores the real stream for other tests.
        System.setErr(new PrintStream(reported, true));
        try {
            assertEquals(tooLong, page("fr", tooLong, "").get("name"));
            assertEquals(0, repository.count());
            assertTrue(reported.toString().contains("Data too long"));

            page("fr", "Cheese", "");
            reported.reset();
            // With a stored "Cheese" row, the failed update leaves it in place and the page shows
            // it rather than the new source.
            assertEquals("Cheese", page("fr", tooLong, "").get("name"));
            assertTrue(reported.toString().contains("Data too long"));
        } finally {
            System.setErr(err);
        }
    }

    @Test
    void untranslatableAndEmptyValuesStoreNothing() throws Exception {
        // An empty name stores nothing, and the description is not a translated property, so the
        // table stays empty.
        assertEquals(shown("", "Soft"), page("fr", "", "Soft"));
        assertEquals(0, repository.count());
    }

    @Test
    void outputIsTrimmedEscapedOrSetRaw() throws Exception {
        // "short" trims "Fish & Chips" (12 characters) to its first 7 characters plus "...", ten
        // in all, and escapes afterwards. "var" is set raw, without escaping.
        assertEquals(Map.of("name", "Fish &amp; Chips", "short", "Fish &amp; ...", "var", "Fish & Chips", "description", ""),
                page("en", "Fish & Chips", ""));
        // A 10-character value passes whole, so trimming starts only above that length.
        assertEquals("Fish &amp; Chi", page("en", "Fish & Chi", "").get("short"));
    }
}
