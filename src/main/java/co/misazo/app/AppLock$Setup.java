package co.misazo.app;

/**
 * Returned by setup; the DEK is left unzeroed for the caller.
 */
public final class AppLock$Setup {
  public final String recoveryCode;
  public final byte[] dek;

  public AppLock$Setup(String recoveryCode, byte[] dek) {
    this.recoveryCode = recoveryCode;
    this.dek = dek;
  }
}
