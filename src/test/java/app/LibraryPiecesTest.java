/*
 * Each test drives one helper through its public calls and compares exact outputs: bytes and
 * positions in a Parcel, context elements in fold order, observer counts and job state, built
 * strings, and the last script a WebView evaluated. Only the last test opens the portal page,
 * through PortalPageTest.open. The others build their own Parcel, lifecycle registry or views, so
 * the tests share no state with each other.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Parcel;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleCoroutineScopeImpl;
import androidx.lifecycle.LifecycleRegistry;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.coroutines.ContextMerger;
import app.lifecycle.LifecycleRegisterLambda;
import app.parcel.VersionedParcelParcel;
import app.text.TextHelper;
import app.webhost.ScriptRunnable;
import app.webhost.WebHostFragment;
import app.webhost.PortalPageTest;
import host.HostTest;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.CoroutineName;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;

/** J17: the library pieces, each through its public calls. */
public class LibraryPiecesTest extends HostTest {
    @Test
    public void parcelFieldsAreFramedAndFoundById() {
        Parcel parcel = Parcel.obtain();
        VersionedParcelParcel out = new VersionedParcelParcel(parcel);
        // Each typed write opens a new field with the given id; ids 1, 2, 9 and 10 are written in
        // that order.
        out.writeInt(7, 1);
        out.writeString("two", 2);
        out.writeInt(9, 9);
        out.writeInt(10, 10);
        // The last field gets its size only from this explicit closeField.
        out.closeField();
        parcel.setDataPosition(0);
        // Field 1 is a size int, an id int and the int 7, so its size is 4 + 4 + 4 = 12.
        assertEquals(12, parcel.readInt());

        parcel.setDataPosition(0);
        VersionedParcelParcel in = new VersionedParcelParcel(parcel);
        // readField skips field 1 by its size and stops on field 2, which leaves the Parcel at the
        // string.
        assertEquals("two", in.readString("none", 2));
        // After a read, the child ends where the next header, that of field 9, begins.
        VersionedParcelParcel sub = (VersionedParcelParcel) in.createSubParcel();
        assertEquals(in.nextRead, sub.end);
        // Field 1 is already passed, since "2" compares after "1", so the default comes back.
        assertEquals(-1, in.readInt(-1, 1));
        assertEquals(9, in.readInt(-1, 9));
        // Once field 9 is parsed, "9" compares after "10", so field 10 is reported absent even
        // though it was written.
        assertEquals(-1, in.readInt(-1, 10));

        parcel.setDataPosition(0);
        VersionedParcelParcel whole = new VersionedParcelParcel(parcel);
        // Before any read, nextRead equals offset, so the child spans to the Parcel's data size.
        assertEquals(parcel.dataSize(), ((VersionedParcelParcel) whole.createSubParcel()).end);
        assertEquals(7, whole.readInt(-1, 1));
        // Returns the Parcel to the pool.
        parcel.recycle();
    }

    /**
     * Collects a context's elements in fold order, which is the order the assertions compare.
     */
    private static List<CoroutineContext.Element> elements(CoroutineContext context) {
        return context.fold(new ArrayList<>(), (list, element) -> {
            list.add(element);
            return list;
        });
    }

    @Test
    public void mergerReplacesByKeyAndKeepsTheInterceptorLast() {
        CoroutineName b = new CoroutineName("b");
        CoroutineContext withInterceptor = Dispatchers.getIO().plus(new CoroutineName("a"));
        // Name b replaces name a under the same key, and the IO dispatcher still comes last.
        assertEquals(List.of(b, Dispatchers.getIO()), elements(ContextMerger.INSTANCE.getMerger().invoke(withInterceptor, b)));
        Job job = JobKt.Job(null);
        // Without an interceptor the elements keep their order: the job first, then b in a's
        // place.
        assertEquals(List.of(job, b), elements(ContextMerger.INSTANCE.getMerger().invoke(job.plus(new CoroutineName("a")), b)));
        // Merging two single elements with the same key leaves only the second.
        assertEquals(b, ContextMerger.INSTANCE.getMerger().invoke(new CoroutineName("a"), b));
        assertEquals(List.of(b, Dispatchers.getIO()), elements(ContextMerger.INSTANCE.getMerger().invoke(Dispatchers.getIO(), b)));
    }

    @Test
    public void lifecycleRegistrationObservesOrCancels() {
        // createUnsafe skips the main-thread check, so the test can move states on its own thread.
        LifecycleRegistry registry = LifecycleRegistry.createUnsafe(() -> null);
        registry.setCurrentState(Lifecycle.State.CREATED);
        LifecycleRegisterLambda live = new LifecycleRegisterLambda(new LifecycleCoroutineScopeImpl(registry, EmptyCoroutineContext.INSTANCE));
        // With the lifecycle at CREATED, register adds exactly one observer.
        live.register();
        assertEquals(1, registry.getObserverCount());

        registry.setCurrentState(Lifecycle.State.DESTROYED);
        Job job = JobKt.Job(null);
        LifecycleRegisterLambda destroyed = new LifecycleRegisterLambda(new LifecycleCoroutineScopeImpl(registry, job));
        // Gives the object a scope built on job, so a cancellation shows up on job.
        destroyed.coroutineScope = CoroutineScopeKt.CoroutineScope(job);
        destroyed.register();
        // Registering against a destroyed lifecycle cancels the job instead of adding an observer.
        assertTrue(job.isCancelled());
    }

    @Test
    public void textHelpersBuildWhatTheirCommentsShow() {
        // The simple class name appears on both sides of the separator.
        assertEquals(">Foo is Foo!", TextHelper.appendClassNames(Foo.class, new StringBuilder(">"), " is ", "!"));
        assertEquals("id=5;", TextHelper.startBuilderWithInt("id=", 5, ";").toString());
        // A null prefix is printed as the text null.
        assertEquals("null3", TextHelper.concatWithInt(null, 3));
        RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());
        String info = TextHelper.appendRecyclerViewInfo(list, new StringBuilder("rv:"));
        // The info string embeds the toString of the view and of its context, and null for the
        // missing adapter and layout manager.
        assertEquals("rv: " + list + ", adapter:null, layout:null, context:" + list.getContext(), info);
    }

    /**
     * Used only for its simple name.
     */
    private static final class Foo {
    }

    @Test
    public void scriptsAndReAuthFailureReachThePage() {
        WebHostFragment fragment = PortalPageTest.open(null).webFragment;
        new ScriptRunnable(fragment, "ping()").run();
        // ScriptRunnable evaluates its script unchanged in the fragment's WebView.
        assertEquals("ping()", shadowOf(fragment.webView).getLastEvaluatedJavascript());
        fragment.notifyReAuthFailed("a'b");
        // The quote in the message is escaped with a backslash, because the JSON sits inside a
        // single-quoted JavaScript string.
        assertEquals("reAuthTokenResultHandler('{\"success\":false, \"message\":\"a\\'b\"}')",
                shadowOf(fragment.webView).getLastEvaluatedJavascript());
        fragment.webView = null;
        // With no WebView the runnable must return without throwing, since any exception fails the
        // test.
        new ScriptRunnable(fragment, "ping()").run();
    }
}
