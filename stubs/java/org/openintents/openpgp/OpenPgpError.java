package org.openintents.openpgp;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the OpenPGP provider API's error (org.openintents.openpgp, which no registry serves):
 * what the provider app says went wrong, handed back in a result intent.
 */
public class OpenPgpError implements Parcelable {
    public final String message;

    public OpenPgpError(String message) {
        this.message = message;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(message);
    }

    public static final Creator<OpenPgpError> CREATOR = new Creator<OpenPgpError>() {
        @Override
        public OpenPgpError createFromParcel(Parcel source) {
            return new OpenPgpError(source.readString());
        }

        @Override
        public OpenPgpError[] newArray(int size) {
            return new OpenPgpError[size];
        }
    };
}
