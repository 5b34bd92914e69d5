/*
 * Runs shell commands and resource update operations under Robolectric against a StandInRobot that
 * is connected before each test, and shuts the app down after each test. The test class collects
 * every outcome as a string in results. It does so both as a listener registered on the robot's
 * internal bus and as the result handler of each operation, so each test can compare one ordered
 * list. The run helper starts an operation and idles until that operation adds a succeeded or
 * failed entry, so operations never overlap.
 */
package com.renvitix.pathandroid;

import static com.renvitix.pathandroid.AppTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.w2.api.engine.constants.RobotType;
import com.w2.api.engine.events.ShellCommandExecuted;
import com.w2.api.engine.events.ShellCommandFailed;
import com.w2.impl.engine.constants.RobotTypeInternal;
import com.w2.impl.engine.events.EventBusFactoryInternal;
import com.w2.impl.engine.robots.RobotImpl;
import com.w2.impl.engine.robots.filetransfer.TransferDestination;
import com.w2.libraries.chrome.update.FilesUpdateOperation;
import com.w2.libraries.chrome.update.ResourceUpdateOperation;
import com.w2.libraries.chrome.update.cache.CachedResource;
import com.w2.libraries.chrome.update.cache.FirmwareResourceCache;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.StandInRobot;

/**
 * Shell commands and resource update operations on a connected stand-in robot.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellAndUpdateOperationsTest implements ResourceUpdateOperation.UpdateOperationResultHandler {
    private ActivityController<MainActivity> controller;
    private StandInRobot standIn;
    private RobotImpl robot;
    /**
     * Synchronized because bus events and operation callbacks may add entries from threads other
     * than the test's.
     */
    private final List<String> results = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void connectRobot() throws Exception {
        controller = AppTestSupport.startApp();
        standIn = new StandInRobot("00:00:00:00:0C:01", RobotTypeInternal.DASH, 3);
        robot = AppTestSupport.connect(controller.get(), standIn);
    }

    @After
    public void stopApp() {
        controller.pause().stop().destroy();
    }

    /**
     * Entries look like "ls -> A.BIN": the command, then the robot's answer.
     */
    public void onEvent(ShellCommandExecuted event) {
        results.add(event.getCommand() + " -> " + event.getResult());
    }

    public void onEvent(ShellCommandFailed event) {
        results.add(event.getCommand() + " failed");
    }

    @Override
    public void updateOperationSucceeded(ResourceUpdateOperation operation) {
        results.add(operation.getOperationType() + " succeeded");
    }

    @Override
    public void updateOperationFailed(ResourceUpdateOperation operation) {
        results.add(operation.getOperationType() + " failed");
    }

    @Override
    public void updateOperationProgress(ResourceUpdateOperation operation, String filePath, int progress) {
        // Only the final progress of each file is kept, so the list does not depend on how many
        // partial reports arrive.
        if (progress == 100) {
            results.add(new File(filePath).getName() + " 100");
        }
    }

    @Test
    public void shellCommandsAreAnsweredFailOrTimeOut() throws Exception {
        EventBusFactoryInternal.getRobotInternalEventBus(robot.getRobotId()).register(this);
        // The file is sent first so that "ls" has exactly one name to list.
        robot.sendFile(new byte[]{1, 2, 3}, "A.BIN", TransferDestination.NVT1);
        idleUntil(() -> standIn.file("A.BIN") != null);

        robot.sendShellCommand("echo hello robot");
        robot.sendShellCommand("ls");
        robot.sendShellCommand("dance");
        idleUntil(() -> results.size() == 3);
        // An unknown command such as "dance" is expected to come back as a failure rather than an
        // answer.
        assertEquals(List.of("echo hello robot -> hello robot", "ls -> A.BIN", "dance failed"), results);

        standIn.answerShellCommands(false);
        // With answers switched off, the 200 ms timeout alone decides: at 150 ms there are still 3
        // entries, and later a fourth one reports the failure.
        robot.sendShellCommand("echo nobody", 200);
        AppTestSupport.idleFor(150);
        assertEquals(3, results.size());
        idleUntil(() -> results.size() == 4);
        assertEquals("echo nobody failed", results.get(3));
        // Unregistered so that this instance gets no further events from the robot's bus.
        EventBusFactoryInternal.getRobotInternalEventBus(robot.getRobotId()).unregister(this);
    }

    private void run(ResourceUpdateOperation operation) {
        // Counting from the size before the call means a second operation is not ended by the
        // first one's entry; for example, with 2 entries, skip(2) looks only at new ones.
        int before = results.size();
        operation.setOperationResultHandler(this);
        operation.runOperation(robot, controller.get());
        // Per-file "name 100" entries do not end the wait; only the operation's own succeeded or
        // failed entry does.
        idleUntil(() -> results.stream().skip(before).anyMatch(r -> r.endsWith("succeeded") || r.endsWith("failed")));
    }

    @Test
    public void bundledDashUpdateRunsEachOperation() throws Exception {
        FirmwareResourceCache cache = new FirmwareResourceCache();
        cache.init(controller.get());
        CachedResource resource = cache.getResource(RobotType.DASH);
        JSONArray operations = new JSONArray(resource.getJson());
        for (int i = 0; i < operations.length(); i++) {
            run(ResourceUpdateOperation.parseJsonObject(operations.getJSONObject(i), resource.getDirectory()));
        }
        assertEquals(List.of("CMD succeeded", "DASH_HI.bin 100", "DASH_BYE.bin 100", "TRANSFER_FILES succeeded",
                "CMD succeeded"), results);
        assertEquals(320, standIn.file("DASH_HI.bin").length);

        results.clear();
        // "echo nope" answers "nope", not the expected "yes", so this command operation fails.
        run(ResourceUpdateOperation.parseJsonObject(
                new JSONObject("{\"operation\":\"cmd\",\"cmd\":\"echo nope\",\"result\":\"yes\"}"), null));
        standIn.corruptNextFile();
        run(ResourceUpdateOperation.parseJsonObject(operations.getJSONObject(1), resource.getDirectory()));
        // The corrupted DASH_HI.bin still reaches 100, yet the files operation fails and
        // DASH_BYE.bin is never reported.
        assertEquals(List.of("CMD failed", "DASH_HI.bin 100", "TRANSFER_FILES failed"), results);
    }

    @Test
    public void operationsParseByTheirRules() throws Exception {
        // An operation type the parser does not know yields null instead of throwing.
        assertNull(ResourceUpdateOperation.parseJsonObject(new JSONObject("{\"operation\":\"reboot\"}"), null));
        FilesUpdateOperation files = (FilesUpdateOperation) ResourceUpdateOperation.parseJsonObject(new JSONObject(
                "{\"operation\":\"files\",\"dest\":\"x\",\"files\":[[\"A\",10],[\"B\"],[\"C\",5,1],[\"D\",20]]}"),
                new File("/res"));
        // An unknown dest code such as "x" maps to NONE.
        assertEquals(TransferDestination.NONE, files.getDestination());
        // Only entries of exactly [name, size] are kept: B lacks a size and C has three elements,
        // and names are resolved against the directory.
        assertEquals(List.of("/res/A", "/res/D"), files.getFilePaths());
        // The total covers only the kept files: 10 + 20 = 30.
        assertEquals(30, (int) files.getTotalFileSize());
        assertTrue(ResourceUpdateOperation.parseJsonObject(new JSONObject(
                "{\"operation\":\"files\",\"dest\":\"f\",\"files\":[]}"), new File("/res"))
                instanceof FilesUpdateOperation);
        // Dest code "f" maps to NRF, the same letter FileDest uses for NRF.
        assertEquals(TransferDestination.NRF, ((FilesUpdateOperation) ResourceUpdateOperation.parseJsonObject(
                new JSONObject("{\"operation\":\"files\",\"dest\":\"f\",\"files\":[]}"), new File("/res"))).getDestination());
    }
}
