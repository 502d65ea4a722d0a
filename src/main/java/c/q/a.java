package c.q;

import android.os.Parcel;
import android.util.SparseIntArray;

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
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new c.e.a<String, Method>(), new c.e.a<String, Method>(), new c.e.a<String, Class>());
    }

    public a(Parcel parcel, int start, int end, String prefix, c.e.a<String, Method> readCache, c.e.a<String, Method> writeCache, c.e.a<String, Class> parcelCache) {
        super(readCache, writeCache, parcelCache);
        this.e = parcel;
        this.f = start;
        this.g = end;
        this.j = this.f;
        this.h = prefix;
    }

    // Patches the size of the field that is still open.
    @Override
    public void a() {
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
    public VersionedParcel b() {
        Parcel parcel = this.e;
        // The child spans from here to the end of the current field. If no field has been read yet
        // (j == f), it spans to this parcel's end instead.
        return new a(parcel, parcel.dataPosition(), this.j == this.f ? this.g : this.j, this.h + "  ", this.a, this.b, this.c);
    }

    // Scans forward until the field with the given id is found or passed.
    @Override
    public boolean h(int fieldId) {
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

    // Writes a size placeholder and the field id; the size is patched later in a().
    @Override
    public void l(int fieldId) {
        // Closes the previous field first, so only one size is ever pending.
        a();
        this.i = fieldId;
        this.d.put(fieldId, this.e.dataPosition());
        this.e.writeInt(0);
        this.e.writeInt(fieldId);
    }
}
