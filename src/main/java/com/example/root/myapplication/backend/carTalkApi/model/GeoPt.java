package com.example.root.myapplication.backend.carTalkApi.model;

/**
 * Model definition for GeoPt.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the carTalkApi.
 * </p>
 *
 */
@SuppressWarnings("javadoc")
public final class GeoPt extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.lang.Float latitude;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.lang.Float longitude;

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Float getLatitude() {
    return latitude;
  }

  /**
   * @param latitude latitude or {@code null} for none
   */
  public GeoPt setLatitude(java.lang.Float latitude) {
    this.latitude = latitude;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Float getLongitude() {
    return longitude;
  }

  /**
   * @param longitude longitude or {@code null} for none
   */
  public GeoPt setLongitude(java.lang.Float longitude) {
    this.longitude = longitude;
    return this;
  }

  @Override
  public GeoPt set(String fieldName, Object value) {
    return (GeoPt) super.set(fieldName, value);
  }

  @Override
  public GeoPt clone() {
    return (GeoPt) super.clone();
  }

}
