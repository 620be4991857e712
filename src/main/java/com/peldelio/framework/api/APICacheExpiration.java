/*
 * Marks a model class with the maximum age of its cached API results, read by API.getCacheMaxAge.
 */
package com.peldelio.framework.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface APICacheExpiration {
  /**
   * Defaults to 24*60*60*1000 = 86,400,000; a class without the annotation gets 0 from
   * API.getCacheMaxAge instead.
   */
  long value() default 24 * 60 * 60 * 1000;
}
