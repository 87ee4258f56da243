/*
 * Builds the database chain the library runs on: a DataSource from system properties, a Hibernate
 * entity manager factory over it, and a JPA transaction manager over that factory, each handed to
 * the next by parameter injection. The repository interfaces in the scanned package are created by
 * Spring Data and use these beans. A session locale resolver completes the wiring.
 */
package com.ro.lib.localization.example;

import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;
import org.springframework.web.servlet.i18n.SessionLocaleResolver;

/**
 * The calling application's wiring of the library, shared by the tests and the example web
 * application. The database is set by the system properties db.url, db.user and db.password.
 */
@Configuration
@EnableJpaRepositories("com.ro.lib.localization.repo")
public class ExampleConfig {
    @Bean
    public DataSource dataSource() {
        // Each property is read once, when the bean is built. A DriverManagerDataSource opens a
        // new JDBC connection for every request and keeps no pool.
        return new DriverManagerDataSource(
                System.getProperty("db.url", "jdbc:mariadb://localhost:3306/translationdb?createDatabaseIfNotExist=true"),
                System.getProperty("db.user", "root"), System.getProperty("db.password", ""));
    }

    @Bean
    public LocalContainerEntityManagerFactoryBean entityManagerFactory(DataSource dataSource) {
        LocalContainerEntityManagerFactoryBean factory = new LocalContainerEntityManagerFactoryBean();
        factory.setDataSource(dataSource);
        // Only entities in this package get tables, so FeatureEntity in content.entity is never
        // mapped.
        factory.setPackagesToScan("com.ro.lib.localization.entity");
        factory.setJpaVendorAdapter(new HibernateJpaVendorAdapter());
        factory.getJpaPropertyMap().put("hibernate.dialect", "org.hibernate.dialect.MariaDB103Dialect");
        // "update" makes Hibernate create or alter the tables to match the entities at startup,
        // without dropping them, so rows outlive a run; this is why the tests delete them first.
        factory.getJpaPropertyMap().put("hibernate.hbm2ddl.auto", "update");
        return factory;
    }

    @Bean
    public JpaTransactionManager transactionManager(EntityManagerFactory entityManagerFactory) {
        // Spring Data repositories look up the bean named transactionManager by default, so the
        // method name matters.
        return new JpaTransactionManager(entityManagerFactory);
    }

    /** Looked up by LocalizationTag; falls back to the request's Accept-Language. */
    @Bean
    public SessionLocaleResolver localeResolver() {
        return new SessionLocaleResolver();
    }
}
