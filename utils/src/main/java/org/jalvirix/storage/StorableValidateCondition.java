package org.jalvirix.storage;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A rule the property value must meet, as a Condition in JSON form (for example
 * {"§regex":"^\\S+$"}). A failure is reported at level.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface StorableValidateCondition {
    String value();

    FailLevel level() default FailLevel.ERROR;

    String description() default "";
}
