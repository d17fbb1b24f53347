package com.example.root.myapplication.backend.carTalkApi;

import com.example.root.myapplication.backend.carTalkApi.model.Post;
import com.example.root.myapplication.backend.carTalkApi.model.PostCollection;

/**
 * Service definition for CarTalkApi (v1).
 *
 * <p> The Cloud Endpoints client of the app's App Engine backend: one request class for each call
 * the app makes. The parameters travel in the REST path, which the base class expands from the
 * request's {@code @Key} fields.
 * </p>
 *
 */
@SuppressWarnings("javadoc")
public class CarTalkApi extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient {

  private static final String DEFAULT_ROOT_URL = "https://api-backend.example/_ah/api/";

  private static final String DEFAULT_SERVICE_PATH = "carTalkApi/v1/";

  CarTalkApi(Builder builder) {
    super(builder);
  }

  /**
   * Lists the posts made within the last {@code timeRange} minutes and within {@code distance}
   * metres of the position.
   */
  public GetPosts getPosts(int timeRange, float latitude, float longitude, int distance) throws java.io.IOException {
    GetPosts result = new GetPosts(timeRange, latitude, longitude, distance);
    initialize(result);
    return result;
  }

  public class GetPosts extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest<PostCollection> {

    private static final String REST_PATH = "getPosts/{timeRange}/{latitude}/{longitude}/{distance}";

    @com.google.api.client.util.Key
    private java.lang.Integer timeRange;

    @com.google.api.client.util.Key
    private java.lang.Float latitude;

    @com.google.api.client.util.Key
    private java.lang.Float longitude;

    @com.google.api.client.util.Key
    private java.lang.Integer distance;

    protected GetPosts(int timeRange, float latitude, float longitude, int distance) {
      super(CarTalkApi.this, "GET", REST_PATH, null, PostCollection.class);
      this.timeRange = timeRange;
      this.latitude = latitude;
      this.longitude = longitude;
      this.distance = distance;
    }
  }

  /**
   * Stores a new post at the position and returns it with its key and date.
   */
  public CreatePostMsg createPostMsg(String content, float latitude, float longitude, String userName, String userId) throws java.io.IOException {
    CreatePostMsg result = new CreatePostMsg(content, latitude, longitude, userName, userId);
    initialize(result);
    return result;
  }

  public class CreatePostMsg extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest<Post> {

    private static final String REST_PATH = "createPostMsg/{content}/{latitude}/{longitude}/{userName}/{userId}";

    @com.google.api.client.util.Key
    private java.lang.String content;

    @com.google.api.client.util.Key
    private java.lang.Float latitude;

    @com.google.api.client.util.Key
    private java.lang.Float longitude;

    @com.google.api.client.util.Key
    private java.lang.String userName;

    @com.google.api.client.util.Key
    private java.lang.String userId;

    protected CreatePostMsg(String content, float latitude, float longitude, String userName, String userId) {
      super(CarTalkApi.this, "POST", REST_PATH, null, Post.class);
      this.content = content;
      this.latitude = latitude;
      this.longitude = longitude;
      this.userName = userName;
      this.userId = userId;
    }
  }

  /**
   * Sets the message count of the post with the given key id.
   */
  public UpdatePostMsg updatePostMsg(String id, int count) throws java.io.IOException {
    UpdatePostMsg result = new UpdatePostMsg(id, count);
    initialize(result);
    return result;
  }

  public class UpdatePostMsg extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest<Void> {

    private static final String REST_PATH = "updatePostMsg/{id}/{count}";

    @com.google.api.client.util.Key
    private java.lang.String id;

    @com.google.api.client.util.Key
    private java.lang.Integer count;

    protected UpdatePostMsg(String id, int count) {
      super(CarTalkApi.this, "PUT", REST_PATH, null, Void.class);
      this.id = id;
      this.count = count;
    }
  }

  /**
   * Builder for {@link CarTalkApi}.
   */
  public static final class Builder extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient.Builder {

    public Builder(com.google.api.client.http.HttpTransport transport, com.google.api.client.json.JsonFactory jsonFactory,
        com.google.api.client.http.HttpRequestInitializer httpRequestInitializer) {
      super(transport, jsonFactory, DEFAULT_ROOT_URL, DEFAULT_SERVICE_PATH, httpRequestInitializer, false);
    }

    @Override
    public CarTalkApi build() {
      return new CarTalkApi(this);
    }

    @Override
    public Builder setRootUrl(String rootUrl) {
      return (Builder) super.setRootUrl(rootUrl);
    }
  }
}
