/*
 * Login request body with no annotations, so a field-name serializer such as Gson writes these
 * snake_case names as keys.
 */
package com.calbetro.zagolive.network.room.model;

public class UserLoginRequest {
    public String firebase_id;
    public String email;
    public String name;
    public String auth_type;

    public String device_name;
    public String device_type;
    public String device_uuid;
    public String fcm_token;
    public String profile_img;
    public String user_bio;
}
