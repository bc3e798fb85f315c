/*
 * Declares the backend endpoints as a Retrofit interface. Login, token refresh and registration
 * return an ApiResponse carrying an AuthSession, order creation and restore return one carrying
 * OrderInfo, and the user updates return no body.
 */
package app.api;

import retrofit2.Call;

import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

import java.util.Map;

import pl.beltavia.chatai.api.ApiResponse;

/**
 * Each method maps one endpoint; its annotations mark the HTTP verb, the JSON body and
 * the path variable.
 */
public interface ChatApi {

    @POST("/user/login")
    Call<ApiResponse<AuthSession>> login(@Body LoginRequest request);

    @POST("/user/refresh")
    Call<ApiResponse<AuthSession>> refreshToken(@Body RefreshRequest request);

    @POST("/users")
    Call<ApiResponse<AuthSession>> registerUser(@Body DeviceInfo request);

    /**
     * These three PUT methods hit the same path and differ only in body: a UsageStats object, or a
     * map serialized by the converter.
     */
    @PUT("/users/{id}")
    Call<Void> updateUser(@Path("id") int userId, @Body UsageStats fields);

    @PUT("/users/{id}")
    Call<Void> updateUserFields(@Path("id") int userId, @Body Map<String, Object> fields);

    @PUT("/users/{id}")
    Call<Void> replaceUserFields(@Path("id") int userId, @Body Map<String, Object> fields);

    @POST("/orders")
    Call<ApiResponse<OrderInfo>> createOrder(@Body PurchaseRequest request);

    @POST("/orders/restore")
    Call<ApiResponse<OrderInfo>> restoreOrders(@Body PurchaseRequest request);
}
