package com.garnolor.lib.securityutil.spring.encryptionstarter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Spring qualifier; RUNTIME retention is needed so Spring can read the marker by reflection at
 * startup.
 */
@Qualifier
@Retention(RetentionPolicy.RUNTIME)
@Target({
    ElementType.METHOD, ElementType.PARAMETER, ElementType.FIELD, ElementType.TYPE
})
public @interface PropertiesEncryptionKeyProvider {
}
