package co.misazo.app;

/**
 * Immutable. size is passed in separately and not derived from dataBase64 here.
 */
public final class NativeModels$MimeAttachment {
    public final String filename;
    public final String mimeType;
    public final String dataBase64;
    public final long size;

    public NativeModels$MimeAttachment(String filename, String mimeType, String dataBase64, long size) {
      this.filename = filename;
      this.mimeType = mimeType;
      this.dataBase64 = dataBase64;
      this.size = size;
    }
}
