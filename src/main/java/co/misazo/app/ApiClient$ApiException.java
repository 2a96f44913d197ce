package co.misazo.app;

import androidx.room.migration.AutoMigrationSpec$_CC;

public final class ApiClient$ApiException extends Exception {
  public final int statusCode;

  public ApiClient$ApiException(int statusCode, String message) {
    // A null or empty message is replaced by text built from the status code.
    super((message == null || message.isEmpty()) ? AutoMigrationSpec$_CC.m(statusCode, "request_failed_") : message);
    this.statusCode = statusCode;
  }
}
