package pl.beltavia.chatai.api;

/**
 * The backend's answer envelope: {"data": ...}.
 */
public final class ApiResponse<T> {
    private T data;

    /**
     * False both when "data" is missing and when it is JSON null.
     */
    public boolean dataExists() {
        return data != null;
    }

    public T getData() {
        return data;
    }
}
