package c.q;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseIntArray;

import androidx.collection.ArrayMap;
import androidx.versionedparcelable.VersionedParcel;

import java.lang.reflect.Method;

/**
 * Reads and writes a Parcel as fields that each start with a size int and an id int. The size
 * counts from the size int itself, so it includes that 8-byte header.
 */
public class a extends VersionedParcel {
    public final int g;
    public final Parcel e;
    public final String h;
    public final int f;
    public final SparseIntArray d = new SparseIntArray();
    public int i = -1;
    public int j = 0;
    public int k = -1;

    public a(Parcel parcel) {
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new ArrayMap<String, Method>(), new ArrayMap<String, Method>(), new ArrayMap<String, Class>());
    }

    public a(Parcel parcel, int start, int end, String prefix, ArrayMap<String, Method> readCache, ArrayMap<String, Method> writeCache, ArrayMap<String, Class> parcelCache) {
        super(readCache, writeCache, parcelCache);
        this.e = parcel;
        this.f = start;
        this.g = end;
        this.j = this.f;
        this.h = prefix;
    }

    // Patches the size of the field that is still open.
    @Override
    public void closeField() {
        // A value of -1 means no field has been opened yet, so there is nothing to patch.
        int fieldId = this.i;
        if (fieldId >= 0) {
            int pos = this.d.get(fieldId);
            int pos2 = this.e.dataPosition();
            this.e.setDataPosition(pos);
            // Example: placeholder at 100 and position now at 120 gives a size of 20, header
            // included.
            this.e.writeInt(pos2 - pos);
            this.e.setDataPosition(pos2);
        }
    }

    @Override
    public VersionedParcel createSubParcel() {
        Parcel parcel = this.e;
        // The child spans from here to the end of the current field. If no field has been read yet
        // (j == f), it spans to this parcel's end instead.
        return new a(parcel, parcel.dataPosition(), this.j == this.f ? this.g : this.j, this.h + "  ", this.mReadCache, this.mWriteCache, this.mParcelizerCache);
    }

    // Scans forward until the field with the given id is found or passed.
    @Override
    public boolean readField(int fieldId) {
        while (true) {
            int position = this.j;
            if (position < this.g) {
                int currentId = this.k;
                if (currentId == fieldId) {
                    return true;
                }
                // Ids are compared as decimal strings, so 10 sorts before 9. The starting id of -1
                // sorts before any non-negative id.
                if (String.valueOf(currentId).compareTo(String.valueOf(fieldId)) > 0) {
                    return false;
                }
                this.e.setDataPosition(this.j);
                int size = this.e.readInt();
                this.k = this.e.readInt();
                // Because size includes the header, j lands on the next field's size int.
                this.j += size;
            } else {
                return this.k == fieldId;
            }
        }
    }

    // Writes a size placeholder and the field id; the size is patched later in closeField().
    @Override
    public void setOutputField(int fieldId) {
        // Closes the previous field first, so only one size is ever pending.
        closeField();
        this.i = fieldId;
        this.d.put(fieldId, this.e.dataPosition());
        this.e.writeInt(0);
        this.e.writeInt(fieldId);
    }

    // The remaining values go to and come from the Parcel as they are.
    @Override
    public void writeByteArray(byte[] b) {
        writeByteArray(b, 0, b == null ? 0 : b.length);
    }

    @Override
    public void writeByteArray(byte[] b, int offset, int len) {
        if (b == null) {
            this.e.writeInt(-1);
        } else {
            this.e.writeInt(len);
            this.e.writeByteArray(b, offset, len);
        }
    }

    @Override
    public void writeCharSequence(CharSequence charSequence) {
        TextUtils.writeToParcel(charSequence, this.e, 0);
    }

    @Override
    public void writeInt(int val) {
        this.e.writeInt(val);
    }

    @Override
    public void writeLong(long val) {
        this.e.writeLong(val);
    }

    @Override
    public void writeFloat(float val) {
        this.e.writeFloat(val);
    }

    @Override
    public void writeDouble(double val) {
        this.e.writeDouble(val);
    }

    @Override
    public void writeString(String val) {
        this.e.writeString(val);
    }

    @Override
    public void writeStrongBinder(IBinder val) {
        this.e.writeStrongBinder(val);
    }

    @Override
    public void writeParcelable(Parcelable p) {
        this.e.writeParcelable(p, 0);
    }

    @Override
    public void writeBoolean(boolean val) {
        this.e.writeInt(val ? 1 : 0);
    }

    @Override
    public void writeStrongInterface(IInterface val) {
        this.e.writeStrongInterface(val);
    }

    @Override
    public void writeBundle(Bundle val) {
        this.e.writeBundle(val);
    }

    @Override
    public int readInt() {
        return this.e.readInt();
    }

    @Override
    public long readLong() {
        return this.e.readLong();
    }

    @Override
    public float readFloat() {
        return this.e.readFloat();
    }

    @Override
    public double readDouble() {
        return this.e.readDouble();
    }

    @Override
    public String readString() {
        return this.e.readString();
    }

    @Override
    public IBinder readStrongBinder() {
        return this.e.readStrongBinder();
    }

    @Override
    public byte[] readByteArray() {
        int len = this.e.readInt();
        if (len < 0) {
            return null;
        }
        byte[] bytes = new byte[len];
        this.e.readByteArray(bytes);
        return bytes;
    }

    @Override
    public CharSequence readCharSequence() {
        return TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(this.e);
    }

    @Override
    @SuppressWarnings("TypeParameterUnusedInFormals")
    public <T extends Parcelable> T readParcelable() {
        return this.e.readParcelable(getClass().getClassLoader());
    }

    @Override
    public Bundle readBundle() {
        return this.e.readBundle(getClass().getClassLoader());
    }

    @Override
    public boolean readBoolean() {
        return this.e.readInt() != 0;
    }
}
