/*
 * Checks each LocalizationRepository query against the real database from ExampleConfig. Before
 * every test the translations table and its audit table are emptied, and eight rows are saved in a
 * fixed order, so indexes into saved name known rows. The expected counts follow from each row's
 * language, bean, property and flags. Pending rows are those with humanEdited false; review rows
 * have humanEdited true and humanReview false.
 */
package com.ro.lib.localization.repo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ro.lib.localization.entity.LocalizationEntity;
import com.ro.lib.localization.example.ExampleConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.joda.time.LocalDateTime;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

@SpringJUnitConfig(ExampleConfig.class)
class LocalizationRepositoryTest {
    private static final String A = "com.ro.lib.content.entity.FeatureEntity";
    private static final String B = "com.ro.lib.outlet.entity.AreaEntity";

    @Autowired
    private LocalizationRepository repository;
    @Autowired
    private DataSource dataSource;
    private JdbcTemplate jdbc;
    private final List<LocalizationEntity> saved = new ArrayList<>();

    @BeforeEach
    void rows() {
        // Deleting before saving keeps counts independent of earlier runs, since the schema is
        // only updated and never dropped.
        repository.deleteAllInBatch();
        jdbc = new JdbcTemplate(dataSource);
        // Emptying the audit table lets the last test count only the audit rows its own saves
        // made.
        jdbc.update("DELETE FROM translationdb.translations_AUD");
        // fr rows with humanEdited false are indexes 0, 1, 2 and 5, giving fr 4; de has only index
        // 6, giving de 1.
        save(A, "name", "1", "fr", false, false);
        save(A, "name", "2", "fr", false, false);
        save(A, "about", "2", "fr", false, false);
        // Index 3 is the only fr row that is human-edited but not reviewed; index 4 is both, so it
        // counts for neither list.
        save(A, "about", "1", "fr", true, false);
        save(B, "name", "1", "fr", true, true);
        save(B, "name", "2", "fr", false, false);
        save(A, "name", "1", "de", false, false);
        save(B, "about", "1", "de", true, false);
    }

    private void save(String bean, String property, String rowIdentifier, String language, boolean humanEdited,
            boolean humanReview) {
        LocalizationEntity entity = new LocalizationEntity();
        entity.setBeanName(bean);
        entity.setProperty(property);
        entity.setRowIdentifier(rowIdentifier);
        entity.setLanguage(language);
        entity.setOriginal("text");
        entity.setValue("text");
        entity.setHumanEdited(humanEdited);
        entity.setHumanReview(humanReview);
        // saveAndFlush writes at once and returns the managed entity, which carries the generated
        // id used by later asserts.
        saved.add(repository.saveAndFlush(entity));
    }

    private static Map<Object, Object> counts(Iterable<Object[]> rows) {
        Map<Object, Object> counts = new HashMap<>();
        // Each row is taken as key then count; a repeated key would overwrite the earlier count.
        rows.forEach(row -> counts.put(row[0], row[1]));
        return counts;
    }

    private static Set<Long> ids(Iterable<LocalizationEntity> entities) {
        Set<Long> ids = new HashSet<>();
        entities.forEach(entity -> ids.add(entity.getId()));
        return ids;
    }

    @Test
    void findOneMatchesAllFourKeys() {
        assertEquals(saved.get(1).getId(), repository.findOne(A, "name", "2", "fr").getId());
        assertNull(repository.findOne(A, "name", "2", "de"));
    }

    @Test
    void pendingTranslationCounts() {
        assertEquals(Map.of("fr", 4L, "de", 1L), counts(repository.getPendingLanguages()));
        // For bean A in fr, indexes 0, 1 and 2 are pending, giving 3; for B only index 5, giving
        // 1.
        assertEquals(Map.of(A, 3L, B, 1L), counts(repository.getPendingLanguageBeans("fr")));
        assertEquals(Map.of("name", 2L, "about", 1L), counts(repository.getPendingLanguageBeans("fr", A)));
    }

    @Test
    void pendingReviewCounts() {
        assertEquals(Map.of("fr", 1L, "de", 1L), counts(repository.getPendingLanguagesReview()));
        assertEquals(Map.of(A, 1L), counts(repository.getLanguageBeansReview("fr")));
        assertEquals(Map.of("about", 1L), counts(repository.getPendingLanguageBeansReview("fr", A)));
    }

    @Test
    void editListings() {
        assertEquals(Set.of("fr", "de"), Set.copyOf(repository.getLanguagesEdit()));
        // Edit listings ignore the flags: all four A rows in fr (0 to 3) and both B rows (4, 5)
        // count.
        assertEquals(Map.of(A, 4L, B, 2L), counts(repository.getLanguageBeansEdit("fr")));
        assertEquals(Map.of("name", 2L, "about", 2L), counts(repository.getLanguageBeansEdit("fr", A)));
    }

    @Test
    void nextEntryIsOneMatchingRow() {
        Page<LocalizationEntity> translate = repository.getNextPendingLocalizationEntity("fr", A, "name", PageRequest.of(0, 1));
        // The total counts both matching rows (0 and 1) although the page holds one, so callers
        // can show how many remain.
        assertEquals(2, translate.getTotalElements());
        // Only membership is checked, since which of the two rows comes first is not fixed here.
        assertTrue(ids(saved.subList(0, 2)).containsAll(ids(translate)) && translate.getContent().size() == 1);
        Page<LocalizationEntity> review = repository.getNextPendingLocalizationEntityReview("fr", A, "about", PageRequest.of(0, 1));
        assertEquals(ids(saved.subList(3, 4)), ids(review));
    }

    @Test
    void entriesOfOneProperty() {
        assertEquals(ids(saved.subList(0, 2)), ids(repository.getEntry("fr", A, "name", PageRequest.of(0, 10))));
        // getAllEntries includes the human-edited row 3, unlike the pending queries.
        assertEquals(ids(saved.subList(2, 4)), ids(repository.getAllEntries("fr", A, "about")));
    }

    @Test
    void savedRowsGetIdsTimestampsAndAuditRows() {
        assertEquals(saved.size(), ids(saved).size());
        long id = saved.get(0).getId();
        LocalizationEntity row = repository.findById(id).orElseThrow();
        // The one-minute window covers the time since rows() saved the entity.
        LocalDateTime recent = LocalDateTime.now().minusMinutes(1);
        assertTrue(row.getCreateTimestamp().isAfter(recent) && row.getUpdateTimestamp().isAfter(recent));

        // Pushing update_timestamp far into the past through plain SQL proves the next save
        // rewrites it, not that the insert's value remained.
        jdbc.update("UPDATE translationdb.translations SET update_timestamp = '2000-01-01' WHERE trans_id = ?", id);
        row = repository.findById(id).orElseThrow();
        row.setValue("changed");
        repository.saveAndFlush(row);
        row = repository.findById(id).orElseThrow();
        assertTrue(row.getUpdateTimestamp().isAfter(recent));
        // Two audit rows for this id: one from the insert in rows(), one from the update above.
        assertEquals(2, jdbc.queryForObject("SELECT COUNT(*) FROM translationdb.translations_AUD WHERE trans_id = ?",
                Integer.class, id));
    }
}
