/*
 * Frames each field of a VersionedParcel inside an Android Parcel so that a reader can skip the
 * fields it does not ask for. Writing goes setOutputField, then the typed write calls. closeField
 * patches the previous field's size when the next field opens, and the caller must call it once
 * more after the last field. Reading goes readField, which walks headers from nextRead until it
 * meets or passes the id, then the typed read calls. readField stops at the first header whose id
 * compares past the one asked for, so fields must be written in the order readers ask for them;
 * createSubParcel gives a child the same Parcel and caches.
 */
package app.parcel;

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
public class VersionedParcelParcel extends VersionedParcel {
    /**
     * Reading stops here: readField treats a header at or beyond end as absent.
     */
    public final int end;
    public final Parcel parcel;
    /**
     * Grows by two spaces for each nested createSubParcel.
     */
    public final String prefix;
    /**
     * Start position; createSubParcel compares nextRead with it to tell whether any header has
     * been read yet.
     */
    public final int offset;
    /**
     * Maps a field id to the position of its size placeholder; setOutputField fills it and
     * closeField reads it back. Writing the same id twice keeps only the later position.
     */
    public final SparseIntArray positionLookup = new SparseIntArray();
    /**
     * Id of the field whose size is still a placeholder, or -1 before the first setOutputField.
     */
    public int currentField = -1;
    /**
     * Position of the next header readField will parse; each parse advances it by that field's
     * size.
     */
    public int nextRead = 0;
    /**
     * Id from the last header parsed, so a repeated readField for the same id returns true without
     * moving.
     */
    public int readFieldId = -1;

    /**
     * Covers the Parcel from its current position to its data size, with new caches that are not
     * shared with any other instance.
     */
    public VersionedParcelParcel(Parcel parcel) {
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new ArrayMap<String, Method>(), new ArrayMap<String, Method>(), new ArrayMap<String, Class>());
    }

    /**
     * Used by createSubParcel so a child shares the Parcel and the caches but covers only start to
     * end.
     */
    public VersionedParcelParcel(Parcel parcel, int start, int end, String prefix, ArrayMap<String, Method> readCache, ArrayMap<String, Method> writeCache, ArrayMap<String, Class> parcelCache) {
        super(readCache, writeCache, parcelCache);
        this.parcel = parcel;
        this.offset = start;
        this.end = end;
        // Reading begins at start, and readFieldId stays -1 because no header has been parsed.
        this.nextRead = this.offset;
        this.prefix = prefix;
    }

    // Patches the size of the field that is still open.
    @Override
    public void closeField() {
        // A currentField of -1 means no field has been opened yet, so there is nothing to patch.
        int fieldId = this.currentField;
        if (fieldId >= 0) {
            // SparseIntArray.get returns 0 for an id that was never put, but setOutputField stores
            // this position in the same call that sets currentField.
            int pos = this.positionLookup.get(fieldId);
            // Remembers where writing stopped so it can resume after the patch.
            int pos2 = this.parcel.dataPosition();
            this.parcel.setDataPosition(pos);
            // Example: placeholder at 100 and position now at 120 gives a size of 20, header
            // included.
            this.parcel.writeInt(pos2 - pos);
            // Restores the write position; without this, the next write would overwrite the field
            // body just after the size int.
            this.parcel.setDataPosition(pos2);
        }
    }

    /**
     * The child shares the Parcel, so its reads move the parent's position too. It starts wherever
     * the Parcel is now, which after a readField is the start of that field's value.
     */
    @Override
    public VersionedParcel createSubParcel() {
        // The child spans from here to the end of the current field. If no field has been read yet
        // (nextRead == offset), it spans to this parcel's end instead.
        return new VersionedParcelParcel(this.parcel, this.parcel.dataPosition(), this.nextRead == this.offset ? this.end : this.nextRead, this.prefix + "  ", this.mReadCache, this.mWriteCache, this.mParcelizerCache);
    }

    // Scans forward until the field with the given id is found or passed.
    @Override
    public boolean readField(int fieldId) {
        // Each pass either answers from the last parsed header or parses one more header and skips
        // to the one after it.
        while (true) {
            int position = this.nextRead;
            if (position < this.end) {
                int currentId = this.readFieldId;
                if (currentId == fieldId) {
                    return true;
                }
                // Ids are compared as decimal strings, so 10 sorts before 9. The starting id of -1
                // sorts before any non-negative id.
                if (String.valueOf(currentId).compareTo(String.valueOf(fieldId)) > 0) {
                    return false;
                }
                // Jumps to the header, so it does not matter where the last typed read left the
                // Parcel.
                this.parcel.setDataPosition(this.nextRead);
                // After these two reads the Parcel sits at the start of the field's value, ready
                // for the typed read that follows a true result.
                int size = this.parcel.readInt();
                this.readFieldId = this.parcel.readInt();
                // Because size includes the header, nextRead lands on the next field's size int.
                this.nextRead += size;
            } else {
                // Past the end bound, only a header parsed earlier can match; asking again for the
                // last field already parsed still returns true.
                return this.readFieldId == fieldId;
            }
        }
    }

    // Writes a size placeholder and the field id; the size is patched later in closeField().
    @Override
    public void setOutputField(int fieldId) {
        // Closes the previous field first, so only one size is ever pending.
        closeField();
        // Set together with the position below, so the closeField call made by the next
        // setOutputField patches this field.
        this.currentField = fieldId;
        // Position of the size int, which closeField later overwrites.
        this.positionLookup.put(fieldId, this.parcel.dataPosition());
        // Example: starting at 0, the size goes at 0, the id at 4 and the value from 8; with one
        // int value, closeField later writes 12.
        this.parcel.writeInt(0);
        this.parcel.writeInt(fieldId);
    }

    // The remaining values go to and come from the Parcel as they are.
    @Override
    public void writeByteArray(byte[] b) {
        // For null the length argument is not used, because the three-argument form writes -1
        // instead.
        writeByteArray(b, 0, b == null ? 0 : b.length);
    }

    @Override
    public void writeByteArray(byte[] b, int offset, int len) {
        // -1 marks null, so readByteArray can tell it apart from an empty array, which writes 0.
        if (b == null) {
            this.parcel.writeInt(-1);
        } else {
            // This length comes on top of the one Parcel.writeByteArray writes itself.
            // readByteArray reads this one to size the array, and Parcel.readByteArray then checks
            // its own length against it.
            this.parcel.writeInt(len);
            this.parcel.writeByteArray(b, offset, len);
        }
    }

    @Override
    public void writeCharSequence(CharSequence charSequence) {
        // Read back by readCharSequence through TextUtils.CHAR_SEQUENCE_CREATOR, so the two must
        // stay paired.
        TextUtils.writeToParcel(charSequence, this.parcel, 0);
    }

    @Override
    public void writeInt(int val) {
        this.parcel.writeInt(val);
    }

    @Override
    public void writeLong(long val) {
        this.parcel.writeLong(val);
    }

    @Override
    public void writeFloat(float val) {
        this.parcel.writeFloat(val);
    }

    @Override
    public void writeDouble(double val) {
        this.parcel.writeDouble(val);
    }

    @Override
    public void writeString(String val) {
        this.parcel.writeString(val);
    }

    @Override
    public void writeStrongBinder(IBinder val) {
        this.parcel.writeStrongBinder(val);
    }

    @Override
    public void writeParcelable(Parcelable p) {
        // Parcel writes the class name before the contents; readParcelable resolves it through
        // this class's class loader.
        this.parcel.writeParcelable(p, 0);
    }

    @Override
    public void writeBoolean(boolean val) {
        // A boolean takes a full int; readBoolean treats any non-zero value as true.
        this.parcel.writeInt(val ? 1 : 0);
    }

    @Override
    public void writeStrongInterface(IInterface val) {
        this.parcel.writeStrongInterface(val);
    }

    @Override
    public void writeBundle(Bundle val) {
        this.parcel.writeBundle(val);
    }

    @Override
    public int readInt() {
        return this.parcel.readInt();
    }

    @Override
    public long readLong() {
        return this.parcel.readLong();
    }

    @Override
    public float readFloat() {
        return this.parcel.readFloat();
    }

    @Override
    public double readDouble() {
        return this.parcel.readDouble();
    }

    @Override
    public String readString() {
        return this.parcel.readString();
    }

    @Override
    public IBinder readStrongBinder() {
        return this.parcel.readStrongBinder();
    }

    @Override
    public byte[] readByteArray() {
        int len = this.parcel.readInt();
        if (len < 0) {
            // The -1 from writeByteArray(null) comes back as null; a length of 0 gives an empty
            // array.
            return null;
        }
        // Sized from the length writeByteArray wrote, which must match the one Parcel stored or
        // Parcel.readByteArray throws.
        byte[] bytes = new byte[len];
        this.parcel.readByteArray(bytes);
        return bytes;
    }

    @Override
    public CharSequence readCharSequence() {
        return TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(this.parcel);
    }

    @Override
    @SuppressWarnings("TypeParameterUnusedInFormals")
    public <T extends Parcelable> T readParcelable() {
        // Uses the loader that loaded this class to resolve the class name written by
        // writeParcelable.
        return this.parcel.readParcelable(getClass().getClassLoader());
    }

    @Override
    public Bundle readBundle() {
        // Same loader as readParcelable, used when the Bundle's contents are unparcelled.
        return this.parcel.readBundle(getClass().getClassLoader());
    }

    @Override
    public boolean readBoolean() {
        return this.parcel.readInt() != 0;
    }
}
