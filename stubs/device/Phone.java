/*
 * main hands run to JUnit so that it runs inside Robolectric's sandbox, and run then loops through
 * command, settle and report for each line. Every step appends to happened, which report prints
 * and then clears. Activities sit in the activities deque, top first, and only step takes started
 * activities and services off Robolectric's queues. Unlike a phone, the main looper's clock moves
 * only while settle runs.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.PopupMenu;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import java.util.concurrent.TimeUnit;

import backend.BackendServer;
import backend.CsdsApi;
import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMethodCodec;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Stand-in for the phone: starts the backend stand-in, launches the app's MainActivity (or a UI
 * library example) under Robolectric as the phone would, and reads commands from standard input,
 * one a line; each is answered with what happened (replies, activities and services started,
 * notifications posted, Heap's calls and errors in the log), then an empty line. Commands:
 *   dart CHANNEL METHOD [JSON]   a Dart method call on the Flutter engine's messenger
 *   push JSON                    a push message (its data map) delivered to the app's messaging service
 *   token                        a new push token (onNewToken)
 *   tap-notification [CHANNEL]   taps the last posted notification (of that channel)
 *   agent ACTION [JSON]          the agent console on the brand's last conversation (accept, message,
 *                                chatState, acceptStatus, ttr, delay, close, ...); "agent conversations" lists them
 *   type VIEW TEXT | tap VIEW    types into, or taps, a view of the screen or its dialog (its id name, or its text)
 *   long-press VIEW              long-presses a view of the screen
 *   menu [ITEM]                  lists the screen's options menu, or picks an item (its id name or title)
 *   pick FILE                    answers the app's pick of a file (a document or an image) with that file
 *   web JSON                     the page in the screen's web view calls android.onPCIMessage(JSON), as its
 *                                buttons do (a secure form's page: {"state":"submit","token":..}, ...)
 *   screen | notifications       prints the screen's visible text, or the posted notifications
 *   screenshot FILE.png          saves the screen as a PNG
 *   back | wait MILLIS | quit
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {
    /** The brand that the app names. */
    static final String BRAND = "YOUR_BRAND_ID";
    private static final Map<String, String> EXAMPLES = new HashMap<>();

    static {
        EXAMPLES.put("appointment-scheduler", "examples.AppointmentSchedulerExample");
        EXAMPLES.put("date-picker", "examples.DatePickerExample");
    }

    private final PrintStream out = System.out;
    private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    /** The request code of each activity that was started for a result. */
    private final Map<Activity, Integer> requestCodes = new HashMap<>();
    private final List<String> happened = new ArrayList<>();
    private final OkHttpClient http = new OkHttpClient.Builder().readTimeout(20, TimeUnit.SECONDS).build();
    private BackendServer server;
    private Application app;
    private int logSeen;
    private int notificationsSeen;
    private ActivityController<? extends Activity> hidden;
    /** The real time up to which the phone's clock has run. */
    private long clock;
    /** The app's pick of a file, until the pick command answers it. */
    private Intent pick;

    public static void main(String[] args) {
        // A system property: run() runs in the copy of this class that Robolectric's sandbox loads.
        System.setProperty("device.example", args.length > 0 ? args[0] : "");
        boolean ok = new JUnitCore().run(Request.method(Phone.class, "run")).wasSuccessful();
        System.exit(ok ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        server = BackendServer.shared();
        server.api(CsdsApi.class).addBrand(BRAND);
        app = RuntimeEnvironment.getApplication();
        // The phone's clock is this machine's: the main thread's time then runs with the real one.
        clock = System.currentTimeMillis();
        SystemClock.setCurrentTimeMillis(clock);
        String example = System.getProperty("device.example", "");
        String start = !example.isEmpty() ? EXAMPLES.get(example) : "com.raldebex.raldebex.MainActivity";
        if (start == null) {
            throw new IllegalArgumentException("Unknown example; one of " + EXAMPLES.keySet());
        }
        out.println("backend on https://" + server.getHost() + ", starting " + start);
        launch(new Intent(app, Class.forName(start)).setAction(Intent.ACTION_MAIN), null);
        settle();
        report();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.equals("quit")) {
                break;
            }
            try {
                boolean starting = command(line);
                if (!starting) {
                    settle();
                }
            } catch (Throwable e) {
                happened.add("failed: " + e);
            }
            report();
        }
        out.println("bye");
    }

    /** Runs a command; true when it started the app, whose posted work then waits for the next command. */
    private boolean command(String line) throws Exception {
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "dart": {
                String[] parts = rest.split("\\s+", 3);
                dart(parts[0], parts[1], parts.length > 2 ? json(new JSONTokener(parts[2]).nextValue()) : null);
                return false;
            }
            case "push":
                deliver(new JSONObject(rest));
                return false;
            case "token":
                FirebaseMessaging.getInstance().deleteToken();
                happened.add("token: " + FirebaseMessaging.getInstance().getToken().getResult());
                return false;
            case "tap-notification": {
                // The last notification posted, or the last of the channel named.
                List<Notification> posted = new ArrayList<>();
                for (Notification notification : notificationManager().getAllNotifications()) {
                    if (rest.isEmpty() || rest.equals(notification.getChannelId())) {
                        posted.add(notification);
                    }
                }
                if (posted.isEmpty()) {
                    happened.add("no notification" + (rest.isEmpty() ? "" : " of channel " + rest));
                    return false;
                }
                // The saved intent is always started as an activity, whatever kind of
                // PendingIntent the notification holds; a phone would send it as it was made, to a
                // service or receiver too.
                launch(shadowOf(posted.get(posted.size() - 1).contentIntent).getSavedIntent(), null);
                return true;
            }
            case "agent":
                agent(rest);
                return false;
            case "type": {
                String[] parts = rest.split("\\s+", 2);
                TextView view = (TextView) find(parts[0]);
                // setText replaces the whole text in one call, so text listeners see one change,
                // not one per key as typing on a phone gives.
                view.setText(parts.length > 1 ? parts[1] : "");
                happened.add("typed into " + parts[0]);
                return false;
            }
            case "tap": {
                // As a touch does, the tap goes to the nearest of the view and its parents that takes clicks,
                // or to the item of a list that holds it; a disabled view takes it and does nothing. A link of a
                // text (its own text named) is touched where it shows.
                View view;
                try {
                    view = find(rest);
                } catch (IllegalArgumentException noView) {
                    for (View text : views()) {
                        if (text instanceof TextView && touchLink((TextView) text, rest)) {
                            happened.add("touched the link " + rest);
                            return false;
                        }
                    }
                    throw noView;
                }
                while (!(view.isClickable() && view.hasOnClickListeners()) && !(view.getParent() instanceof AdapterView) && view.getParent() instanceof View) {
                    view = (View) view.getParent();
                }
                if (!view.isEnabled()) {
                    happened.add(rest + " is disabled: nothing happens");
                    return false;
                }
                if (view.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) view.getParent();
                    int position = list.getPositionForView(view);
                    list.performItemClick(view, position, list.getItemIdAtPosition(position));
                } else {
                    // performClick calls the listener directly and dispatches no touch events, so
                    // touch listeners and pressed states never see the tap, unlike a finger on a
                    // phone.
                    view.performClick();
                }
                happened.add("tapped " + rest);
                return false;
            }
            case "long-press": {
                // As a touch does, the long press goes to the nearest of the view and its parents that takes it.
                View view = find(rest);
                while (!view.isLongClickable() && view.getParent() instanceof View) {
                    view = (View) view.getParent();
                }
                // Like tap, this sends no touch events; only the long-click listener runs.
                view.performLongClick();
                happened.add("long-pressed " + rest);
                return false;
            }
            case "menu":
                menu(rest);
                return false;
            case "pick": {
                if (pick == null) {
                    happened.add("no pick asked");
                    return false;
                }
                // The result goes to whatever activity is on top now, which need not be the one
                // that asked for the pick.
                shadowOf(top().get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(rest))));
                pick = null;
                happened.add("picked " + rest);
                return false;
            }
            case "web": {
                WebView web = (WebView) first(WebView.class);
                Object page = shadowOf(web).getJavascriptInterface("android");
                page.getClass().getMethod("onPCIMessage", String.class).invoke(page, rest);
                happened.add("page of " + web.getUrl() + " sent " + rest);
                return false;
            }
            case "screen":
                screen();
                return false;
            case "notifications":
                for (Notification notification : notificationManager().getAllNotifications()) {
                    happened.add(describe(notification));
                }
                return false;
            case "screenshot":
                screenshot(rest);
                return false;
            case "back":
                // onBackPressed is called straight on the top activity; a phone's back key goes
                // through the windows first, so a showing dialog would take it.
                top().get().onBackPressed();
                return false;
            case "wait":
                // Real time passes, but the main looper does not run during the sleep; it catches
                // up in the settle that follows.
                Thread.sleep(Long.parseLong(rest));
                return false;
            default:
                happened.add("unknown command: " + words[0]);
                return false;
        }
    }

    /** A Dart method call: encoded as Flutter's standard codec, sent on the engine's messenger. */
    private void dart(String channel, String method, Object arguments) {
        Activity activity = top().get();
        if (!(activity instanceof FlutterActivity)) {
            happened.add("no Flutter activity on screen");
            return;
        }
        ByteBuffer call = StandardMethodCodec.INSTANCE.encodeMethodCall(new MethodCall(method, arguments));
        List<String> replies = new ArrayList<>();
        ((FlutterActivity) activity).getFlutterEngine().getDartExecutor().getBinaryMessenger().send(channel, call, reply -> {
            try {
                replies.add("reply: " + (reply == null ? "(no handler)" : JSONObject.wrap(StandardMethodCodec.INSTANCE.decodeEnvelope(reply))));
            } catch (RuntimeException e) {
                replies.add("error reply: " + e.getMessage());
            }
        });
        // Only a reply sent before send returns is reported; a handler that answers later leaves
        // "no reply".
        happened.add(replies.isEmpty() ? "no reply" : replies.get(0));
    }

    /** JSON as the Java values a Dart call carries: lists, maps, strings, numbers, booleans, null. */
    private static Object json(Object value) throws Exception {
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                list.add(json(((JSONArray) value).get(i)));
            }
            return list;
        }
        if (value instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, json(((JSONObject) value).get(key)));
            }
            return map;
        }
        return value == JSONObject.NULL ? null : value;
    }

    /** A push from the push server: its data map handed to the app's messaging service. */
    private void deliver(JSONObject data) throws Exception {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Every value goes in as a string extra, so RemoteMessage keeps it; a nested object or
            // array arrives as its JSON text.
            event.putExtra(key, data.get(key).toString());
        }
        event.setClassName(app, app.getPackageManager().queryIntentServices(event, 0).get(0).serviceInfo.name);
        app.startService(event);
    }

    /** The agent console: an action on the brand's last conversation, or the list of conversations. */
    private void agent(String rest) throws Exception {
        String base = "https://" + server.getHost() + "/console/" + BRAND + "/conversations";
        try (Response list = http.newCall(new okhttp3.Request.Builder().url(base).build()).execute()) {
            JSONArray conversations = new JSONArray(list.body().string());
            if (rest.equals("conversations")) {
                happened.add("conversations: " + conversations.toString(2));
                return;
            }
            if (conversations.length() == 0) {
                happened.add("no conversation yet");
                return;
            }
            String[] parts = rest.split("\\s+", 2);
            JSONObject conversation = conversations.getJSONObject(conversations.length() - 1);
            String id = conversation.getString("convId");
            RequestBody body = RequestBody.create(parts.length > 1 ? parts[1] : "{}", MediaType.get("application/json"));
            try (Response answer = http.newCall(new okhttp3.Request.Builder().url(base + "/" + id + "/" + parts[0]).post(body).build()).execute()) {
                happened.add("agent " + parts[0] + " on " + id + ": " + answer.code() + " " + answer.body().string());
            }
        }
    }

    /** Starts an activity over the current one (the phone's activity stack). */
    private void launch(Intent intent, Integer requestCode) {
        // Launch flags and launch modes are ignored: every start pushes a new activity, where a
        // phone could reuse or clear activities already in the stack.
        if (!activities.isEmpty() && !top().get().isFinishing()) {
            top().pause().stop();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass(intent), intent);
        // Made visible when the phone next runs (settle): until then, nothing the start posted has run.
        controller.create().start().postCreate(null).resume();
        activities.push(controller);
        if (requestCode != null) {
            requestCodes.put(controller.get(), requestCode);
        }
        hidden = controller;
        happened.add("started " + intent.getComponent().getShortClassName() + (requestCode != null ? " for result " + requestCode : ""));
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private ActivityController<? extends Activity> top() {
        return activities.peek();
    }

    /** Lets the phone run: the main thread's work, started activities and services, finished activities. */
    private void settle() throws Exception {
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 15000;
        int seen = ShadowLog.getLogs().size();
        while (System.currentTimeMillis() < end) {
            if (hidden != null && hidden == top()) {
                hidden.visible();
            }
            hidden = null;
            long now = System.currentTimeMillis();
            // Advances the main looper by the real time since it last ran, so delayed posts fire
            // on the schedule a phone would give them.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
            clock = now;
            boolean busy = step();
            Thread.sleep(50);
            int logs = ShadowLog.getLogs().size();
            // Quiet means 700 ms with no step and no new log line; settle returns then, or after
            // 15 s whatever the app is doing.
            if (busy || logs != seen) {
                seen = logs;
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 700) {
                return;
            }
        }
    }

    /** Starts what was started, closes what finished; true when something changed. */
    private boolean step() throws Exception {
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent != null && intent.getComponent() == null) {
            // Another app's screen: the phone's file picker (answered by the pick command), or an app of
            // the phone's own (a browser, a map, a viewer, a share) that would open it.
            if (Intent.ACTION_GET_CONTENT.equals(intent.getAction()) || Intent.ACTION_OPEN_DOCUMENT.equals(intent.getAction())) {
                pick = intent;
                happened.add("pick asked: " + intent.getType() + " " + Arrays.toString(intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)));
            } else {
                Intent target = Intent.ACTION_CHOOSER.equals(intent.getAction()) ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
                happened.add("opened " + target.getAction() + " " + (target.getData() != null ? target.getData()
                        : target.hasExtra(Intent.EXTRA_TEXT) ? target.getStringExtra(Intent.EXTRA_TEXT) : target.getParcelableExtra(Intent.EXTRA_STREAM)));
            }
            return true;
        }
        if (intent != null) {
            ShadowActivity.IntentForResult started = activities.isEmpty() ? null : shadowOf(top().get()).getNextStartedActivityForResult();
            // A negative request code, as a plain start gives, records no result to send back.
            launch(intent, started != null && started.requestCode >= 0 ? started.requestCode : null);
            return true;
        }
        Intent service = shadowOf(app).getNextStartedService();
        if (service != null) {
            @SuppressWarnings("unchecked")
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(service.getComponent().getClassName());
            // Each start builds a fresh service and calls onStartCommand with startId 1; a phone
            // reuses a running service and counts its start ids up.
            Robolectric.buildService(type, service).create().startCommand(0, 1);
            happened.add("service " + service.getComponent().getShortClassName() + " started");
            return true;
        }
        // Only the top activity is checked, so an activity finishing beneath it stays in the deque
        // until it reaches the top.
        if (!activities.isEmpty() && top().get().isFinishing()) {
            ActivityController<? extends Activity> finished = activities.pop();
            Activity activity = finished.get();
            finished.pause().stop().destroy();
            happened.add("finished " + activity.getClass().getSimpleName());
            if (!activities.isEmpty()) {
                // Only an activity started for a result gives one back.
                if (requestCodes.remove(activity) != null) {
                    Intent request = new Intent(activity.getIntent());
                    shadowOf(top().get()).receiveResult(request, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                }
                top().start().resume();
            }
            return true;
        }
        return false;
    }

    private org.robolectric.shadows.ShadowNotificationManager notificationManager() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static String describe(Notification notification) {
        Bundle extras = notification.extras;
        return "notification [" + notification.getChannelId() + "] " + extras.getCharSequence(Notification.EXTRA_TITLE)
                + ": " + extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    private View root() {
        return top().get().getWindow().getDecorView();
    }

    /** The visible views of the screen, its showing dialog's first. */
    private List<View> views() {
        List<View> views = new ArrayList<>();
        // Only Robolectric's latest dialog is looked at; an older dialog that is still showing is
        // left out.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), views);
        }
        collect(root(), views);
        return views;
    }

    private View first(Class<? extends View> type) {
        for (View view : views()) {
            if (type.isInstance(view)) {
                return view;
            }
        }
        throw new IllegalArgumentException("no " + type.getSimpleName() + " on the screen");
    }

    /** A visible view of the screen by its id name, else by its text. */
    private View find(String name) {
        List<View> views = views();
        for (View view : views) {
            if (view.getId() > 0 && name.equals(idName(view))) {
                return view;
            }
        }
        for (View view : views) {
            if (view instanceof TextView && name.equals(((TextView) view).getText().toString())) {
                return view;
            }
        }
        throw new IllegalArgumentException("no view " + name);
    }

    /**
     * A finger's tap on the link of that text in the view (down, then up, on its middle), as the
     * view takes it; false when the view shows no such link.
     */
    private static boolean touchLink(TextView view, String link) {
        if (!(view.getText() instanceof Spanned) || view.getLayout() == null) {
            return false;
        }
        Spanned text = (Spanned) view.getText();
        for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
            int start = text.getSpanStart(span);
            if (!text.subSequence(start, text.getSpanEnd(span)).toString().equals(link)) {
                continue;
            }
            Layout layout = view.getLayout();
            int middle = (start + text.getSpanEnd(span)) / 2;
            int line = layout.getLineForOffset(middle);
            float x = layout.getPrimaryHorizontal(middle) + view.getTotalPaddingLeft() - view.getScrollX();
            float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + view.getTotalPaddingTop() - view.getScrollY();
            long now = SystemClock.uptimeMillis();
            for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                // Both events carry the same time, so the tap has no hold at all.
                MotionEvent touch = MotionEvent.obtain(now, now, action, x, y, 0);
                view.dispatchTouchEvent(touch);
                touch.recycle();
            }
            return true;
        }
        return false;
    }

    /** The top activity's options menu as its fragments make it: listed, or one item picked. */
    private void menu(String item) {
        Activity activity = top().get();
        Menu menu = new PopupMenu(activity, root()).getMenu();
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem candidate = menu.getItem(i);
            if (!candidate.isVisible()) {
                continue;
            }
            String id = activity.getResources().getResourceEntryName(candidate.getItemId());
            if (item.equals(id) || item.contentEquals(candidate.getTitle())) {
                activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, candidate);
                happened.add("picked " + candidate.getTitle());
                return;
            }
            items.add("[" + id + "] " + candidate.getTitle());
        }
        happened.add(item.isEmpty() ? "menu: " + items : "no menu item " + item + " in " + items);
    }

    private static void collect(View view, List<View> views) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        views.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), views);
            }
        }
    }

    private static String idName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The screen's visible text, view by view, with the ids to type into or tap. */
    private void screen() {
        Activity activity = top().get();
        happened.add("screen " + activity.getClass().getSimpleName() + ", title: " + activity.getTitle());
        for (View view : views()) {
            if (view instanceof WebView) {
                happened.add("  [web] " + ((WebView) view).getUrl());
            }
            if (view instanceof TextView) {
                String id = view.getId() > 0 ? idName(view) : null;
                CharSequence text = ((TextView) view).getText();
                if (id != null || text.length() > 0) {
                    happened.add("  " + (id != null ? "[" + id + "] " : "") + text
                            + (text.length() == 0 && ((TextView) view).getHint() != null ? "(" + ((TextView) view).getHint() + ")" : ""));
                }
            }
        }
    }

    private void screenshot(String file) throws Exception {
        View root = root();
        // A zero width or height is raised to 1, because createBitmap refuses sizes below 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        // A phone draws frame after frame: what a first frame posts (a layout) runs before the one saved.
        root.draw(new Canvas(bitmap));
        shadowOf(Looper.getMainLooper()).idle();
        root.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        happened.add("saved " + file + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }

    /** Prints what happened: the command's results, new notifications, Heap's calls and errors. */
    private void report() {
        List<Notification> posted = notificationManager().getAllNotifications();
        for (int i = notificationsSeen; i < posted.size(); i++) {
            happened.add("posted " + describe(posted.get(i)));
        }
        notificationsSeen = posted.size();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (int i = logSeen; i < logs.size(); i++) {
            ShadowLog.LogItem item = logs.get(i);
            // Only lines with the tag Heap or Example, or at error level and above, are reported;
            // the other lines are marked as seen and dropped.
            if (item.tag.equals("Heap") || item.tag.equals("Example") || item.type >= Log.ERROR) {
                happened.add("log " + item.tag + ": " + item.msg + (item.throwable != null ? " (" + item.throwable + ")" : ""));
            }
        }
        logSeen = logs.size();
        for (String line : happened) {
            out.println(line);
        }
        happened.clear();
        out.println();
        out.flush();
    }
}
