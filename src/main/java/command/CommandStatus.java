package command;

/**
 * Outcome of one probe command run by the network diagnosis.
 */
public enum CommandStatus {
    CMD_STATUS_SUCCESSFUL,
    CMD_STATUS_FAILED
}
