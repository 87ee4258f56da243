/*
 * Spring Data repository over translation rows that supports a drill-down from language to bean to
 * property for two queues. The edit queue holds rows with humanEdited false, and the review queue
 * holds rows that are edited but not yet reviewed. The grouped queries return rows of [key,
 * count], where element 0 is the language, bean name or property and element 1 is the Long count.
 * The page-returning queries then fetch the actual rows for one language, bean and property.
 * Method names are overloaded, and the number of parameters decides whether results are grouped by
 * bean or by property.
 */
package com.ro.lib.localization.repo;

import com.ro.lib.localization.entity.LocalizationEntity;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface LocalizationRepository extends JpaRepository< LocalizationEntity, Long > {
    
    /**
     * Exact match on all four key parts; it returns null when no row matches.
     */
    @Query ("SELECT l FROM LocalizationEntity l WHERE l.beanName = :beanName AND l.property = :property AND l.rowIdentifier = :rowIdentifier AND l.language = :language")
    LocalizationEntity findOne(@Param("beanName") String beanName,
                @Param("property") String property,
                @Param ("rowIdentifier") String rowIdentifier, 
                @Param ("language") String language);

    /**
     * Edit queue: each row pairs a language with the number of its rows not yet human-edited.
     */
    @Query ("SELECT l.language, COUNT(l) FROM LocalizationEntity l WHERE l.humanEdited = 0 GROUP BY l.language")
    Iterable<Object[]> getPendingLanguages();


    /**
     * The 1=1 condition filters nothing, so this yields every language that has at least one row,
     * once each through GROUP BY.
     */
    @Query ("SELECT l.language FROM LocalizationEntity l where 1=1  GROUP BY l.language")
    List<String>getLanguagesEdit();

    /**
     * Review queue: rows already edited but not yet reviewed, counted per language.
     */
    @Query ("SELECT l.language, COUNT(l) FROM LocalizationEntity l WHERE l.humanEdited = 1 AND l.humanReview = 0 GROUP BY l.language")
    Iterable<Object[]> getPendingLanguagesReview();
    
    /**
     * With only a language given, the pending counts are grouped by bean; the two-argument
     * overload below groups by property instead.
     */
    @Query ("SELECT l.beanName, COUNT(l) FROM LocalizationEntity l WHERE l.language = :language AND l.humanEdited = 0 GROUP BY l.beanName")
    Iterable<Object[]> getPendingLanguageBeans(
            @Param ("language") String language);
    
    @Query ("SELECT l.beanName, COUNT(l) FROM LocalizationEntity l WHERE l.language = :language AND l.humanEdited = 1 AND l.humanReview = 0 GROUP BY l.beanName")
    Iterable<Object[]> getLanguageBeansReview(
            @Param ("language") String language);
    
    /**
     * Counts every row of the language per bean, whatever the state of its flags.
     */
    @Query ("SELECT l.beanName, COUNT(l) FROM LocalizationEntity l WHERE l.language = :language GROUP BY l.beanName")
    Iterable<Object[]> getLanguageBeansEdit(
            @Param ("language") String language);
    
    @Query ("SELECT l.property, COUNT(l) FROM LocalizationEntity l WHERE l.language = :language AND  l.beanName = :bean AND l.humanEdited = 0 GROUP BY l.property")
    Iterable<Object[]> getPendingLanguageBeans(
            @Param ("language") String language, @Param("bean") String bean);

    @Query ("SELECT l.property, COUNT(l) FROM LocalizationEntity l WHERE l.language = :language AND  l.beanName = :bean  GROUP BY l.property")
    Iterable<Object[]> getLanguageBeansEdit(
            @Param ("language") String language, @Param("bean") String bean);

    
    @Query ("SELECT l.property, COUNT(l) FROM LocalizationEntity l WHERE l.language = :language AND  l.beanName = :bean AND l.humanEdited = 1 AND l.humanReview = 0 GROUP BY l.property")
    Iterable<Object[]> getPendingLanguageBeansReview(
            @Param ("language") String language, @Param("bean") String bean);

    
    /**
     * Random ordering means a page of size 1 yields an arbitrary pending row, so repeated calls
     * need not return the same entry.
     */
    @Query ("SELECT l FROM LocalizationEntity l WHERE l.language = :language AND l.beanName = :bean AND l.property = :property AND l.humanEdited = 0 ORDER BY RAND()")
    Page<LocalizationEntity> getNextPendingLocalizationEntity(@Param ("language") String language,
                                                        @Param ("bean") String bean,
                                                        @Param ("property") String property, Pageable pageable);

    /**
     * Same filter as getAllEntries, limited to the requested page.
     */
    @Query ("SELECT l FROM LocalizationEntity l WHERE l.language = :language AND l.beanName = :bean AND l.property = :property ")
    Page<LocalizationEntity> getEntry(@Param ("language") String language,
                                      @Param ("bean") String bean,
                                      @Param ("property") String property, Pageable pageable);

    @Query ("SELECT l FROM LocalizationEntity l WHERE l.language = :language AND l.beanName = :bean AND l.property = :property")
    List<LocalizationEntity> getAllEntries(@Param ("language") String language,
                                                      @Param ("bean") String bean,
                                                      @Param ("property") String property);

    /**
     * Review counterpart of getNextPendingLocalizationEntity; it picks randomly among rows that
     * are edited but not reviewed.
     */
    @Query ("SELECT l FROM LocalizationEntity l WHERE l.language = :language AND l.beanName = :bean AND l.property = :property AND l.humanEdited = 1 AND l.humanReview = 0 ORDER BY RAND()")
    Page<LocalizationEntity> getNextPendingLocalizationEntityReview(@Param ("language") String language,
                                                              @Param ("bean") String bean,
                                                              @Param ("property") String property, Pageable pageable);
}
