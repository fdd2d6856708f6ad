/*
 * Whether a collection is private or shared.
 */
package com.calvitra.rag.domain;

public enum CollectionVisibility {
  PRIVATE, SHARED;
}
