/*
 * Holds one camera's attributes, location and region details as a mutable bean, with accessors,
 * equals, hashCode and toString generated by Lombok's @Data.
 */
package com.torvotix.hikcamera.models;

import java.util.Date;
import lombok.Data;

@Data
public class CameraInfo {

  private String indexCode;
  private String regionIndexCode;
  private String name;
  private String parentIndexCode;

  private String longitude;
  private String latitude;
  /**
   * Primitive int fields read as 0 when never set, while unset String and Date fields stay null.
   */
  private int cameraType;
  private String installLocation;
  private int chanNum;
  private String dacIndexCode;
  private String capability;
  private String channelType;
  private String decodeTag;
  private String resourceType;
  private Date createTime;
  private Date updateTime;
  private int sort;
  private int disOrder;
  private String cameraRelateTalk;
  private int transType;
  private String treatyType;
  private int cascadeType;
  private String regionName;
  private String regionPath;
  private String regionPathName;
}
