package obmevio.omega;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;
import androidx.work.impl.WorkManagerImpl;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.backends.okhttp3.OkHttpImagePipelineConfigFactory;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.google.firebase.auth.FirebaseAuth;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import obmevio.omega.pages.navigation.NavActivity;
import obmevio.omega.sebebe.ConnectorHttp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.ForType;

import standin.TvProvider;

/**
 * Runs the app in Robolectric as a user's device would: starts an activity, lets the main looper
 * run in step with real time (so network answers and timers arrive), starts the activities that
 * get started, hands results back to the activity that asked, and keeps the stack of screens; and
 * as the system's JobScheduler, starts the JobService of each job the app schedules once it is due.
 */
public class Driver {
    /**
     * As the system does, takes all the screens of one startActivities call at once, also when the
     * app starts them from several network threads together (robolectric.properties names it).
     */
    @Implements(Activity.class)
    public static class Starts extends ShadowActivity {
        @Implementation
        protected void startActivities(Intent[] intents, Bundle options) {
            // Locks the same list that step() drains, so a step never takes only part of one
            // startActivities call.
            synchronized (log()) {
                // The direct reflector runs Activity's own startActivities, not this shadow again,
                // which would recurse.
                reflector(Direct.class, realActivity).startActivities(intents, options);
            }
        }

        @ForType(Activity.class)
        interface Direct {
            @org.robolectric.util.reflector.Direct
            void startActivities(Intent[] intents, Bundle options);
        }
    }

    /** The intents started and not yet taken, oldest first; locked while they are changed. */
    private static List<Intent> log() {
        // The list is a private field of the shadow instrumentation. step() empties it, so it
        // holds only intents not yet launched.
        return ReflectionHelpers.getField(shadowOf(ShadowInstrumentation.getInstrumentation()), "startedActivities");
    }

    /** A screen on the stack, with the intent that started it and who waits for its result. */
    static class Screen {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final Screen requester;
        /**
         * shot: already drawn to a PNG. started: got past onCreate without finishing; only such a
         * screen is paused and stopped.
         */
        boolean shot, started;
        /**
         * The texts when last drawn; runUntil draws again once they differ. Null until the first
         * shot.
         */
        List<String> shown;

        Screen(ActivityController<? extends Activity> controller, Intent intent, Screen requester) {
            this.controller = controller;
            this.intent = intent;
            this.requester = requester;
        }

        Activity activity() { return controller.get(); }
    }

    /** A user who signed in before (past the first runs) and is signed out now, on this backend. */
    static void returningUser(String backend) {
        System.setProperty("obmevio.backend", backend);
        FirebaseAuth.getInstance().signOut();
        Navigation.memid = null;
        // commit writes at once, so the launcher started next reads the value.
        RuntimeEnvironment.getApplication().getSharedPreferences("obmevio", Context.MODE_PRIVATE)
                .edit().putInt("firstrun_settings", 3).commit();
    }

    /** Starts the launcher on a phone and waits for the main screen, then lets it load this long. */
    static Driver signIn(long settle) {
        Driver d = new Driver();
        d.start(new Intent(RuntimeEnvironment.getApplication(), StartupActivity.class));
        // Returns on timeout too, whatever is on top; signIn checks nothing.
        d.runUntil(NavActivity.class, 20_000);
        // With no wanted class this runs the full settle time.
        d.runUntil(null, settle);
        return d;
    }

    /** An empty cookie jar, as in the first process of a new install (its state is static). */
    static void newInstall() {
        try {
            Field jar = ConnectorHttp.class.getDeclaredField("cookiesMap");
            jar.setAccessible(true);
            ((Map<?, ?>) jar.get(null)).clear();
            Field snapshot = ConnectorHttp.class.getDeclaredField("cookies");
            snapshot.setAccessible(true);
            snapshot.set(null, new ArrayList<>());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A TV device: the leanback feature and the system's TV provider. */
    static TvProvider tvDevice() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        return TvProvider.register();
    }

    /** A scheduled job as the system sees it: when it was first seen and what content changed since. */
    static class Job {
        /**
         * Set when runJobs first finds the job pending, so latency counts from then, up to one
         * step after scheduling.
         */
        final long seen = System.currentTimeMillis();
        /**
         * The observer has no handler, so onChange runs on whichever thread notifies while runJobs
         * reads on the main thread.
         */
        final Set<Uri> changed = ConcurrentHashMap.newKeySet();
        ContentObserver observer;
        boolean begun;
    }

    /** The app's process as a device starts it. */
    public Driver() {
        Application app = RuntimeEnvironment.getApplication();
        // a device's package manager names the process after the package when the manifest names
        // none; WorkManager runs work in process only in that default process
        if (app.getApplicationInfo().processName == null) app.getApplicationInfo().processName = app.getPackageName();
        // WorkManager's instance is static: a new process starts it again for this application
        try {
            Field instance = WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
            instance.setAccessible(true);
            instance.set(null, null);
            // so is the ViewModel factory that ViewModelProviders hands the application to
            Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
            factory.setAccessible(true);
            factory.set(null, null);
            // and no auth listener of an earlier run's screens
            Field listeners = FirebaseAuth.class.getDeclaredField("listeners");
            listeners.setAccessible(true);
            synchronized (FirebaseAuth.getInstance()) {
                ((Set<?>) listeners.get(FirebaseAuth.getInstance())).clear();
            }
            // and so is Fresco's pipeline, which the app builds on native memory (libimagepipeline.so):
            // a device has that library and this JVM can't load it, so here the pipeline, on
            // ConnectorHttp.client as the app's, takes Java memory
            Fresco.shutDown();
            Field pipeline = ImagePipelineFactory.class.getDeclaredField("sImagePipeline");
            pipeline.setAccessible(true);
            pipeline.set(null, null);
            Fresco.initialize(app, OkHttpImagePipelineConfigFactory.newBuilder(app, ConnectorHttp.client)
                    .setDownsampleEnabled(true).setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY).build(), null, false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Keyed by identity: a job scheduled again is a new JobInfo, so it gets a fresh seen time and
     * observer.
     */
    private final Map<JobInfo, Job> jobs = new IdentityHashMap<>();
    /**
     * Services whose onStartJob returned true, kept until they call jobFinished.
     */
    private final List<ServiceController<? extends JobService>> running = new ArrayList<>();
    /**
     * Last is the top screen.
     */
    final List<Screen> stack = new ArrayList<>();
    /** Each activity started, in order: the chain a user went through. */
    public final List<String> chain = new ArrayList<>();
    /** Set to a folder to draw each screen into a PNG there before it is covered or at the end. */
    File screens;
    /**
     * Numbers the PNGs in the order drawn: 01-, 02-, and so on.
     */
    private int shots;

    public Activity start(Intent intent) {
        // a fresh SnackbarManager: the static one may still hold a snackbar of an earlier test,
        // whose timeout died with that test's looper, and would never show another
        try {
            Field manager = Class.forName("com.google.android.material.snackbar.SnackbarManager")
                    .getDeclaredField("snackbarManager");
            manager.setAccessible(true);
            manager.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Every start empties the cookie jar.
        newInstall();
        // a frame every 16 ms as on a device, so views that lay out again at each frame let the
        // main looper come to rest
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        launch(intent, null);
        return top();
    }

    /**
     * Throws on an empty stack; top() returns null instead.
     */
    private static Screen top(List<Screen> stack) {
        return stack.get(stack.size() - 1);
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).activity();
    }

    /** Runs for up to millis of real time; returns early once the top activity is the wanted one. */
    public Activity runUntil(Class<? extends Activity> wanted, long millis) {
        long end = System.currentTimeMillis() + millis;
        for (int n = 1; System.currentTimeMillis() < end; n++) {
            step();
            frame();
            // about once a second, the top screen is drawn again when what it shows has changed
            if (n % 10 == 0 && !stack.isEmpty() && !texts().equals(top(stack).shown)) shoot(true);
            if (wanted != null && wanted.isInstance(top())) {
                // One more step once the wanted screen is on top, so what it posted on arrival
                // runs.
                step();
                break;
            }
        }
        return top();
    }

    /** One step: 50 ms of main looper time, then the activities started or finished and the jobs due meanwhile. */
    public void step() {
        // Looper time and real time each move 50 ms, so network threads get about as long as the
        // posted tasks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            // Keeps the interrupt for the caller.
            Thread.currentThread().interrupt();
        }
        // the app also starts screens from network threads: the started intents are taken in one go, in order
        List<Intent> log = log();
        List<Intent> started;
        synchronized (log) {
            // Copied and cleared under the lock; intents added by other threads after this wait
            // for the next step.
            started = new ArrayList<>(log);
            log.clear();
        }
        for (Intent next : started) {
            Screen requester = null;
            if (!stack.isEmpty()) {
                // Peeked first: a for-result record is taken only when it matches this intent, so
                // a plain start leaves the queue alone.
                ShadowActivity.IntentForResult forResult = shadowOf(top()).peekNextStartedActivityForResult();
                if (forResult != null && forResult.intent.filterEquals(next)) {
                    shadowOf(top()).getNextStartedActivityForResult();
                    // A negative request code starts without a result. top() moves as this loop
                    // launches, so later intents of a batch check the screen just launched.
                    if (forResult.requestCode >= 0) requester = stack.get(stack.size() - 1);
                }
            }
            launch(next, requester);
        }
        // Jobs run after the launches and before finished screens are removed.
        runJobs();
        // Walks from the top down, so removing index i leaves the indices still to visit in place.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Screen s = stack.get(i);
            if (!s.activity().isFinishing()) continue;
            boolean wasTop = i == stack.size() - 1;
            stack.remove(i);
            // A result goes only to a requester still on the stack; otherwise it is dropped.
            if (s.requester != null && stack.contains(s.requester)) {
                ShadowActivity result = shadowOf(s.activity());
                // Delivered before the new top resumes below, as onActivityResult comes before
                // onResume on a device.
                shadowOf(s.requester.activity()).receiveResult(s.intent, result.getResultCode(), result.getResultIntent());
            }
            // A covered screen was paused and stopped by launch already; a resumed one is paused
            // before its stop.
            if (s.started) (resumed(s) ? s.controller.pause() : s.controller).stop();
            s.controller.destroy();
            // Only the removal of the top screen brings the next one back.
            if (wasTop && !stack.isEmpty()) stack.get(stack.size() - 1).controller.restart().resume();
        }
        // Runs what the lifecycle calls posted, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts each pending job that is due, as the system does (the device has a network): one with
     * trigger content uris once one of them changed after it was scheduled, another once its
     * latency has passed; a periodic one once in a run (its period is a day). A one-shot job leaves
     * the pending list as it starts; its service is destroyed once it calls jobFinished.
     */
    @SuppressWarnings("unchecked")
    private void runJobs() {
        running.removeIf(c -> {
            // A service is destroyed only after it calls jobFinished.
            if (!shadowOf(c.get()).getIsJobFinished()) return false;
            c.destroy();
            return true;
        });
        Application app = RuntimeEnvironment.getApplication();
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        // An identity set, to match the identity map of jobs.
        Set<JobInfo> pending = Collections.newSetFromMap(new IdentityHashMap<>());
        pending.addAll(scheduler.getAllPendingJobs());
        // a job cancelled before it began is no longer watched
        jobs.entrySet().removeIf(e -> !pending.contains(e.getKey()) && stopWatching(e.getValue()));
        for (JobInfo info : pending) {
            Job job = jobs.computeIfAbsent(info, i -> new Job());
            // A periodic job stays pending, so begun keeps it to one run per Driver.
            if (job.begun) continue;
            JobInfo.TriggerContentUri[] triggers = info.getTriggerContentUris();
            if (triggers != null && job.observer == null) {
                job.observer = new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange, Uri uri) {
                        job.changed.add(uri);
                    }
                };
                for (JobInfo.TriggerContentUri t : triggers) {
                    app.getContentResolver().registerContentObserver(t.getUri(),
                            (t.getFlags() & JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS) != 0, job.observer);
                }
            }
            // A trigger job ignores latency and waits for a change. A job with zero latency is due
            // on its first pass.
            if (triggers != null ? job.changed.isEmpty() : System.currentTimeMillis() < job.seen + info.getMinLatencyMillis()) continue;
            // Unregistered before it starts, so later changes are no longer collected.
            job.begun = stopWatching(job);
            // Cancelling takes a one-shot job out of the pending list; a periodic one stays there.
            if (!info.isPeriodic()) scheduler.cancel(info.getId());
            Uri[] uris = triggers == null ? null : job.changed.toArray(new Uri[0]);
            // Only the first changed uri's authority is passed. The uris come from a set, so which
            // one is first is not fixed.
            String[] authorities = uris == null ? null : new String[]{uris[0].getAuthority()};
            ServiceController<? extends JobService> service;
            try {
                service = Robolectric.buildService((Class<? extends JobService>) Class.forName(info.getService().getClassName()));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // a service whose job has nothing more to do (onStartJob false) is unbound at once
            if (service.create().get().onStartJob(new JobParameters(null, null, info.getId(), info.getExtras(),
                    info.getTransientExtras(), null, 0, false, false, false, uris, authorities, null))) running.add(service);
            else service.destroy();
        }
    }

    /**
     * Always true, so it fits a removeIf predicate and sets begun.
     */
    private static boolean stopWatching(Job job) {
        if (job.observer != null) RuntimeEnvironment.getApplication().getContentResolver().unregisterContentObserver(job.observer);
        return true;
    }

    @SuppressWarnings("unchecked")
    private void launch(Intent intent, Screen requester) {
        Class<? extends Activity> cls;
        try {
            String name;
            // An explicit intent names its class. An implicit one is resolved through the package
            // manager; one nothing handles is logged in chain and not started.
            if (intent.getComponent() != null) {
                name = intent.getComponent().getClassName();
            } else {
                ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
                if (info == null) {
                    chain.add("(nothing handles " + intent + ")");
                    return;
                }
                name = info.activityInfo.name;
            }
            cls = (Class<? extends Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            // The finished screens leave the stack in the next step's pass, after the new screen
            // is pushed.
            for (Screen s : stack) s.activity().finish();
        }
        if (!stack.isEmpty()) {
            Screen covered = stack.get(stack.size() - 1);
            // Drawn before its pause, while it still shows what the user saw.
            shoot(covered);
            // as on a device, the resumed screen pauses before the next one resumes, finishing or not
            if (covered.started && resumed(covered)) covered.controller.pause();
        }
        chain.add(cls.getSimpleName());
        // A copy, so changes the activity makes to its intent leave Screen.intent, used for
        // results, as it was.
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, new Intent(intent));
        Screen screen = new Screen(c, intent, requester);
        stack.add(screen);
        // as on a device, an activity that finishes in onCreate is neither started nor resumed
        c.create();
        if (!c.get().isFinishing()) {
            c.start().postCreate(null).resume().visible();
            screen.started = true;
        }
        // The screen below stops only after the new one is visible, as on a device: pause, new
        // resume, stop.
        if (stack.size() > 1) {
            Screen below = stack.get(stack.size() - 2);
            if (below.started && !below.activity().isFinishing()) below.controller.stop();
        }
    }

    /** The top screen recreated, as on a rotation: its state saved, a new instance restored from it. */
    @SuppressWarnings("unchecked")
    public Activity recreate() {
        // The new Screen starts with shot false and shown null, so the next shoot draws it again.
        Screen old = stack.remove(stack.size() - 1);
        Bundle state = new Bundle();
        old.controller.pause().saveInstanceState(state).stop().destroy();
        // Built from the activity's current intent; the Screen keeps the intent that started it
        // for result delivery.
        ActivityController<? extends Activity> c = Robolectric.buildActivity(old.activity().getClass(), old.activity().getIntent());
        stack.add(new Screen(c, old.intent, old.requester));
        // As the framework does it: state restored after start and before postCreate.
        c.create(state).start().restoreInstanceState(state).postCreate(state).resume().visible();
        top(stack).started = true;
        return top();
    }

    private static boolean resumed(Screen s) {
        return ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(s.activity()) == Stage.RESUMED;
    }

    /**
     * Reused across frames while the decor view keeps its size.
     */
    private Bitmap frameBitmap;

    /**
     * While screens are drawn, the top screen is drawn at each step as a device draws a frame:
     * what animates only while drawn, such as a picture fading in, then ends as it does there.
     */
    private void frame() {
        if (screens == null || stack.isEmpty() || !top(stack).started) return;
        View root = top().getWindow().getDecorView();
        // Not laid out yet: there is nothing to draw.
        if (root.getWidth() == 0 || root.getHeight() == 0) return;
        if (frameBitmap == null || frameBitmap.getWidth() != root.getWidth() || frameBitmap.getHeight() != root.getHeight())
            frameBitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // The bitmap is thrown away; only the drawing matters.
        root.draw(new Canvas(frameBitmap));
    }

    /** Draws the top screen into a PNG (once a screen, unless again is true). */
    public File shoot(boolean again) {
        if (stack.isEmpty()) return null;
        Screen s = stack.get(stack.size() - 1);
        if (again) s.shot = false;
        return shoot(s);
    }

    private File shoot(Screen s) {
        // a screen that finished in onCreate was never drawn
        if (screens == null || s.shot || !s.started) return null;
        View root = s.activity().getWindow().getDecorView();
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            // covered before its first frame: laid out now at the screen's size
            DisplayMetrics m = s.activity().getResources().getDisplayMetrics();
            root.measure(View.MeasureSpec.makeMeasureSpec(m.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(m.heightPixels, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, m.widthPixels, m.heightPixels);
        }
        s.shot = true;
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        screens.mkdirs();
        // For example the third shot of NavActivity is 03-NavActivity.png. From 100 on the number
        // has three digits.
        File out = new File(screens, String.format("%02d-%s.png", ++shots, s.activity().getClass().getSimpleName()));
        try (FileOutputStream os = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // The baseline that runUntil compares the top screen's texts with.
        s.shown = texts(s.activity());
        System.out.println("screen " + out + ": " + s.shown);
        return out;
    }

    /** The texts shown on the top screen, in view order. */
    public List<String> texts() {
        return stack.isEmpty() ? new ArrayList<>() : texts(top());
    }

    static List<String> texts(Activity a) {
        List<String> out = new ArrayList<>();
        collect(a.getWindow().getDecorView(), out);
        return out;
    }

    /** The titles of the cards shown under v, in view order: their labels, which a card hides once its picture is in. */
    static List<String> titles(View v) {
        List<String> out = new ArrayList<>();
        for (TextView label : labels(v, new ArrayList<>())) out.add(label.getText().toString());
        return out;
    }

    /** The card shown under v with this title, as a user taps it. */
    static View card(View v, String title) {
        for (View c : labels(v, new ArrayList<>())) {
            // contentEquals compares a String with any CharSequence by its characters.
            if (!title.contentEquals(((TextView) c).getText())) continue;
            while (!c.isClickable()) c = (View) c.getParent();
            return c;
        }
        throw new AssertionError(title + " not in " + titles(v));
    }

    private static List<TextView> labels(View v, List<TextView> out) {
        // Counted while its parent is shown, whatever the label's own visibility, so a card whose
        // picture hid its label still counts.
        if (v.getId() == R.id.label && ((View) v.getParent()).isShown()) out.add((TextView) v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) labels(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // isShown takes ancestors into account, so a hidden group skips its whole subtree. Empty
        // texts are left out.
        if (!v.isShown()) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) out.add(t.toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }
}
