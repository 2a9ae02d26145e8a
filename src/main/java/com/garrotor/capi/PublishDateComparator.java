/*
 * Sorts content items newest first by comparing the second item's publish date to the first's; a
 * null date throws.
 */
package com.garrotor.capi;

import java.util.Comparator;
import java.util.Date;

public class PublishDateComparator implements Comparator<ContentItem> {
  @Override
  public int compare(ContentItem object1, ContentItem object2) {
    Date d1 = object1.getPubDate();
    Date d2 = object2.getPubDate();
    return d2.compareTo(d1);
  }
}
