/*
 * An event carrying a shell command and the result text the robot answered with, both fixed at
 * construction.
 */
package com.w2.api.engine.events;

/**
 * A robot answered a shell command.
 */
public class ShellCommandExecuted {
    private final String command;
    private final String result;

    public ShellCommandExecuted(String command, String result) {
        this.command = command;
        this.result = result;
    }

    public String getCommand() {
        return command;
    }

    public String getResult() {
        return result;
    }
}
