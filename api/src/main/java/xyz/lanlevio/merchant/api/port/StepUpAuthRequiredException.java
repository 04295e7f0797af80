package xyz.lanlevio.merchant.api.port;

/**
 * Signals that step-up authentication is required before a sensitive operation can proceed.
 */
public class StepUpAuthRequiredException extends RuntimeException {

    private final String action;

    public StepUpAuthRequiredException(String action) {
        super("Step-up re-authentication required for: " + action);
        // Stored separately so handlers can read the action without parsing the message.
        this.action = action;
    }

    public String getAction() {
        return action;
    }
}
