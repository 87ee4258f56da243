/*
 * Writes one property of a bean into a JSP page, translated for the request's locale. For English
 * it reads the property straight from the bean. For other languages it finds the entity's real
 * class behind any Hibernate proxy, works out the topmost entity class name and the @Id value, and
 * reads or seeds a row in LocalizationRepository. The result is then trimmed to maxLength and
 * either HTML-escaped into the page or stored unescaped as a page attribute named by var.
 * beanClass is set in doStartTagInternal before getBeanBaseName and getBeanId read it.
 */
package com.ro.lib.localization.taglib;

import com.ro.lib.localization.entity.LocalizationEntity;
import com.ro.lib.localization.repo.LocalizationRepository;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.servlet.http.HttpServletRequest;

import lombok.Data;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.proxy.HibernateProxyHelper;
import org.springframework.web.servlet.i18n.AbstractLocaleResolver;
import org.springframework.web.servlet.tags.RequestContextAwareTag;
import org.springframework.web.util.HtmlUtils;

@Data
public class LocalizationTag extends RequestContextAwareTag {
    private static final long serialVersionUID = 5847160847589655051L;

    private Object bean;
    private String property;
    /**
     * Zero or less disables trimming; a positive value keeps maxLength - 3 characters plus "...",
     * so maxLength 10 on a 15-character text gives 7 characters plus "...".
     */
    private int maxLength;
    private String var;
    /**
     * Real class of bean behind any Hibernate proxy; assigned only on the non-English path and
     * read by getBeanBaseName and getBeanId.
     */
    private Class<? extends Object> beanClass;

    /**
     * Keys are the fully qualified topmost entity class name, a dot, and the property; only these
     * pairs are looked up in the repository, and any other pair returns the raw bean value.
     */
    private final static Set<String> translationsSet = new HashSet<String>() {
        private static final long serialVersionUID = 2891479844063745746L;

        {
            add("com.ro.lib.common.entity.contact.AddressEntity.streetName");
            add("com.ro.lib.content.entity.PlaceEntity.about");
            add("com.ro.lib.content.entity.PlaceEntity.headline");
            add("com.ro.lib.content.entity.PlaceEntity.name");
            add("com.ro.lib.content.entity.PlaceEntity.dressCode");
            add("com.ro.lib.content.entity.PlaceEntity.diningStyle");
            add("com.ro.lib.common.entity.contact.CityEntity.displayName");
            add("com.ro.lib.common.entity.contact.CountryEntity.displayName");
            add("com.ro.lib.common.entity.contact.NeighborhoodEntity.displayName");
            add("com.ro.lib.common.entity.client.ClientVisitAttributeEntity.label");
            add("com.ro.lib.content.entity.FeatureEntity.name");
            add("com.ro.lib.content.entity.promotion.PromotionEntity.title");
            add("com.ro.lib.content.entity.promotion.PromotionEntity.summary");
            add("com.ro.lib.content.entity.promotion.PromotionEntity.description");
            add("com.ro.lib.content.entity.restaurant.CuisineEntity.name");
            add("com.ro.lib.content.entity.restaurant.DiningStyleEntity.name");
            add("com.ro.lib.content.entity.list.PlaceListEntity.title");
            add("com.ro.lib.content.entity.list.PlaceListEntity.headline");
            add("com.ro.lib.content.entity.list.PlaceListEntity.description");
            add("com.ro.lib.content.entity.list.PlaceListEntryEntity.title");
            add("com.ro.lib.content.entity.list.PlaceListEntryEntity.description");
            add("com.ro.lib.outlet.entity.OutletEntity.disclaimer");
            add("com.ro.lib.outlet.entity.AreaEntity.name");
        }
    };

    @Override
    protected int doStartTagInternal() throws Exception {
        Locale locale = getLocale();
        
        String output = "";

        // English is treated as the source language; if reading the property fails, the stack
        // trace is printed and output stays "".
        if ("en".equals(locale.getLanguage())) {
            try {
                output = BeanUtils.getProperty(bean, property);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            // The helper gives the underlying class without loading the proxy, so the name matches
            // the mapped entity rather than a generated proxy subclass.
            beanClass = HibernateProxyHelper.getClassWithoutInitializingProxy(bean);
            output = getLocalizedValue(locale);
        }

        // A null property or localized value becomes "", so the length check and escaping below
        // work on a string.
        if (output == null)
            output = "";

        // trim if necessary
        if (maxLength > 0 && output.length() > maxLength) {
            output = output.substring(0, maxLength - 3) + "...";
        }

        // set variable
        if (StringUtils.isEmpty(var)) {
            // Escaping happens only when writing to the page; the attribute set under var holds
            // raw text.
            pageContext.getOut().append(HtmlUtils.htmlEscape(output));
        } else {
            pageContext.setAttribute(var, output);
        }

        // The tag body is never evaluated.
        return SKIP_BODY;
    }

    private Locale getLocale() {
        // Uses the application's own locale resolver, looked up by the bean name "localeResolver".
        AbstractLocaleResolver localeResolver = (AbstractLocaleResolver) getRequestContext().getWebApplicationContext().getBean("localeResolver");

        return localeResolver.resolveLocale((HttpServletRequest) pageContext.getRequest());
    }

    private String getLocalizedValue(Locale locale) throws Exception {
        // Grab the localization repository
        LocalizationRepository localizationRepository = getRequestContext().getWebApplicationContext().getBean(LocalizationRepository.class);

        // gather required information
        String beanName = getBeanBaseName();
        // getBeanId falls back to "no-id" when no @Id field is found or reading it fails.
        String rowIdentifier = getBeanId();
        String originalValue = BeanUtils.getProperty(bean, property);
        
        // An empty source value skips the repository and returns "".
        if (StringUtils.isEmpty(originalValue)) {
            return "";
        }
        
        if (!isTranslatable(beanName, property)) {
            return originalValue;
        }

        // get localized value
        LocalizationEntity entity = localizationRepository.findOne(beanName, property, rowIdentifier, locale.getLanguage().toLowerCase());
        
        // The first request in a language seeds a row whose value is the source text, so
        // untranslated text shows until someone edits it; if the save fails, the trace is printed
        // and the seeded value is still returned.
        if (entity == null) {
            entity = new LocalizationEntity();
            entity.setBeanName(beanName);
            entity.setRowIdentifier(rowIdentifier);
            entity.setHumanEdited(false);
            entity.setProperty(property);
            entity.setValue(originalValue);
            entity.setOriginal(originalValue);
            entity.setLanguage(locale.getLanguage());

            try {
                localizationRepository.saveAndFlush(entity);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // When the source text has changed since the row was recorded, the edit and review
            // flags are cleared and original is updated. The stored value is kept, so the old
            // translation still shows.
            if (!StringUtils.equals(entity.getOriginal(), originalValue)) {
                entity.setHumanEdited(false);
                entity.setHumanReview(false);
                entity.setOriginal(originalValue);
                
                try {
                    localizationRepository.saveAndFlush(entity);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return entity.getValue();
    }

    private String getBeanBaseName() {
        Class<? extends Object> tmpClass = beanClass;

        // Climbs while the superclass carries @Entity, stopping at the topmost entity; for C
        // extends entity B extends plain A, the result is B's name.
        while (tmpClass != Object.class && tmpClass.getSuperclass().isAnnotationPresent(Entity.class)) {
            tmpClass = tmpClass.getSuperclass();
        }

        return tmpClass.getName();
    }

    private String getBeanId() {
        try {
            Class<? extends Object> tmpClass = beanClass;

            // Scans declared fields from the concrete class upward, and the first @Id field found
            // wins; its value is read through the bean's getter.
            while (tmpClass != Object.class) {
                Field[] fields = tmpClass.getDeclaredFields();
                
                for (Field field : fields) {
                    if (field.getAnnotation(Id.class) != null) {
                        return BeanUtils.getProperty(bean, field.getName()).toString();
                    }
                }

                tmpClass = tmpClass.getSuperclass();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return "no-id";
    }

    private boolean isTranslatable(String beanName, String property) {
        // Builds the same "class.property" key form used in translationsSet.
        if (translationsSet.contains(beanName + '.' + property)) {
            return true;
        }
        return false;
    }
}
