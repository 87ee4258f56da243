package com.ro.lib.data;

import org.hibernate.id.IncrementGenerator;

/**
 * Ids of new rows, named by the entities' @GenericGenerator: one more than the highest id in the
 * entity's table, read once and counted on in memory. Unique while one EntityManagerFactory
 * writes the table.
 */
public class IdGenerator extends IncrementGenerator {
}
