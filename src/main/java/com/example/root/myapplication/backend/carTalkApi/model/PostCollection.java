package com.example.root.myapplication.backend.carTalkApi.model;

/**
 * Model definition for PostCollection.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the carTalkApi.
 * </p>
 *
 */
@SuppressWarnings("javadoc")
public final class PostCollection extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.util.List<Post> items;

  /**
   * @return value or {@code null} for none
   */
  public java.util.List<Post> getItems() {
    return items;
  }

  /**
   * @param items items or {@code null} for none
   */
  public PostCollection setItems(java.util.List<Post> items) {
    this.items = items;
    return this;
  }

  @Override
  public PostCollection set(String fieldName, Object value) {
    return (PostCollection) super.set(fieldName, value);
  }

  @Override
  public PostCollection clone() {
    return (PostCollection) super.clone();
  }

}
