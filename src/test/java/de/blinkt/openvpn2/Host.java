/*
 * Drives the app's activities and services under Robolectric the way the Android system would. The
 * constructor creates one InjectorService and one OpenVPNService and registers their binders, so
 * bindService calls reach those instances. start and idle run the main looper, pass started
 * services to onStartCommand, launch the app's own started activities through run, and keep
 * current on the topmost unfinished activity. waitFor repeats idle for work done on other threads.
 * screen reads the visible texts of current, and close destroys every controller the host built.
 */
package de.blinkt.openvpn2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.blinkt.openvpn.core.InjectorService;
import de.blinkt.openvpn.core.OpenVPNService;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVpnService;

import unnamed.StringTable;

/**
 * The host's part, which Android does and Robolectric leaves to the caller: starts the program's
 * activities when it starts them (and hands their results back), gives bindService and startService
 * the one instance of each service, and runs the main looper.
 */
public class Host {

    /**
     * Robolectric's application for this test; tests read its preferences, files and started
     * intents through it.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each service is created once, and idle sends every started-service intent to one of these
     * two, so their state lasts across starts.
     */
    public final InjectorService injector = Robolectric.buildService(InjectorService.class).create().get();
    public final OpenVPNService engine = Robolectric.buildService(OpenVPNService.class).create().get();
    /**
     * Every activity controller built, in start order; idle walks it from the newest to find the
     * front activity, and close destroys them all.
     */
    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
    /**
     * The intents registered for binding; idle compares started services against these with
     * filterEquals and skips them.
     */
    private final List<Intent> bindings = new ArrayList<>();
    /** The activity in front: the one that was started last and has not finished. */
    public Activity current;

    public Host() {
        ShadowVpnService.setPrepareResult(null); // the user has allowed this app a VPN
        bind(new Intent(app, InjectorService.class), injector);
        // The engine's bind intent carries an action from StringTable besides the component, so
        // filterEquals in idle matches a started intent only if it has that same action.
        bind(new Intent(app, OpenVPNService.class).setAction(StringTable.decode(-15349721936351L)), engine);
    }

    private void bind(Intent intent, Service service) {
        bindings.add(intent);
        // Uses the binder from the service's own onBind, so a bindService with this intent
        // connects to the same instance that the host drives.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), service.onBind(intent));
    }

    /** Starts an activity as the launcher would, then runs what it starts in turn. */
    public <T extends Activity> T start(Class<T> activity) {
        // run sets current, and the cast comes before idle, because idle may move current to an
        // activity that is started or uncovered meanwhile.
        run(new Intent(app, activity));
        T started = activity.cast(current);
        idle();
        return started;
    }

    private void run(Intent intent) {
        try {
            // Only explicit intents are handled: the class named by the component is loaded and
            // must extend Activity, or asSubclass throws ClassCastException.
            Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            // Remembers who was in front before this start, so a result can be handed back to it.
            Activity caller = current;
            // setup takes the activity through create, start and resume before the host looks at
            // whether it finished.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(activity, intent).setup();
            controllers.add(controller);
            current = controller.get();
            Intent result = shadowOf(current).getResultIntent();
            // An activity that finished during setup with a result set passes its code and data at
            // once to the caller's onActivityResult, matched by the intent it was started with.
            if (caller != null && current.isFinishing() && result != null) {
                shadowOf(caller).receiveResult(intent, shadowOf(current).getResultCode(), result);
            }
        } catch (ClassNotFoundException e) {
            // The class comes from the app's own package (see idle), so a missing class is treated
            // as a broken setup and rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper, the services and the program's own activities that were started, until none is left. */
    public void idle() {
        // Loops until one pass finds no queued task, service or app activity, so work that starts
        // more work is run as well.
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // Walks from the newest controller down and stops once current is unfinished: with A,
            // B and C started and C finishing, i=2 is skipped and i=1 makes B current.
            for (int i = controllers.size() - 1; current != null && current.isFinishing() && i >= 0; i--) {
                if (!controllers.get(i).get().isFinishing()) {
                    current = controllers.get(i).get(); // the one below a finished activity is in front again
                }
            }
            // getNextStartedService removes the intent from the queue, while the activity is only
            // peeked and is removed at run below.
            Intent service = shadowOf(app).getNextStartedService();
            Intent activity = shadowOf(app).peekNextStartedActivity();
            if (service != null && bindings.stream().anyMatch(service::filterEquals)) {
                // The peeked activity stays queued and is handled on a later pass.
                continue; // Robolectric lists a bound service as started too
            } else if (service != null) {
                // Any started service other than InjectorService goes to the engine.
                boolean tunnel = service.getComponent().getClassName().equals(InjectorService.class.getName());
                (tunnel ? injector : engine).onStartCommand(service, 0, 1);
            } else if (activity != null && activity.getComponent() != null
                    && activity.getComponent().getPackageName().equals(app.getPackageName())) {
                // The same intent that was peeked above, now taken off the queue.
                run(shadowOf(app).getNextStartedActivity());
            } else {
                return;
            }
        }
    }

    /** Runs the host until the condition holds, for work that the program does on other threads. */
    public void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 rounds with 10 ms sleeps, so about ten seconds plus the time spent in idle.
        for (int i = 0; i < 1000; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Gives the program's background threads time to post their results to the main
            // looper.
            Thread.sleep(10);
        }
        // The condition never held within the rounds.
        throw new AssertionError("timed out");
    }

    /** The texts (or hints) of the shown views of the current screen, one per line. */
    public String screen() {
        StringBuilder texts = new StringBuilder();
        // Starts at the activity's decor view, so dialogs, which have their own windows, are not
        // included.
        collect(current.getWindow().getDecorView(), texts);
        return texts.toString();
    }

    private void collect(View view, StringBuilder texts) {
        // A hidden or gone view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // The hint is used only when the text is empty; if both are empty, the view adds no
            // line.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                texts.append(shown).append('\n');
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Ends the activities that were started, as the system does when it ends the process. */
    public void close() {
        for (ActivityController<? extends Activity> controller : controllers) {
            // Skips activities that are already destroyed, so the host destroys each controller at
            // most once.
            if (!controller.get().isDestroyed()) {
                controller.destroy();
            }
        }
    }
}
