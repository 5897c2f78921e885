/*
 * Robolectric tests for camera frame handling and shutdown paths, all driven through
 * CallDispatcher. post builds an ImageHandle whose metadata carries focus, exposure and
 * white-balance states, queues it on the shared FrameReader and fires onImageAvailable for the
 * shared ImageAnalysisState. The other tests cover the frame counter, job and CameraX shutdown
 * futures, key-event replies, and function forwarding.
 */
package com.lorvivan.app;

import static org.junit.Assert.*;
import static unnamed.ExposureState.*;
import static unnamed.FocusState.*;

import java.util.*;
import java.util.function.Function;
import kotlin.*;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import unnamed.*;

@RunWith(RobolectricTestRunner.class)
public class CameraPipelineJobsTest {
    ImageAnalysisState state = new ImageAnalysisState();
    FrameReader reader = new FrameReader();
    CameraRegistry reg = new CameraRegistry();
    ShutdownCallback cb = new ShutdownCallback();

    ImageHandle post(FocusState f, ExposureState e, WhiteBalanceState w) {
        // A null focus state gives plain FrameInfo with no capture metadata.
        ImageHandle h = new ImageHandle(null, f == null ? new FrameInfo(0) : new CaptureResultInfo(0, new CaptureMetadata(f, e, w)));
        reader.post(h);
        new CallDispatcher(0, state).onImageAvailable(reader);
        return h;
    }

    /**
     * A frame with converged exposure and white balance, so only the focus state varies.
     */
    ImageHandle ok(FocusState f) { return post(f, CONVERGED, WhiteBalanceState.CONVERGED); }

    /**
     * Reuses the camera with this id, creating it on first use.
     */
    CameraHandle camera(String id) { return reg.cameras.computeIfAbsent(id, CameraHandle::new); }

    /**
     * The future produced for a dispatcher of kind k over target t.
     */
    static PendingFuture future(int k, Object t) { return FutureAdapter.getFuture(new CallDispatcher(k, t)); }

    @Test public void keepRuleAndEviction() {
        // Each of these frames must be closed at once: focus still scanning, exposure searching,
        // white balance locked, or no capture metadata.
        for (ImageHandle h : List.of(ok(SCANNING), post(PASSIVE_FOCUSED, SEARCHING, WhiteBalanceState.CONVERGED),
                post(LOCKED_FOCUSED, CONVERGED, WhiteBalanceState.LOCKED), post(null, null, null))) assertTrue(h.closed);
        // Four acceptable frames go into a queue the assertion shows holds three, newest first;
        // the oldest, a, is evicted and closed.
        ImageHandle a = ok(PASSIVE_FOCUSED), b = ok(LOCKED_FOCUSED), c = ok(PASSIVE_FOCUSED), d = ok(LOCKED_FOCUSED);
        assertEquals(List.of(d, c, b), List.copyOf((Deque<?>) state.frameQueue.target));
        assertTrue(a.closed);
        // Once the reader is closed, one more frame must log the acquire failure under the tag
        // CXCP.
        reader.close();
        ok(LOCKED_FOCUSED);
        assertEquals("Failed to acquire latest image", ShadowLog.getLogsForTag("CXCP").get(0).msg);
    }

    @Test public void kind9CountsFrameFirst() {
        int[] seen = {-1};
        new CallDispatcher(9, new FrameCounter() {
            // pendingCount is read inside handleFrame; the expected 1 shows that kind 9 counts the
            // frame before handling it.
            @Override public void handleFrame(FrameReader r) { seen[0] = pendingCount; }
        }).onImageAvailable(reader);
        assertEquals(1, seen[0]);
    }

    @Test public void jobShutdownCompletesWithJob() {
        JobHandle job = new JobHandle();
        // shutdown returns a tag string, and the callback's future stays open until the job
        // completes.
        assertEquals("Job.asListenableFuture", new CallDispatcher(0, job).shutdown(cb));
        assertFalse(cb.future.isDone());
        job.complete();
        assertTrue(cb.future.isDone());
    }

    @Test public void cameraXShutdownBareThenAfterLastRelease() {
        Lazy<RotationMonitor> bare = LazyKt.lazy(() -> null);
        // A lazy that was never initialized: shutdown completes at once and leaves the lazy
        // uninitialized.
        assertTrue(future(2, new CameraShutdownState(bare, reg, Runnable::run)).isDone());
        assertFalse(bare.isInitialized());
        Lazy<RotationMonitor> lazy = LazyKt.lazy(() -> new RotationMonitor(RuntimeEnvironment.getApplication()));
        RotationMonitor m = lazy.getValue();
        m.callbacks.add(this);
        CameraHandle a = camera("0");
        List<Runnable> queued = new ArrayList<>();
        CameraShutdownState st = new CameraShutdownState(lazy, reg, queued::add);
        // Full shutdown marks the coordinator shut down, opens a deinit completer with the tag
        // shown, and clears the rotation monitor's callbacks and last rotation.
        assertEquals("CameraX shutdownInternal", new CallDispatcher(2, st).shutdown(cb));
        assertTrue(st.coordinator.shutDown);
        assertEquals("CameraRepository-deinit", reg.deinitCompleter.tag);
        assertTrue(m.callbacks.isEmpty() && m.lastRotation == -1);
        CameraHandle b = camera("1");
        // A second shutdown request made while the first is pending; it completes together with
        // the first.
        PendingFuture again = future(2, st);
        a.finishRelease();
        // Releasing only camera a queues nothing; the work is queued once camera b, the last one
        // open, is released.
        assertTrue(queued.isEmpty());
        b.finishRelease();
        assertFalse(cb.future.isDone());
        // Running the queued work completes both futures.
        queued.forEach(Runnable::run);
        assertTrue(cb.future.isDone() && again.isDone());
    }

    @Test public void keyEventReply() throws Exception {
        List<Boolean> told = new ArrayList<>();
        CallDispatcher d = new CallDispatcher(0, new CallDispatcher(0, (KeyEventResponder) told::add));
        d.onKeyEventReply(new JSONObject().put("handled", true));
        d.onKeyEventReply(null);
        d.onKeyEventReply(new JSONObject());
        // Only an explicit handled true counts; a null reply and a missing key both report false.
        assertEquals(List.of(true, false, false), told);
    }

    @Test public void applyAndApplyAsVoidForward() {
        PendingFuture pf = new PendingFuture();
        // apply forwards to the wrapped function, here a map lookup that returns pf itself.
        assertSame(pf, new CallDispatcher(0, new ScheduledTaskBase(0, (Function<Object, Object>) Map.of("v", pf)::get)).apply("v"));
        List<Object> got = new ArrayList<>();
        // applyAsVoid passes the value on and returns null.
        assertNull(new CallDispatcher(0, new FunctionWrapper(got::add)).applyAsVoid("w"));
        assertEquals(List.of("w"), got);
    }
}
