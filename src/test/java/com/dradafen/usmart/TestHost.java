package com.dradafen.usmart;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dradafen.usmart.activity.LoginActivity;
import com.dradafen.usmart.activity.NewMainActivity;
import com.dradafen.usmart.bean.Devices;
import com.dradafen.usmart.stub.Store;
import com.dradafen.usmart.stub.StubServer;
import com.dradafen.usmart.util.SocketManager;
import com.dradafen.usmart.util.SPUtils;

import org.eclipse.paho.android.service.MqttService;
import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Does the host's part for tests and the start: the stand-in server, the bound MQTT service, and the activity
 * stack (each activity the app starts is created, the one below paused, a finished one destroyed).
 */
public class TestHost {
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

    public static void startServer() {
        try (Socket ignored = new Socket("127.0.0.1", 8080)) {
            return;
        } catch (Exception notListening) {
            StubServer.start();
        }
    }

    /** The stand-in server answers the next request to path with reply, then with the path's own route again. */
    public static void answerNext(String path, Object reply) {
        StubServer server = StubServer.start();
        StubServer.Handler own = server.routes.get(path);
        server.routes.put(path, (store, params) -> {
            server.routes.put(path, own);
            return reply;
        });
    }

    /** A user the stand-in server knows (as if signed up earlier); its password is "secret12". */
    public static Store.User newUser() {
        Store store = StubServer.start().store;
        Store.User user = new Store.User();
        synchronized (store) {
            user.userId = store.newId();
            user.email = "user" + user.userId + "@mail.example";
            user.password = "secret12";
            user.name = "User " + user.userId;
            user.mobile = "5550" + user.userId;
            store.users.put(user.userId, user);
        }
        return user;
    }

    /** Starts the server and the app, logs in as a new user on the login screen and waits for the main screen. */
    public NewMainActivity signIn() {
        startServer();
        bindMqttService();
        Store.User user = newUser();
        launch();
        LoginActivity login = waitFor(LoginActivity.class, 10000);
        ((EditText) login.findViewById(R.id.email)).setText(user.email);
        ((EditText) login.findViewById(R.id.password_ed)).setText(user.password);
        login.findViewById(R.id.login).performClick();
        return waitFor(NewMainActivity.class, 15000);
    }

    public static void bindMqttService() {
        Application app = RuntimeEnvironment.getApplication();
        MqttService service = Robolectric.setupService(MqttService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MqttService.class), service.onBind(new Intent()));
    }

    /** Each test is a new run of the app: it starts in a fresh process. */
    public TestHost() {
        freshProcess();
    }

    /** Starts the activity the manifest names as the launcher, as the host does. */
    public Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(intent);
    }

    /**
     * What a new process gives the app, as each test is a new run in the same JVM: its singletons (the app's, EventBus's and LocalBroadcastManager's)
     * and static screen references start empty, and the MQTT link of an earlier run is stopped.
     */
    private static void freshProcess() {
        try {
            Field bus = EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
            Path root = Paths.get("target/classes");
            List<Path> files;
            try (Stream<Path> walk = Files.walk(root.resolve("com/dradafen/usmart"))) {
                files = walk.filter(f -> f.toString().endsWith(".class")).collect(Collectors.toList());
            }
            clearSingletons(LocalBroadcastManager.class);
            for (Path file : files) {
                String name = root.relativize(file).toString().replace(File.separatorChar, '.').replaceAll("\\.class$", "");
                clearSingletons(Class.forName(name, false, TestHost.class.getClassLoader()));
            }
            endEarlierLink();
        } catch (ReflectiveOperationException | IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The earlier run's MQTT threads end within one 2 s round of their loop; a connect they began meanwhile binds the
     * service of a process that is gone, and its callback, posted here, is dropped as the old process would drop it.
     */
    private static void endEarlierLink() throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end && Thread.getAllStackTraces().values().stream().anyMatch(trace -> Stream.of(trace)
                .anyMatch(frame -> frame.getClassName().startsWith(SocketManager.class.getName() + "$")))) {
            Thread.sleep(50);
        }
        for (int i = 0; i < 10; i++) {
            try {
                shadowOf(Looper.getMainLooper()).idle();
                return;
            } catch (RuntimeException staleCallback) {
                System.out.println("[test-host] dropped a callback of the earlier run: " + staleCallback);
            }
        }
    }

    private static void clearSingletons(Class<?> type) throws IllegalAccessException {
        for (Field field : type.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && field.getType() == type) {
                field.setAccessible(true);
                if (field.get(null) instanceof SocketManager) {
                    ((SocketManager) field.get(null)).stopMqtt();
                }
                field.set(null, null);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            if (!stack.isEmpty() && !top().isFinishing()) {
                stack.get(stack.size() - 1).pause().stop();
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            stack.add(controller);
            controller.setup();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Runs the main looper once, starts the activities the app asked for and drops the finished ones. */
    public Activity step() {
        shadowOf(Looper.getMainLooper()).idle();
        Application app = RuntimeEnvironment.getApplication();
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            start(next);
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.get(i);
            if (controller.get().isFinishing() && !controller.get().isDestroyed()) {
                boolean wasTop = i == stack.size() - 1;
                controller.pause().stop().destroy();
                stack.remove(i);
                if (wasTop && !stack.isEmpty()) {
                    stack.get(stack.size() - 1).restart().start().resume();
                }
            }
        }
        return top();
    }

    /** Steps the app until the condition holds; false after timeoutMs. */
    /**
     * Drags the layout down and lets go, as a finger does. Robolectric runs the spinner's animation but never calls its
     * view's onAnimationEnd, which tells the refresh listener: it is called as the end of the animation does. Then waits
     * for the reload to end.
     */
    public void pullToRefresh(SwipeRefreshLayout layout) throws ReflectiveOperationException {
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        for (int y = 40; y <= 1200; y += 40) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 1300, MotionEvent.ACTION_UP, 100, 1200, 0));
        assertTrue("the pull starts a refresh", layout.isRefreshing());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        Field circle = SwipeRefreshLayout.class.getDeclaredField("mCircleView");
        circle.setAccessible(true);
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        end.invoke(circle.get(layout));
        assertTrue("the reload ends", waitUntil(() -> !layout.isRefreshing(), 10000));
    }

    /** Whether the app's MQTT link is up and the broker has its last subscription (u/all), so that pushes reach it. */
    public boolean online() {
        return waitUntil(() -> SocketManager.getInstance().isRemoteSuccess() && StubServer.start().subscribed("u/all"), 10000);
    }

    public boolean waitUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            step();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
        step();
        return condition.getAsBoolean();
    }

    public <T extends Activity> T waitFor(Class<T> type, long timeoutMs) {
        waitUntil(() -> type.isInstance(top()) && !top().isFinishing(), timeoutMs);
        return type.isInstance(top()) ? type.cast(top()) : null;
    }

    /** The activity, its fragments and its visible texts. */
    public static String describe(Activity activity) {
        if (activity == null) {
            return "(no activity)";
        }
        StringBuilder text = new StringBuilder(activity.getClass().getSimpleName());
        if (activity instanceof FragmentActivity) {
            for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                describe(fragment, text);
            }
        }
        text.append("\n  texts:");
        collectTexts(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void describe(Fragment fragment, StringBuilder text) {
        if (fragment.isVisible()) {
            text.append(" [").append(fragment.getClass().getSimpleName()).append(']');
            for (Fragment child : fragment.getChildFragmentManager().getFragments()) {
                describe(child, text);
            }
        }
    }

    private static void collectTexts(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence shown = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (shown != null && shown.length() > 0) {
                text.append(" \"").append(shown).append('"');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), text);
            }
        }
    }

    /** Puts this phone down and takes up another: its screens stop (left as a test leaves them), and the app's stored
     *  session, device list and event bus are gone, while the server keeps the session. Then signIn() as someone else. */
    public void otherPhone() {
        stack.get(stack.size() - 1).pause().stop();
        stack.clear();
        SPUtils.clear(RuntimeEnvironment.getApplication());
        Devices.getInstance().clear();
        freshEventBus();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The event bus a new app process has. Call it before a test: when an earlier test ended with an event still queued
     *  for the main thread, the old bus's main-thread poster stays stuck (it never posts again) and sign-in hangs. */
    public static void freshEventBus() {
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
    }
}
