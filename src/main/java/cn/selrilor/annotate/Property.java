/*
 * Runtime-visible annotation for fields, methods and parameters, carrying one optional string
 * value that is empty by default.
 */
package cn.selrilor.annotate;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
public @interface Property {

    String value() default "";
}
