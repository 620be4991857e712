/*
 * Comparison operators a Filter applies to its name and value.
 */
package com.peldelio.framework.api;

public enum FilterType {

  Equals,
  NotEquals,
  Like,
  In,
  NotIn,
  Greater,
  Less,
  From,
  To

}
