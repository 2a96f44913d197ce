package co.misazo.app;

public final class ApiClient$ApiException extends Exception {
  public final int statusCode;

  public ApiClient$ApiException(int statusCode, String message) {
    // A null or empty message is replaced by text built from the status code.
    super((message == null || message.isEmpty()) ? "request_failed_" + statusCode : message);
    this.statusCode = statusCode;
  }
}
