package com.jalnerio.meetfriends.locationservice;

import com.google.gson.GsonBuilder;

/**
 * Internal singleton to provide an accessor to a static instance of a Gson object.
 */
public class Gson {

  private static final com.google.gson.Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

  /**
   * Gets a Gson instance which only handles fields annotated with
   * {@link com.google.gson.annotations.Expose Expose}.
   *
   * @return A Gson instance.
   */
  public static com.google.gson.Gson get() {
    return gson;
  }

}
