package com.w2.api.engine.events;

/**
 * A shell command got an error answer, or none within its timeout.
 */
public class ShellCommandFailed {
    private final String command;

    public ShellCommandFailed(String command) {
        this.command = command;
    }

    public String getCommand() {
        return command;
    }
}
