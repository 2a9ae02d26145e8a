/*
 * Records one page view: an optional content GUID, display block id and partner module id, stamped
 * with the time it was created. The same fields can be written as a pageview XML element, stored
 * into ContentValues under fixed column names, or read back from a ValueSource. A null id is
 * stored as null and read back as null, because a missing id loads as -1.
 */
package com.garrotor.capi;

import android.content.ContentValues;

import java.io.IOException;
import java.util.Date;

import org.xmlpull.v1.XmlSerializer;

class PageView {

  private static final String CONTENT_GUID = "contentGuid";
  private static final String DISPLAY_BLOCK_ID = "displayBlockId";
  private static final String PARTNER_MODULE_ID = "partnerModuleId";
  private Date time;
  private String contentGuid;
  private Integer partnerModuleId;
  private Integer displayBlockId;

  public PageView(String contentGuid, Integer displayBlockId, Integer partnerModuleId) {
    this.contentGuid = contentGuid;
    this.partnerModuleId = partnerModuleId;
    this.displayBlockId = displayBlockId;
    this.time = new Date();
  }

  public PageView() {
    this(null, null, null);
  }

  public void setTime(Date time) {
    this.time = time;
  }

  public Date getTime() {
    return time;
  }

  /**
   * Writes the whole record as a single cbmt_id attribute whose value is the comma-joined string
   * from toString.
   */
  public void save(XmlSerializer serializer) throws IOException {
    serializer.startTag(VerveUtils.PAGE_VIEW_HISTORY_NS, "pageview");
    serializer.attribute(null, "cbmt_id", toString());
    serializer.endTag(VerveUtils.PAGE_VIEW_HISTORY_NS, "pageview");
  }

  /**
   * Fields are joined in a fixed order: GUID, display block id, partner module id, then the ISO
   * time. Null parts are left empty, so GUID "a", block 5 and no module give "a,5,," followed by
   * the time. Ampersands in the GUID are replaced with "&amp" before joining.
   */
  @Override
  public String toString() {
    StringBuilder res = new StringBuilder();
    res.append(contentGuid == null ? "" : contentGuid.replaceAll("&", "&amp"));
    res.append(',');
    res.append(displayBlockId == null ? "" : displayBlockId);
    res.append(',');
    res.append(partnerModuleId == null ? "" : partnerModuleId);
    res.append(',');
    res.append(VerveUtils.toISO(time));
    return res.toString();
  }

  public void save(ContentValues values) {
    values.put(CONTENT_GUID, contentGuid);
    values.put(DISPLAY_BLOCK_ID, displayBlockId);
    values.put(PARTNER_MODULE_ID, partnerModuleId);
    values.put("time", VerveUtils.toISO(time));
  }

  /**
   * A missing id, or a stored -1, reads back as null. A missing time is passed to fromIso as null.
   */
  public void load(ValueSource source) {
    contentGuid = source.getValue(CONTENT_GUID, null);
    int tmp = source.getInt(DISPLAY_BLOCK_ID, -1);
    displayBlockId = tmp == -1 ? null : tmp;
    tmp = source.getInt(PARTNER_MODULE_ID, -1);
    partnerModuleId = tmp == -1 ? null : tmp;
    time = VerveUtils.fromIso(source.getValue("time", null));
  }
}
