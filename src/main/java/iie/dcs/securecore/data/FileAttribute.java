/*
 * Describes a file by name, size, and read and write rights values, and carries them through a
 * Parcel. writeToParcel and readFromParcel share the fixed order name, size, read rights, write
 * rights; changing one without the other shifts values into the wrong fields. toString joins them
 * as, for example, "FileName:a, FileSize:3, ReadRight:0, WriteRight:0. ".
 */
package iie.dcs.securecore.data;

import android.os.Parcel;
import android.os.Parcelable;

public final class FileAttribute implements Parcelable
{
    public static final Creator CREATOR = new FileAttributeCreator();

    private String mFileName = "";
    private int mFileSize = 0;
    private int mReadRights = 0;
    private int mWriteRights = 0;

    public FileAttribute() {
        mFileName = "";
    }

    public FileAttribute(Parcel parcel) {
        readFromParcel(parcel);
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    public final String getFileName() {
        return mFileName;
    }

    public final int getFileSize() {
        return mFileSize;
    }

    public final int getReadRights() {
        return mReadRights;
    }

    public final int getWriteRights() {
        return mWriteRights;
    }

    public final void readFromParcel(Parcel source) {
        // A null name written by writeString comes back as null here, unlike the empty name the
        // no-argument constructor sets.
        mFileName = source.readString();
        mFileSize = source.readInt();
        mReadRights = source.readInt();
        mWriteRights = source.readInt();
    }

    public final void setFileName(String fileName) {
        mFileName = fileName;
    }

    public final void setFileSize(int fileSize) {
        mFileSize = fileSize;
    }

    public final void setReadRights(int rights) {
        mReadRights = rights;
    }

    public final void setWriteRights(int rights) {
        mWriteRights = rights;
    }

    @Override
    public final String toString() {
        String sResult = "";
        sResult += "FileName:" + mFileName + ", ";
        sResult += "FileSize:" + mFileSize + ", ";
        sResult += "ReadRight:" + mReadRights + ", ";
        sResult += "WriteRight:" + mWriteRights + ". ";

        return sResult;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mFileName);
        dest.writeInt(mFileSize);
        dest.writeInt(mReadRights);
        dest.writeInt(mWriteRights);
    }
}
