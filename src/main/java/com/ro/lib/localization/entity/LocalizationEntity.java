/*
 * JPA entity for one translated string, keyed by bean name, property, row identifier and language,
 * and cached in a shared read-write second-level cache region. The original and translated text,
 * the two human workflow flags and the update time are audited. The lifecycle callbacks stamp the
 * creation and update times, so callers never set them. The repository's queries filter and count
 * on the two flags to drive an edit-then-review workflow.
 */
package com.ro.lib.localization.entity;

import javax.persistence.Cacheable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;

import lombok.Data;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Type;
import org.hibernate.envers.Audited;
import org.joda.time.LocalDateTime;

@Data
@Entity
@Table (name = "translations", schema = "translationdb")
@GenericGenerator(name = "IdGenerator", strategy = "com.ro.lib.data.IdGenerator")
@Cacheable
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "ro_single_cache_store")
public class LocalizationEntity {
    // Assigned by the named custom generator on insert, so it stays 0 until the entity is first
    // persisted.
    @Id
    @Column(name="trans_id")
    @GeneratedValue(generator="IdGenerator")
    protected long                  id;
    // Bean name, property, row identifier and language together are the lookup key used by the
    // repository's findOne.
    @Column(name="trans_bean")
    protected String beanName;
    @Column(name="trans_property")
    protected String property;
    @Column(name="trans_row_identifier")
    protected String rowIdentifier;
    @Column(name="trans_original")
    @Audited
    protected String original;
    @Column(name="trans_value")
    @Audited
    protected String value;
    @Column(name="trans_language")
    protected String language;
    // False means the row still awaits a human edit; the repository counts such rows as pending.
    @Column(name="human_edited")
    @Audited
    protected boolean humanEdited;
    // Only counted as awaiting review when humanEdited is already true.
    @Column(name="human_review")
    @Audited
    protected boolean humanReview;
    
    @Type(type = "org.jadira.usertype.dateandtime.joda.PersistentLocalDateTime")
    @Column(name="update_timestamp", columnDefinition ="TIMESTAMP DEFAULT 0")
    @Audited
    protected LocalDateTime updateTimestamp;
    @Type(type = "org.jadira.usertype.dateandtime.joda.PersistentLocalDateTime")
    @Column(name="create_timestamp", columnDefinition ="TIMESTAMP DEFAULT CURRENT_TIMESTAMP")
    protected LocalDateTime createTimestamp;
    
    // Both stamps come from separate clock reads, so on insert they can differ by a millisecond.
    @PrePersist
    public void prePersist(){
         this.createTimestamp = new LocalDateTime(System.currentTimeMillis());
         this.updateTimestamp = new LocalDateTime(System.currentTimeMillis());
    }
    // Touches only the update stamp, so the creation time set on insert is kept.
    @PreUpdate
    public void preUpdate(){
         this.updateTimestamp = new LocalDateTime(System.currentTimeMillis());
    }
}
