/*
 * Runnable whose kind selects one of eleven jobs on its target. The jobs resume NSD resolution,
 * enable a view, run tasks, refresh screens, run the local control socket server, read one
 * client's request lines, send queued events to a subscriber, or start a schedule save request.
 * Each job casts target to the type its kind expects, so a mismatched pair fails with
 * ClassCastException. Kind 4 hands each accepted socket to LocalControlServer.handleConnection;
 * kinds 5 and 7 both write through ClientConnection.sendLine. Any exception escaping a job,
 * checked or not, is rethrown without wrapping.
 */
package unnamed;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.os.SystemClock;
import android.util.Log;
import android.widget.TextView;

import app.pinky.companion.BackgroundActivity;
import app.pinky.companion.ScheduleEditActivity;
import app.pinky.companion.SettingsActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class WorkRunnable implements Runnable {

    public final int kind;
    public final Object target;


    public WorkRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }


    @Override
    public final void run() {
        try {
            switch (kind) {
                case 0: {
                    NsdDiscovery.resolveNext((NsdDiscovery) target);
                    return;
                }
                case 1: {
                    ((TextView) target).setEnabled(true);
                    return;
                }
                case 2: {
                    MultiTask multiTask = (MultiTask) target;
                    multiTask.run();
                    return;
                }
                case 3: {
                    BackgroundActivity backgroundActivity = (BackgroundActivity) target;
                    // If the core is marked running or a status is set, coreRunning is cleared
                    // before the refresh; otherwise the screen is just refreshed.
                    if (backgroundActivity.coreRunning || backgroundActivity.status != null) {
                        backgroundActivity.coreRunning = false;
                        backgroundActivity.refreshUi();
                        return;
                    } else {
                        backgroundActivity.refreshUi();
                        return;
                    }
                }
                case 4: {
                    LocalControlServer localControlServer = (LocalControlServer) target;
                    LocalServerSocket localServerSocket = null;
                    // Up to 50 bind attempts (i from 1 to 50) 100 ms apart, about 5 s in all,
                    // ending early if the server stops running.
                    int i = 1;
                    while (true) {
                        if (i >= 51) {
                            Log.e("PinkyServer", "could not bind @pinky_companion");
                            break;
                        }
                        if (!localControlServer.running) {
                            break;
                        }
                        try {
                            // Binds the named abstract-namespace socket; this fails while another
                            // socket holds the name.
                            localServerSocket = new LocalServerSocket("pinky_companion");
                            break;
                        } catch (IOException e) {
                            if (i == 1) {
                                // Only the first failure is logged, so 50 retries do not flood the
                                // log.
                                Log.w("PinkyServer", "bind @pinky_companion failed, retrying: " + e);
                            }
                            // An InterruptedException from sleep is not caught here; it reaches
                            // the outer catch and is rethrown.
                            Thread.sleep(100L);
                            i++;
                        }
                    }
                    LocalServerSocket bindSocket = localServerSocket;
                    if (bindSocket == null) {
                        return;
                    } else {
                        // The socket is stored on the server before the running check; if the
                        // server stopped in the meantime, it is closed at once.
                        localControlServer.serverSocket = bindSocket;
                        if (!localControlServer.running) {
                            CompanionUtils.closeQuietly(bindSocket);
                            return;
                        } else {
                            Log.i("PinkyServer", "listening on @pinky_companion");
                            try {
                                while (localControlServer.running) {
                                    LocalSocket client;
                                    try {
                                        // accept blocks; an IOException ends the loop and is
                                        // logged only if the server is still running.
                                        client = bindSocket.accept();
                                    } catch (IOException e) {
                                        if (localControlServer.running) {
                                            Log.w("PinkyServer", "accept failed", e);
                                        }
                                        break;
                                    }
                                    if (!localControlServer.running) {
                                        // A client accepted after stop is closed at once instead
                                        // of handled.
                                        CompanionUtils.closeQuietly(client);
                                        return;
                                    } else {
                                        localControlServer.handleConnection(client);
                                    }
                                }
                                return;
                            } finally {
                                // The listening socket is closed on every exit from the accept
                                // loop.
                                CompanionUtils.closeQuietly(bindSocket);
                                Log.i("PinkyServer", "socket closed");
                            }
                        }
                    }
                }
                case 5: {
                    ClientConnection clientConnection = (ClientConnection) target;
                    try {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(clientConnection.socket.getInputStream(), StandardCharsets.UTF_8), 65536);
                        // The loop ends at end of stream (readLine returns null), when the
                        // connection is closed, or on an IOException; each path reaches close in
                        // finally.
                        while (!clientConnection.closed) {
                            String line = reader.readLine();
                            if (line == null) {
                                return;
                            }
                            boolean hasText = true;
                            // Lines that isBlank accepts get no reply and no activity update.
                            if (!(!CompanionUtils.isBlank(line))) {
                                hasText = false;
                            }
                            if (hasText) {
                                // Only non-phone clients update the shared activity time, the same
                                // rule ClientConnection.close uses.
                                if (!clientConnection.fromPhone) {
                                    ElapsedClock.lastActivityRealtime = SystemClock.elapsedRealtime();
                                }
                                // dispatch returns the reply line and an optional follow-up task;
                                // the reply is sent before the task runs, so the client gets its
                                // answer first.
                                Pair dispatch = clientConnection.server.requestHandler.dispatch(line, clientConnection);
                                String response = (String) dispatch.first;
                                Task after = (Task) dispatch.second;
                                clientConnection.sendLine(response);
                                if (after != null) {
                                    after.run();
                                }
                            }
                        }
                        return;
                    } catch (IOException e) {
                        // An IOException after close has been called is expected and is not
                        // logged.
                        if (!clientConnection.closed) {
                            Log.d("PinkyConn", "connection ended: " + e);
                            return;
                        }
                        return;
                    } finally {
                        clientConnection.close();
                    }
                }
                case 6: {
                    Task task = (Task) target;
                    task.run();
                    return;
                }
                case 7: {
                    EventQueue eventQueue = (EventQueue) target;
                    try {
                        while (!eventQueue.stopped) {
                            // A 1 s poll timeout means the stopped flag is checked at least once a
                            // second, even when no events arrive.
                            String event = (String) eventQueue.pending.poll(1L, TimeUnit.SECONDS);
                            if (event != null) {
                                // The counter is read and reset in one step; for example, a count
                                // of 3 sends a dropped event with count 3, display -1 and the
                                // current time ahead of the event just polled.
                                int dropped = eventQueue.sequence.getAndSet(0);
                                if (dropped > 0) {
                                    eventQueue.connection.sendLine("{\"event\":\"dropped\",\"time\":" + System.currentTimeMillis() + ",\"display\":-1,\"count\":" + dropped + "}");
                                }
                                eventQueue.connection.sendLine(event);
                            }
                        }
                        return;
                    } catch (InterruptedException e) {
                        // An interrupt, as sent by ClientConnection.close, ends the pump quietly.
                        return;
                    } catch (IOException e) {
                        Log.d("PinkyEvents", "event subscriber gone: " + e);
                        return;
                    } finally {
                        // On every exit the queue removes itself from its owner's subscribers.
                        eventQueue.owner.subscribers.remove(eventQueue);
                    }
                }
                case 8: {
                    ServiceProvider serviceProvider = (ServiceProvider) target;
                    try {
                        // Exceptions from this work are logged and swallowed; Errors still reach
                        // the outer rethrow.
                        serviceProvider.run();
                        return;
                    } catch (Exception e) {
                        Log.w("PinkyRequests", "background work failed", e);
                        return;
                    }
                }
                case 9: {
                    ScheduleEditActivity scheduleEditActivity = (ScheduleEditActivity) target;
                    // Each attempt bumps requestSeq, and that value goes to TaskJob with the
                    // request.
                    int seq = ++scheduleEditActivity.requestSeq;
                    // An empty task text is replaced by a single dash before sending; put may
                    // throw JSONException, which the outer catch rethrows.
                    JSONObject body = scheduleEditActivity.buildScheduleJson();
                    String taskText = body.optString("task");
                    if (taskText.length() == 0) {
                        body.put("task", "-");
                    }
                    ExecutorService executorService = CoreClient.executor;
                    CoreClient.post(new TaskJob(scheduleEditActivity, body, seq));
                    return;
                }
                default:
                    SettingsActivity settingsActivity = (SettingsActivity) target;
                    // The rows refresh only if something changes, that is unless showPresetNote is
                    // already true and presetsEnabled already false.
                    if (!settingsActivity.showPresetNote || settingsActivity.presetsEnabled != false) {
                        settingsActivity.showPresetNote = true;
                        settingsActivity.presetsEnabled = false;
                        settingsActivity.refreshRows();
                        return;
                    }
                    return;
            }
        } catch (Throwable thrown) {
            // Passes any Throwable on unchanged, so run does not have to declare checked
            // exceptions.
            throw sneakyThrow(thrown);
        }
    }

    // rethrows checked exceptions (sleep, JSON) without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original Throwable is thrown without
        // wrapping; the RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }

}
