package app.api;

import e8.f_2;

import g8.a_2;
import g8.o;
import g8.p_2;
import g8.s_2;

import java.util.Map;

import pl.beltavia.chatai.api.ApiResponse;

/**
 * Each method maps one endpoint; single-letter annotations mark the HTTP verb, the JSON body and
 * the path variable.
 */
public interface ChatApi {

    @o("/user/login")
    f_2<ApiResponse<AuthSession>> login(@a_2 LoginRequest request);

    @o("/user/refresh")
    f_2<ApiResponse<AuthSession>> refreshToken(@a_2 RefreshRequest request);

    @o("/users")
    f_2<ApiResponse<AuthSession>> registerUser(@a_2 RegisterUserRequest request);

    /**
     * These three calls share one path and verb and differ only in the body type.
     */
    @p_2("/users/{id}")
    f_2<Void> updateUser(@s_2("id") int userId, @a_2 UpdateUserRequest fields);

    @p_2("/users/{id}")
    f_2<Void> updateUserFields(@s_2("id") int userId, @a_2 Map<String, Object> fields);

    @p_2("/users/{id}")
    f_2<Void> replaceUserFields(@s_2("id") int userId, @a_2 Map<String, Object> fields);

    /**
     * Order creation and restore share PurchaseRequest, so both bodies carry the signed timestamp
     * and hash.
     */
    @o("/orders")
    f_2<ApiResponse<OrderInfo>> createOrder(@a_2 PurchaseRequest request);

    @o("/orders/restore")
    f_2<ApiResponse<OrderInfo>> restoreOrders(@a_2 PurchaseRequest request);
}
