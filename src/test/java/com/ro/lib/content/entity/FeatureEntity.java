package com.ro.lib.content.entity;

import javax.persistence.Id;

import lombok.Data;

/**
 * The example's entity bean. Its name and "name" are a key of LocalizationTag's translationsSet;
 * "description" is not.
 */
@Data
public class FeatureEntity {
    @Id
    private long id;
    private String name;
    private String description;
}
