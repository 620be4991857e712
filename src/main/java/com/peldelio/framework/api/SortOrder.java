/*
 * Sort directions: Asc for ascending and Desc for descending.
 */
package com.peldelio.framework.api;

public enum SortOrder {

  Asc,
  Desc

}
