package com.torvator.dependencedb.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method as an integration point with another system (kept for tools that scan the classes).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Integration {

    ModuleName moduleName();

    IntegrationName name();

    IntegrationType type();

    IntegrationMethod method();
}
